/*
 * Writes a triangulation as raw binary arrays into a directory tree, with one file per PARTS
 * entry. write(key, t) first maps the key through the optional convertor. It then builds the path
 * root/frames/key/triangulation/, where the frames part appears only for a non-null key, and
 * creates every directory on that path. Next it evaluates each part's Array2D and streams it
 * through a bounded ByteBuffer into a file under the vertex or cell subdirectory. All filesystem
 * access here goes through mkdir and openStream, which subclasses can override.
 */
package net.sf.ralnorex.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.structure.TriangulationData;

public class TriangulationFileOutput extends AbstractTriangulationFileIO
		implements Output<TriangulationData> {

	private final static Logger LOG = Logger.getLogger(
			TriangulationFileOutput.class.getName());

	private final File rootDir;
	private final Function<Object, Object> keyConvertor;

	public TriangulationFileOutput(File dstDir,
			Function<Object, Object> keyConvertor) {
		super();
		rootDir = dstDir;
		this.keyConvertor = keyConvertor;
	}

	public TriangulationFileOutput(File dstDir) {
		this(dstDir, null);
	}

	public TriangulationFileOutput(String dstDir) {
		this(new File(dstDir));
	}

	public TriangulationFileOutput() {
		// The cast selects the File constructor. A null root makes every path relative, starting
		// at triangulation/.
		this((File) null);
	}

	@Override
	public void write(Object key, TriangulationData t) throws IOException {

		if (keyConvertor != null) {
			key = keyConvertor.apply(key);
		}

		char SEP_C = separatorChar();
		String SEP = String.valueOf(SEP_C);

		String dir_root = rootDir == null ? "" : rootDir.getPath() + SEP;

		String dir_triangulation = dir_root
				+ (key == null ? "" : ("frames" + SEP + key + SEP))
				+ "triangulation" + SEP;
		String dir_vertices = dir_triangulation + T.V.NAME + SEP;
		String dir_cells = dir_triangulation + T.C.NAME + SEP;

		LOG.log(Level.FINE, "Destination: {0}", dir_triangulation);

		// create directories, if they don't exist.
		for (int n = 0; n < dir_triangulation.length() - 1;) {
			n = dir_triangulation.indexOf(SEP_C, n + 1);
			if (n == -1) {
				break;
			}
			mkdir(dir_triangulation.substring(0, n + 1));
		}
		mkdir(dir_vertices);
		mkdir(dir_cells);

		for (PARTS p : PARTS.values()) {

			ArrayHelper h = p.ARRAY_HELPER;
			Array2D a = p.DATA.evaluate(t);

			// Parts whose destination is T.V go to the vertex directory, and every other part goes
			// to the cell directory.
			String dir = T.V.equals(p.DST) ? dir_vertices : dir_cells;
			// Each file is closed by the try block, which is why flush and close below have
			// nothing to do.
			String fname = dir + p.FILE_NAME + ext(a.components(), h);
			try (OutputStream out = openStream(fname)) {
				write(h, a, out);
			}
		}
	}

	private void write(ArrayHelper h, Array2D a, OutputStream out) throws IOException {

		int length = a.length();
		int components = a.components();

		long totalBytes = (long) length * components * h.BYTES;
		// The buffer is capped at BYTE_BUFFER_MAX_SIZE (512 KiB) but never smaller than one element. Example:
		// 1000 rows, 3 components, 8 bytes gives a 24000-byte buffer. The int cast cannot overflow
		// because of the cap.
		int bufferSize = (int) Math.min(totalBytes, Math.max(h.BYTES, BYTE_BUFFER_MAX_SIZE));

		ByteBuffer bb = ByteBuffer.allocate(bufferSize).order(BYTE_BUFFER_ORDER);

		for (int i = 0; i < length; ++i) {
			for (int j = 0; j < components; ++j) {

				// Flushes when fewer than h.BYTES bytes of room remain. rewind sets the position
				// back to zero, so the same array is refilled from the start.
				if (bb.position() > bb.limit() - h.BYTES) {
					out.write(bb.array(), 0, bb.position());
					bb.rewind();
				}

				h.write(a, i, j, bb);
			}
		}
		// Writes out the last partly filled buffer, if anything is left in it.
		if (bb.position() > 0) {
			out.write(bb.array(), 0, bb.position());
		}
	}

	@Override
	public void flush() throws IOException {
	}

	protected void mkdir(String name) throws IOException {
		new File(name).mkdirs();
	}

	protected OutputStream openStream(String name) throws IOException {
		return new FileOutputStream(name);
	}

	@Override
	public void close() throws IOException {
	}

}
