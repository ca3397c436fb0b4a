package net.sf.ralnorex.arrays;

import java.util.Arrays;

/**
 * The class
 * <code> IntArray2D </code> represents a vector of length
 * <code>n</code> of
 * <code> int </code>.
 * 
 */

public class IntArray2D extends AbstractIntArray2D{

    
    /**
     * The vector.
     * 
     * @serial
     */

    
    private final int[] data;
    
    /**
     * Shared by every empty instance, since a zero-length array has no element to change.
     */
    private static final int[] EMPTY = new int[0];
    
    /**
     * Creates an array without any elements
     * 
     */

    public IntArray2D() {
        super(0,0);
        data = EMPTY;
    }

    
    /**
     * Creates
     * <code> IntArray2D</code> with the given rows and columns.
     */

    public IntArray2D(int rows, int columns) {
        this(rows,columns,0);
    }

    /**
     * Creates
     * <code>IntArray2D</code> with the given rows and columns
     * and initial values.
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     * @param fill
     *            initial value
     */

    public IntArray2D(int rows, int columns, int fill) {
        super(rows,columns);
        // One flat array holds all rows. Its size and every slot are given by flatArraySize and
        // flatIndex.
        data = new int[flatArraySize(rows,columns)];
        // A new int array is already zero, so only a nonzero fill needs the pass.
        if (fill != 0) Arrays.fill(data, fill);
    }

    /**
     * Method to get an element of the array.Gets the integer value of the
     * <code>[rows][column]</code> element.
     */
    
    @Override
    public int get(int row, int column) {
        return  data[flatIndex(row,column)];
    }

    /**
     * Sets the array so that the [rows][column] element is set to the given
     * integer value
     */

    @Override
    public void put(int row, int column, int value) {
        data[flatIndex(row,column)] = value;
    }
}
