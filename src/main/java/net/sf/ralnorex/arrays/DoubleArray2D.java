package net.sf.ralnorex.arrays;

import java.util.Arrays;

/**
 * The class
 * <code> DoubleArray2D </code> represents a vector of length
 * <code>n</code> of
 * <code> double </code>.
 * 
 */

public class DoubleArray2D extends AbstractDoubleArray2D {

    /**
     * The vector.
     * 
     * @serial
     */

    private final double[] data;
    
    /**
     * Shared by every empty instance, since a zero-length array has no element to change.
     */
    private static final double[] EMPTY = new double[0]; 

    /**
     * Creates an array without any elements
     * 
     */

    public DoubleArray2D() {
        super(0, 0);
        this.data = EMPTY;
    }

    /**
     * Creates
     * <code> DoubleArray2D with n rows and m columns
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public DoubleArray2D(int rows, int columns) {
        this(rows, columns, 0d);
    }

    /**
     * Creates
     * <code> DoubleArray2D with rows and columns
     * of initial values
     * <code>
     * 
     * @param rows
     *            number of rows
     * @param columns
     *            number of columns
     */

    public DoubleArray2D(int rows, int columns, double fill) {
        super(rows, columns);
        // One flat array holds all rows. Its size and every slot are given by flatArraySize and
        // flatIndex.
        this.data = new double[flatArraySize(rows, columns)];
        // This compares bit patterns, not values. -0.0 == 0.0 is true, but the bits of -0.0 differ
        // from the +0.0 a new array holds, so -0.0 is still filled. NaN is filled too.
        if (Double.doubleToLongBits(fill) != Double.doubleToLongBits(0d))
            Arrays.fill(data, fill);
    }

    /**
     * Method to retrieve the value of arrray at position
     * <code>[rows][colum]</code>
     * 
     * @param row
     *            rows index
     * @param column
     *            columns index
     * @return the corresponding value
     * 
     */

    @Override
    public double get(int row, int column) {
        return data[flatIndex(row, column)];
    }

    /**
     * Method to change the value of arrray at position
     * <code>[rows][colum]</code>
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
    public void put(int row, int column, double value) {
        data[flatIndex(row, column)] = value;
    }

}
