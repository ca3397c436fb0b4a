/*
 * Loads a 3D triangulation with one binary file per part, found under a vertices or cells
 * directory. Each file is read into a chain of growing buffers and then decoded into an array of
 * the element type it was stored as. The hidden-vertex pairs are expanded into a per-vertex
 * redundancy column, and every part goes into a SimpleTriangulationData. Subclasses may override
 * fileExists and openStream to read from somewhere other than the file system.
 */
package net.sf.ralnorex.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.IntArray2D;
import net.sf.ralnorex.structure.SimpleTriangulationData;
import net.sf.ralnorex.structure.TriangulationData;

public class TriangulationFileInput extends AbstractTriangulationFileIO implements Input<TriangulationData> {

    /**
     * Top level directory for triangulation data, can be null.
     */
    private final File rootDir;

    public TriangulationFileInput(File rootDir) {
        this.rootDir = rootDir;
    }

    public TriangulationFileInput(String rootDir) {
        this(new File(rootDir));
    }

    public TriangulationFileInput() {
        this((File) null);
    }

    @Override
    public TriangulationData read(Object frame) throws IOException {
        final int dim = 3; // 3D and that's it
        final char SEP_C = separatorChar();
        final String SEP = String.valueOf(SEP_C);
        final String dir_root = rootDir == null ? ""
                : rootDir.getPath() + SEP;
        // With root "data" and key 7 on a '/' system, this gives "data/frames/7/triangulation/". A
        // null key drops the frames level, and a null root leaves the path relative.
        final String dir_triangulation = dir_root
                + (frame == null ? "" : "frames" + SEP + frame + SEP)
                + "triangulation" + SEP;
        final String dir_vertices = dir_triangulation + T.V.NAME + SEP;
        final String dir_cells = dir_triangulation + T.C.NAME + SEP;
        Map<PARTS, Array2D> map = new EnumMap<>(PARTS.class);
        for (PARTS p : PARTS.values()) {
            int arity = p.arity(dim);
            String dir = T.V.equals(p.DST) ? dir_vertices : dir_cells;
            String fn = dir + p.FILE_NAME;
            ArrayHelper s = p.ARRAY_HELPER;
            String fname = fn + ext(arity, s);
            // When the expected element type is missing, the other types with the same component
            // count are tried in enum order, and the first file found picks the decoder. s is
            // reset first, so finding none leads to the error below.
            if (!fileExists(fname)) { // given format does not exist but a similar one might exist..
                s = null;
                for (ArrayHelper alt : ArrayHelper.values()) {
                    if (!p.ARRAY_HELPER.equals(alt)) {
                        fname = fn + ext(arity, alt);
                        if (fileExists(fname)) {
                            s = alt;
                            break;
                        }
                    }
                }
            }
            if (s == null) {
                throw new IOException("Could not find " + p.DST.NAME + "/" + p.FILE_NAME + ", default extension " + ext(arity, p.ARRAY_HELPER));
            }
            int itemBytes = arity * s.BYTES;
            // Buffers hold whole rows only. For 3 doubles a row is 24 bytes, the cap is 21845 rows
            // or 524280 bytes, and the first buffer holds 64 rows, which is 1536 bytes.
            int maxCapacity = Math.max(1, BYTE_BUFFER_MAX_SIZE / itemBytes) * itemBytes;
            int buffCapacity = Math.min(itemBytes * 64, maxCapacity);
            if (buffCapacity <= 0) {
                throw new IOException("Could not allocate buffers with capacity = " + buffCapacity);
            }
            long totalBytes = 0;
            LinkedList<ByteBuffer> buffers = new LinkedList<>();
            try (ReadableByteChannel inch = Channels.newChannel(openStream(fname))) {
                boolean eof;
                do {
                    ByteBuffer buffer = ByteBuffer.allocate(buffCapacity).order(BYTE_BUFFER_ORDER);
                    // A channel read may return fewer bytes than asked, so the loop fills each
                    // buffer until it is full or the stream ends. Each later buffer doubles in
                    // size up to the cap.
                    do {
                        eof = inch.read(buffer) == -1;
                    } while (!eof && buffer.remaining() > 0);
                    totalBytes += buffer.position();
                    buffer.flip();
                    buffers.add(buffer);
                    buffCapacity = (int) Math.min((long) buffCapacity * 2L, maxCapacity);
                } while (!eof);
            }
            // Every buffer except the last is full, so it holds a whole number of rows. Trailing
            // bytes in the last buffer that do not make a full row are not read.
            Array2D a = s.allocate((int) (totalBytes / itemBytes), arity);
            int i0 = 0;
            while (!buffers.isEmpty()) {
                ByteBuffer b = buffers.removeFirst();
                int n = b.limit() / itemBytes;
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < arity; j++) {
                        s.read(b, a, i0 + i, j);
                    }
                }
                i0 += n;
            }
            map.put(p, a);
        }

        Array2D hidden = map.get(PARTS.VH);
        // Every vertex starts at -1, meaning not hidden. Each stored pair then writes its cause
        // into the vertex row named by its first column.
        IntArray2D rc = new IntArray2D(map.get(PARTS.VP).length(), 1, -1);
        for (int i = 0; i < hidden.length(); ++i) {
            rc.put(hidden.getInt(i, 0), 0, hidden.getInt(i, 1));
        }

        SimpleTriangulationData stb = new SimpleTriangulationData();
        stb.dimension(dim);
        stb.cellPositions(map.get(PARTS.CP));
        stb.cellWeights(map.get(PARTS.CW));
        stb.cellVertices(map.get(PARTS.CV));
        stb.cellNeighbors(map.get(PARTS.CN));
        stb.vertexPositions(map.get(PARTS.VP));
        stb.vertexWeights(map.get(PARTS.VW));
        stb.vertexRedundancyCause(rc);
        return stb;
    }

    /**
     * File lookup used when choosing the extension. openStream must open the same names.
     */
    protected boolean fileExists(String name) {
        return new File(name).exists();
    }

    protected InputStream openStream(String name) throws IOException {
        return new FileInputStream(name);
    }

    @Override
    public void close() throws IOException {
    }

}
