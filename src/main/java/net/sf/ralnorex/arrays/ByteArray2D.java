package net.sf.ralnorex.arrays;

import java.util.Arrays;

/**
 * The class
 * <code> ByteArray2D </code> represents a vector of length
 * <code>n</code> of
 * <code> byte </code>.
 * 
 */

public class ByteArray2D extends AbstractByteArray2D {

    /**
     * A zero-length array has no element to change, so this one instance backs every empty
     * ByteArray2D.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * The vector.
     * 
     * @serial
     */

    private final byte[] data;

    /**
     * Creates an array without any elements.
     * 
     */

    public ByteArray2D() {
        super(0, 0);
        this.data = EMPTY;
    }

    /**
     * Creates an empty
     * <code>ByteArray2D with n rows and m columns
     * <code>
     * 
     * @param n
     *            number of rows
     * @param m
     *            number of columns
     */

    public ByteArray2D(int n, int m) {
        // The cast is needed because an int literal does not narrow to byte in a call, so without
        // it no constructor matches.
        this(n, m, (byte) 0);
    }

    /**
     * Creates a
     * <code> ByteArray2D with n rows and m columns
     * of initial values
     * <code>
     * 
     * @param n
     *            number of rows
     * @param m
     *            number of columns
     */

    public ByteArray2D(int n, int m, byte fill) {
        super(n, m);
        // One flat array holds all rows. Its size and every slot are given by flatArraySize and
        // flatIndex.
        data = new byte[flatArraySize(n, m)];
        // A new Java array already holds zeros, so the fill pass runs only for a nonzero value.
        if (fill != 0)
            Arrays.fill(data, fill);
    }

    /**
     * Method to retrieve the value of this array at position [i][j]
     * 
     * @param i
     *            index
     * @param j
     *            index
     * @return the corresponding value
     * 
     */

    @Override
    public byte get(int i, int j) {
        return data[flatIndex(i, j)];
    }

    /**
     * Method to change the value of this array at position [i][j]
     * 
     * @param i
     *            index
     * @param j
     *            index
     * @param value
     *            the new value
     * 
     */

    @Override
    public void set(int i, int j, byte value) {
        data[flatIndex(i, j)] = value;
    }

}
