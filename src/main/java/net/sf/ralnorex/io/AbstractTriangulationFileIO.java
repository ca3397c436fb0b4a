package net.sf.ralnorex.io;

import java.io.Closeable;
import java.io.File;
import java.nio.ByteOrder;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.IntArray2D;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.util.Function;

/**
 * Triangulation file utilities.
 * <p>
 * A triangulation is stored under a "triangulation" directory (optionally inside frames/&lt;frame&gt;),
 * split into a "vertices" and a "cells" directory.<br/>
 * Each part is stored as a binary array file named after the part, with an extension made of
 * the number of components and the element type character (e.g. positions.3d).
 */
public abstract class AbstractTriangulationFileIO implements Closeable {
    /**
     * Every binary array is read with little-endian byte order, whatever the platform's native
     * order.
     */
    static final ByteOrder BYTE_BUFFER_ORDER = ByteOrder.LITTLE_ENDIAN;
    /**
     * Upper bound in bytes for one read buffer; readers round it down to a whole number of items.
     */
    static final int BYTE_BUFFER_MAX_SIZE = 512*1024;

    protected AbstractTriangulationFileIO() {
    } // do-nothing

    /**
     * Directory a part is stored under; NAME is the directory name.
     */
    protected static enum T {
        V("vertices"),
        C("cells");

        final String NAME;
        private T(String name) {
            NAME = name;
        }
    }

    protected static enum PARTS {
        VP(T.V,"positions", ArrayHelper.DOUBLE, 0,(t) -> t.vertexPositions()),
        VW(T.V,"weights",   ArrayHelper.DOUBLE, -1,(t) -> t.vertexWeights()),
        VH(T.V,"hidden",    ArrayHelper.INT, -2,(t) -> getHiddenVertices(t)),
        CV(T.C,"vertices",  ArrayHelper.INT, 1,(t) -> t.cellVertices()),
        CN(T.C,"neighbors", ArrayHelper.INT, 1,(t) -> t.cellNeighbors()),
        CP(T.C,"positions", ArrayHelper.DOUBLE, 0,(t) -> t.cellPositions()),
        CW(T.C,"weights",   ArrayHelper.DOUBLE, -1,(t) -> t.cellWeights());

        private final int ARITY_ADJUSTMENT;

        public final T DST;
        final ArrayHelper ARRAY_HELPER;
        public final Function<TriangulationData, Array2D> DATA;
        public final String FILE_NAME;

        private PARTS(T dst, String fileName, ArrayHelper ser, int arityAdj, Function<TriangulationData, Array2D> data) {
            this.DST = dst;
            this.FILE_NAME = fileName;
            this.ARRAY_HELPER = ser;
            this.DATA = data;
            this.ARITY_ADJUSTMENT = arityAdj;
        }

        /**
         * A negative adjustment is a fixed column count: -1 gives 1, -2 gives 2. Otherwise it is
         * added to dim, so in 3D positions have 3 columns and cell vertices and neighbors have 4.
         */
        public int arity(int dim) {
            return this.ARITY_ADJUSTMENT < 0 ? -this.ARITY_ADJUSTMENT : dim + this.ARITY_ADJUSTMENT;
        }

        /**
         * Two columns per row, (vertex index, cause), for every vertex whose cause in column 0 is
         * not -1. Rows are in increasing vertex order, and there are none if no vertex is hidden.
         */
        private static Array2D getHiddenVertices(TriangulationData t) {
            Array2D r = t.vertexRedundancyCause();
            int n = 0;
            for (int i = 0; i<r.length(); ++i) {
                n += r.getInt(i,0)!=-1?1:0;
            }
            IntArray2D hv = new IntArray2D(n,2); // n is zero if there are no hidden vertices
            int j = 0;
            for (int i = 0; i<r.length(); ++i) {
                final int ri = r.getInt(i, 0);
                if (ri!=-1) {
                    hv.put(j, 0, i);
                    hv.put(j, 1, ri);
                    ++j;
                }
            }
            return hv;
        }
    }

    /**
     * Zero components gives no extension. Otherwise it is the count then the type character, e.g.
     * 3 and DOUBLE give ".3d".
     */
    protected static String ext(int components, ArrayHelper s) {
        return components == 0 ? "" : "." + String.valueOf(components) + s.TYPE_CHAR;
    }
    
    protected char separatorChar() {
        return File.separatorChar;
    }
}
