package net.sf.ralnorex.arrays;

import java.util.Arrays;

/**
 * The class
 * <code> LongArray2D </code> represents a vector of length
 * <code>n</code> of
 * <code> long </code>.
 * 
 */

public class LongArray2D extends AbstractLongArray2D {

    /**
     * Shared by every empty instance, since a zero-length array has no element to change.
     */
    private static final long[] EMPTY = new long[0];
    
    /**
     * The vector.
     * 
     * @serial
     */

    private final long[] data;

    /**
     * Creates an array without any elements
     * 
     */

    public LongArray2D() {
        super(0, 0);
        data = EMPTY;
    }

    /**
     * Creates
     * <code> LongArray2D with rows and columns
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public LongArray2D(int rows, int columns) {
        this(rows, columns, 0L);
    }

    /**
     * Creates
     * <code> LongArray2D with rows and columns
     * of initial values
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public LongArray2D(int rows, int columns, long fill) {
        super(rows, columns);
        // One flat array holds all rows. Its size and every slot are given by flatArraySize and
        // flatIndex.
        data = new long[flatArraySize(rows,columns)];
        // A new long array is already zero, so only a nonzero fill needs the pass.
        if (fill != 0L)
            Arrays.fill(data, fill);
    }

    /**
     * Method to retrieve the value of this array at position
     * <code>[i][j]</code>
     * 
     * @param row
     *            row index
     * @param column
     *            column index
     * @return the corresponding value
     * 
     */

    @Override
    public long get(int row, int column) {
        return data[flatIndex(row,column)];
    }

    /**
     * Method to change the value of this array at position [i][j].
     * 
     * @param row
     *            row index
     * @param column
     *            column index
     * @param value
     *            the corresponding value
     * 
     */

    @Override
    public void put(int row, int column, long value) {
        data[flatIndex(row,column)] = value;
    }
}
