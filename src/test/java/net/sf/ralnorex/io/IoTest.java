/*
 * Round-trip and error tests for the io package. A built triangulation goes through XML and back
 * and is compared array by array, then by component hierarchy, main components and incident cells.
 * Binary frame files are written and read by frame number, and a gzip text file is found through a
 * name template with a custom input handler. XML with links left out must read as empty links, and
 * malformed text and XML must raise IOException.
 */
package net.sf.ralnorex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.ralnorex.Builder;
import net.sf.ralnorex.BuilderTest;
import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.structure.Component;
import net.sf.ralnorex.structure.Identifiable;
import net.sf.ralnorex.structure.Queries;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.util.FileUtil;
import net.sf.ralnorex.util.Identification;

class IoTest {

    static Triangulation built() throws Exception {
        return new Builder().build(BuilderTest.randomBalls(40, 1).iterator(), new Triangulation());
    }

    /**
     * Row counts and every value are compared exactly, with the column count taken from expected.
     */
    static void assertSameArray(Array2D expected, Array2D actual) {
        assertEquals(expected.length(), actual.length());
        for (int i = 0; i < expected.length(); i++) {
            for (int j = 0; j < expected.components(); j++) {
                assertEquals(expected.getDouble(i, j), actual.getDouble(i, j));
            }
        }
    }

    /** Vertices, causes, cells and neighbours. */
    static void assertSameData(TriangulationData expected, TriangulationData actual) {
        assertSameArray(expected.vertexPositions(), actual.vertexPositions());
        assertSameArray(expected.vertexWeights(), actual.vertexWeights());
        assertSameArray(expected.vertexRedundancyCause(), actual.vertexRedundancyCause());
        assertSameArray(expected.cellVertices(), actual.cellVertices());
        assertSameArray(expected.cellNeighbors(), actual.cellNeighbors());
        assertSameArray(expected.cellPositions(), actual.cellPositions());
        assertSameArray(expected.cellWeights(), actual.cellWeights());
    }

    /**
     * Elements are reduced to their identities and sorted, so iteration order does not matter.
     */
    static List<Integer> ids(Iterable<? extends Identifiable> elements) {
        List<Integer> ids = new ArrayList<>();
        elements.forEach(e -> ids.add(Identification.identify(e)));
        ids.sort(null);
        return ids;
    }

    @Test
    void xmlRoundTripKeepsTriangulationAndHierarchy() throws Exception {
        Triangulation t = built();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TriangulationXmlWriter(bytes).write(t);
        Triangulation r = new TriangulationXmlReader(new ByteArrayInputStream(bytes.toByteArray())).read();

        assertSameData(t, r);
        assertEquals(t.components().size(), r.components().size());
        int children = 0;
        for (Component k : t.components()) {
            // The read component is looked up by the original's ID, which relies on IDs matching
            // list positions after reading.
            Component rk = r.components().get(k.getID());
            assertEquals(Identification.identify(k.getCell()), Identification.identify(rk.getCell()));
            assertEquals(Identification.identify(k.getHierarchyVertex(0)), Identification.identify(rk.getHierarchyVertex(0)));
            assertEquals(Identification.identify(k.getHierarchyVertex(1)), Identification.identify(rk.getHierarchyVertex(1)));
            assertEquals(ids(k.getChildren()), ids(rk.getChildren()));
            children += ids(k.getChildren()).size();
        }
        // Requiring some children keeps the hierarchy check from passing on empty child lists.
        assertTrue(children > 0);
        Queries q = new Queries();
        for (Vertex v : t.vertices()) {
            assertEquals(Identification.identify(v.getMainComponent()), Identification.identify(r.vertices().get(v.getID()).getMainComponent()));
            List<Integer> cells = ids(q.findIncidentCells(v));
            assertEquals(cells, ids(q.findIncidentCells(r.vertices().get(v.getID()))), "cells of vertex " + v.getID());
        }
    }

    @Test
    void binaryFrameRoundTrip(@TempDir File dir) throws Exception {
        Triangulation t = built();
        // Frame number 7 is the key under which the data is stored, and the data read back is
        // rebuilt into a Triangulation before comparing.
        new TriangulationFileOutput(dir).write(7, t);
        assertSameData(t, Triangulation.createTriangulation(new TriangulationFileInput(dir).read(7)));
    }

    @Test
    void missingFramePartIsNamed(@TempDir File dir) throws Exception {
        new TriangulationFileOutput(dir).write(7, built());
        // The deleted file is where the output put the cell weights, and the read must fail with a
        // message naming "cells/weights".
        assertTrue(new File(dir, "frames/7/triangulation/cells/weights.1d").delete());
        assertTrue(assertThrows(IOException.class, () -> new TriangulationFileInput(dir).read(7))
                .getMessage().contains("cells/weights"));
    }

    @Test
    void textFrameReadByKeyFromGzipFile(@TempDir File dir) throws Exception {
        File file = new File(dir, "balls-7.txt.gz");
        try (OutputStream out = FileUtil.encodeGzip(new FileOutputStream(file), file.getName())) {
            // This holds two balls, one after a blank line with leading spaces, and 2.5e1 must
            // parse as 25.
            out.write("1 2 3 0.5\n\n  -1 0 2.5e1 2\n".getBytes(StandardCharsets.UTF_8));
        }
        DataReaderFactory<Frame> text = TextCoordsReader::new;
        // ${dir} comes from the map and ${frame} from the read argument, so read(7) resolves to
        // balls-7.txt.gz in dir.
        ParametrizedFileInput<Frame> input = new ParametrizedFileInput<>("${dir}/balls-${frame}.txt.gz", null,
                Collections.singletonMap("dir", dir.getPath()));
        // The handler is chosen by its name predicate, decompresses the gzip stream and parses it
        // with a TextCoordsReader, closing it afterwards.
        input.addInputHandler(name -> name.endsWith(".gz"), (SimpleInput<Frame>) name -> {
            try (DataReader<Frame> reader = text.create(FileUtil.decodeGzip(new FileInputStream((String) name), (String) name))) {
                return reader.readData();
            }
        });

        Array2D xyzr = input.read(7).getCoordinates();
        assertEquals(2, xyzr.length());
        assertEquals(0.5, xyzr.getDouble(0, 3));
        assertEquals(25, xyzr.getDouble(1, 2));
        // No handler is registered for this name, so reading frame 8 must fail with a message
        // naming the resolved file.
        assertTrue(assertThrows(IOException.class, () -> new ParametrizedFileInput<Frame>("${frame}.csv").read(8))
                .getMessage().contains("Could not handle 8.csv"));
    }

    @Test
    void leftOutLinksReadAsNone() throws Exception {
        // The XML holds one component, one vertex and one cell whose four slots all name vertex 0,
        // with no neighbour, component, cell or child links given.
        String xml = "<triangulation><components><component id=\"0\"/></components><vertices><vertex id=\"0\">"
                + "<g>0 0 0 1</g></vertex></vertices><cells><cell id=\"0\"><v>0 0 0 0</v></cell></cells></triangulation>";
        Triangulation t = new TriangulationXmlReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).read();
        assertEquals(null, t.cells().get(0).getComponent());
        assertEquals(null, t.cells().get(0).getNeighbor(0));
        assertEquals(null, t.components().get(0).getCell());
        assertFalse(t.components().get(0).getChildren().iterator().hasNext());
    }

    @Test
    void malformedInputIsRejected() {
        // A row of three values, a non-numeric value, and a cell listing only three vertices must
        // each be rejected.
        assertThrows(IOException.class, () -> new TextCoordsReader(new StringReader("1 2 3\n")).readData());
        assertThrows(IOException.class, () -> new TextCoordsReader(new StringReader("1 2 x 4\n")).readData());
        String xml = "<triangulation><cells><cell id=\"0\"><v>1 2 3</v></cell></cells></triangulation>";
        assertThrows(IOException.class,
                () -> new TriangulationXmlReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).read(null));
    }
}
