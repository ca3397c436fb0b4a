package net.sf.ralnorex.arrays;

import java.util.Arrays;

/**
 * The class
 * <code> ShortArray2D </code> represents a vector of length
 * <code>n</code> of
 * <code> short </code>.
 * 
 */

public class ShortArray2D extends AbstractShortArray2D {

    /**
     * Shared by every empty instance, since a zero-length array has no element to change.
     */
    private static final short[] EMPTY = new short[0];
    
    /**
     * The vector.
     * 
     * @serial
     */

    private final short[] data;

    /**
     * Creates an array without any elements
     * 
     */

    public ShortArray2D() {
        super(0, 0);
        this.data = EMPTY;
    }

    /**
     * Creates an empty
     * <code>ShortArray2D with rows and columns.
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public ShortArray2D(int rows, int columns) {
        // The cast is needed because an int literal does not narrow to short in a call, so without
        // it no constructor matches.
        this(rows, columns, (short) 0);
    }

    /**
     * Creates a
     * <code> ShortArray2D with rows and columns.
     * of initial values
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public ShortArray2D(int rows, int columns, short fill) {
        super(rows, columns);
        // One flat array holds all rows. Its size and every slot are given by flatArraySize and
        // flatIndex.
        data = new short[flatArraySize(rows,columns)];
        // A new short array is already zero, so only a nonzero fill needs the pass.
        if (fill != 0)
            Arrays.fill(data, fill);
    }

    /**
     * Method to retrieve the value of this array at position [rows][columns].
     * 
     * @param row
     *            row index
     * @param column
     *            column index
     * @return the corresponding value
     * 
     */

    @Override
    public short get(int row, int column) {
        return data[flatIndex(row,column)];
    }

    /**
     * Method to change the value of this array at position [rows][columns].
     * 
     * @param row
     *            rows index
     * @param column
     *            colmun index
     * @param value
     *            the corresponding value
     * 
     */

    @Override
    public void put(int row, int column, short value) {
        data[flatIndex(row,column)] = value;
    }

}
