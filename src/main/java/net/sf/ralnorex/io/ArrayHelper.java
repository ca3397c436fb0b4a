/*
 * Maps each primitive element type to its size in bytes, a one-letter type code, and the code that
 * moves a single element between an Array2D and a ByteBuffer. A reader picks a constant, creates a
 * matching array with allocate, then calls read once per element. A writer calls write once per
 * element. Both use the buffer's relative get and put, so each call moves the buffer position on
 * by BYTES, and the buffer's own byte order sets the layout of multi-byte values.
 */
package net.sf.ralnorex.io;

import java.nio.ByteBuffer;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.ByteArray2D;
import net.sf.ralnorex.arrays.DoubleArray2D;
import net.sf.ralnorex.arrays.FloatArray2D;
import net.sf.ralnorex.arrays.IntArray2D;
import net.sf.ralnorex.arrays.LongArray2D;
import net.sf.ralnorex.arrays.ShortArray2D;

/**
 * Helpers to serialize/deserialize numbers in arrays.
 */
public enum ArrayHelper {
    /**
     * One-byte elements do not depend on the buffer's byte order, unlike every other constant
     * here.
     */
    BYTE(1,'b') {
        @Override
        void write(Array2D a, int i, int j, ByteBuffer dst) {
            dst.put(a.getByte(i, j));
        }

        @Override
        void read(ByteBuffer src, Array2D dst, int i, int j) {
            dst.setByte(i, j, src.get());
        }

        @Override
        Array2D allocate(int length, int components) {
            return new ByteArray2D(length, components);
        }
    },
    SHORT(2,'s') {
        @Override
        void write(Array2D a, int i, int j, ByteBuffer dst) {
            dst.putShort(a.getShort(i, j));
        }

        @Override
        void read(ByteBuffer src, Array2D dst, int i, int j) {
            dst.setShort(i, j, src.getShort());
        }

        @Override
        Array2D allocate(int length, int components) {
            return new ShortArray2D(length, components);
        }
    },
    INT(4,'i') {
        @Override
        void write(Array2D a, int i, int j, ByteBuffer dst) {
            dst.putInt(a.getInt(i, j));
        }

        @Override
        void read(ByteBuffer src, Array2D dst, int i, int j) {
            dst.setInt(i, j, src.getInt());
        }

        @Override
        Array2D allocate(int length, int components) {
            return new IntArray2D(length, components);
        }
    },
    LONG(8,'l') {
        @Override
        void write(Array2D a, int i, int j, ByteBuffer dst) {
            dst.putLong(a.getLong(i, j));
        }

        @Override
        void read(ByteBuffer src, Array2D dst, int i, int j) {
            dst.setLong(i, j, src.getLong());
        }

        @Override
        Array2D allocate(int length, int components) {
            return new LongArray2D(length, components);
        }
    },
    FLOAT(4,'f') {
        @Override
        void write(Array2D a, int i, int j, ByteBuffer dst) {
            dst.putFloat(a.getFloat(i, j));
        }

        @Override
        void read(ByteBuffer src, Array2D dst, int i, int j) {
            dst.setFloat(i, j, src.getFloat());
        }

        @Override
        Array2D allocate(int length, int components) {
            return new FloatArray2D(length, components);
        }
    },
    DOUBLE(8,'d') {
        @Override
        void write(Array2D a, int i, int j, ByteBuffer dst) {
            dst.putDouble(a.getDouble(i, j));
        }

        @Override
        void read(ByteBuffer src, Array2D dst, int i, int j) {
            dst.setDouble(i, j, src.getDouble());
        }

        @Override
        Array2D allocate(int length, int components) {
            return new DoubleArray2D(length, components);
        }
    };

    /**
     * Size of one element. Times the component count it gives one row's size: a row of 3 doubles
     * takes 24 bytes.
     */
    public final int BYTES;
    /**
     * Letter that follows the component count in a part's file extension, so 3 doubles give ".3d".
     */
    public final char TYPE_CHAR;

    private ArrayHelper(int sizeInBytes, char typeChar) {
        this.BYTES = sizeInBytes;
        this.TYPE_CHAR = typeChar;
    }

    /**
     * Reads one element at the buffer position into row i, column j of dst. At least BYTES bytes
     * must remain, or the buffer throws.
     */
    abstract void read(ByteBuffer src, Array2D dst, int i, int j);

    abstract void write(Array2D a, int i, int j, ByteBuffer dst);

    /**
     * Creates an array of this element type with length rows and components columns, so that read
     * can fill it.
     */
    abstract Array2D allocate(int length, int components);    
}
