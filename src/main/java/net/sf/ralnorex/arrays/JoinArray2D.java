package net.sf.ralnorex.arrays;

/**
 * This class represents an Array2D that is composed of two Array2D, horizontally
 * concatenated. The two arrays must have the same length: otherwise only the common 
 * part is retained.
 *  
 * 
 */

public class JoinArray2D extends AbstractArray2D {

    private final Array2D a, b;
    
    /**
     * Creates a JoinArray2D using the components of <code>a</code>
     * followed by the components of <code>b</code>.
     * 
     */
  
    public JoinArray2D(final Array2D a,final Array2D b) {
        // Rows past the shorter input are dropped, so joining 5 rows with 3 rows gives 3 rows. A
        // null argument throws NullPointerException here.
        super(Math.min(a.length(),b.length()),
                a.components()+b.components());
        this.a = a;
        this.b = b;
    }

    /**
     * Components below a.components() are read from a, and the rest from b.
     */
    private Array2D chooseArray(int component){
        return component < a.components() ? a : b;
    }
    
    /**
     * Shifts the components of b back to start at 0. With 2 components in a, component 3 is
     * component 1 of b.
     */
    private int transformComponent(int component){
        return component < a.components() ? component : component - a.components();
    }
    
    public byte getByte(int i, int j) {
        return chooseArray(j).getByte(i, transformComponent(j));
    }

    public short getShort(int i, int j) {
        return chooseArray(j).getShort(i, transformComponent(j));
    }
 
    public int getInt(int i, int j) {
        return chooseArray(j).getInt(i, transformComponent(j));
    }

    public long getLong(int i, int j) {
        return chooseArray(j).getLong(i, transformComponent(j));
    }

    public float getFloat(int i, int j) {
        return chooseArray(j).getFloat(i, transformComponent(j));
    }

    public double getDouble(int i, int j) {
        return chooseArray(j).getDouble(i, transformComponent(j));
    }

    public Number getNumber(int i, int j) {
        return chooseArray(j).getNumber(i, transformComponent(j));
    }

    public Object getObject(int i, int j) {
        return chooseArray(j).getObject(i, transformComponent(j));
    }

    public Class<?> type() {
        Class<?> ca = a.type();
        Class<?> cb = b.type();
        // A single type is reported only when both inputs have the same one. Mixed types give
        // null.
        return (ca == cb) ? ca : null;
    }


}
