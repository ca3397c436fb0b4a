package net.sf.ralnorex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.ralnorex.Builder;
import net.sf.ralnorex.BuilderTest;
import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.structure.Component;
import net.sf.ralnorex.structure.Identifiable;
import net.sf.ralnorex.structure.Queries;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.util.Identification;

class IoTest {

    static Triangulation built() throws Exception {
        return new Builder().build(BuilderTest.randomBalls(40, 1).iterator(), new Triangulation());
    }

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
            Component rk = r.components().get(k.getID());
            assertEquals(Identification.identify(k.getCell()), Identification.identify(rk.getCell()));
            assertEquals(Identification.identify(k.getHierarchyVertex(0)), Identification.identify(rk.getHierarchyVertex(0)));
            assertEquals(Identification.identify(k.getHierarchyVertex(1)), Identification.identify(rk.getHierarchyVertex(1)));
            assertEquals(ids(k.getChildren()), ids(rk.getChildren()));
            children += ids(k.getChildren()).size();
        }
        assertTrue(children > 0);
        Queries q = new Queries();
        for (Vertex v : t.vertices()) {
            assertEquals(Identification.identify(v.getMainComponent()), Identification.identify(r.vertices().get(v.getID()).getMainComponent()));
            List<Integer> cells = ids(q.findIncidentCells(v));
            assertEquals(cells, ids(q.findIncidentCells(r.vertices().get(v.getID()))), "cells of vertex " + v.getID());
        }
    }
}
