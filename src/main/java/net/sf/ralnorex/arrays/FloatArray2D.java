package net.sf.ralnorex.arrays;

import java.util.Arrays;

/**
 * The class
 * <code> FloatArray2D </code> represents a vector of length
 * <code>n</code> of
 * <code> float </code>.
 * 
 */

public class FloatArray2D extends AbstractFloatArray2D {

    /**
     * The vector.
     * 
     * @serial
     */

    private final float[] data;
    
    /**
     * Shared by every empty instance, since a zero-length array has no element to change.
     */
    private final static float[] EMPTY = new float[0];
    
    /**
     * Creates an array without any elements
     * 
     */

    public FloatArray2D() {
        super(0, 0);
        this.data = EMPTY;
    }

    /**
     * Creates
     * <code> FloatArray2D with rows and columns
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public FloatArray2D(int rows, int columns) {
        this(rows, columns, 0f);
    }

    /**
     * Creates
     * <code> FloatArray2D with rows and columns
     * of initial values
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public FloatArray2D(int rows, int columns, float fill) {
        super(rows, columns);
        // One flat array holds all rows. Its size and every slot are given by flatArraySize and
        // flatIndex.
        this.data = new float[flatArraySize(rows, columns)];
        // Comparing bits sends -0.0f to the fill. A plain == test would skip it, because a new
        // float array holds +0.0f and -0.0f == 0f is true.
        if (Float.floatToIntBits(fill) != Float.floatToIntBits(0f))
            Arrays.fill(data, fill);
    }

    /**
     * Method to retrieve the value of arrray at position
     * <code>[rows][column]</code>
     * 
     * @param row
     *            rows index
     * @param column
     *            columns index
     * @return the corresponding value
     * 
     */

    @Override
    public float get(int row, int column) {
        return data[flatIndex(row, column)];
    }

    /**
     * Method to change the value at position
     * <code>[rows][colums]</code>
     * 
     * @param row
     *            rows index
     * @param column
     *            columns index
     * @param value
     *            the new value
     * 
     */

    @Override
    public void put(int row, int column, float value) {
        data[flatIndex(row, column)] = value;
    }
}
