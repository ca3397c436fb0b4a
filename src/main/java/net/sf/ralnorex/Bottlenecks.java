/*
 * Precomputes, for each cell of a triangulation and each of its four face slots, a bottleneck
 * tuple whose fourth component getBottleneckRadius reports as the radius for passing from the cell
 * to the neighbor across that face. The constructor fills a table indexed by cell ID and slot.
 * Degenerate cells, missing neighbors and faces with no equidistant extrema get a radius of
 * negative infinity, and faces touching the infinite vertex get positive infinity. When the
 * neighbor has the lower ID and its matching slot is already filled, the stored tuple is reused
 * instead of being solved again.
 */
package net.sf.ralnorex;

import java.util.List;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.CellHandle;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;
import net.sf.ralnorex.util.AngularComparer;
import net.sf.ralnorex.util.EquidistanceAnalyzer;
import net.sf.ralnorex.util.Vectors;

/**
 * Internal implementation class for Voronoi diagrams.
 *
 */
class Bottlenecks {

    private static final int NSLOTS = 4;
    
    private static final int INF_VERTEX_ID = 0;
    
    // face vertex indices opposite to each neighbor slot
    private static final int[][] SLOT_FV = {
        { 1, 2, 3, 0 },
        { 0, 2, 3, 1 },
        { 0, 1, 3, 2 },
        { 0, 1, 2, 3 }
    };
    
    /**
     * Sentinel with radius negative infinity, so a caller that reads only x3 sees it as smaller
     * than any real radius.
     */
    private static final Double4 BLOCKED = new Double4(Double.NaN, Double.NaN, Double.NaN, Double.NEGATIVE_INFINITY);
    
    /**
     * Sentinel with radius positive infinity, returned for faces that include the infinite vertex.
     */
    private static final Double4 FREE = new Double4(Double.NaN, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY);

    private final Double4[][] mBottlenecks;
    
    Bottlenecks(final Triangulation t) {
        List<Cell> cells = t.cells();
        int n = cells.size();
        // Rows are indexed by cell ID, not by list position, so the IDs of non-null cells must lie
        // in 0..n-1; a null cell or an ID of -1 leaves its row filled with nulls.
        mBottlenecks = new Double4[n][NSLOTS];              
        for (int i = 0; i < n; i++) {
            Cell ci = cells.get(i);
            int cellID = (ci != null ? ci.getID() : -1);
            if (cellID != -1) {
                Double4[] bi = mBottlenecks[cellID];
                if (ci.getDegeneracy() == 0) {
                    for (int j= 0; j < NSLOTS; j++) {
                        bi[j] = computeBottleneck(ci, j);
                    } 
                } else {
                    for (int j= 0; j < NSLOTS; j++) {
                        bi[j] = BLOCKED;
                    }
                }
            }
        }
    }
    
    public double getBottleneckRadius(final CellHandle c, final int neighborSlot) {
        // Only the fourth component is read: negative infinity for blocked slots and positive
        // infinity for free ones.
        return mBottlenecks[c.getID()][neighborSlot].x3();
    }
    
    private Double4 computeBottleneck(final Cell ci, final int neighborSlot) {
        assert ci != null;
        assert ci.getDegeneracy() == 0;
        Cell neighbor = ci.getNeighbor(neighborSlot);
        if (neighbor == null) {
            return BLOCKED;
        }
        
        // Row j of SLOT_FV lists first the vertex indices other than j, so fv[0..2] is the face
        // opposite vertex j; for example, slot 2 gives vertices 0, 1 and 3.
        int[] fv = SLOT_FV[neighborSlot];
        Vertex v0 = ci.getVertex(fv[0]);
        Vertex v1 = ci.getVertex(fv[1]);
        Vertex v2 = ci.getVertex(fv[2]);
        
        if (isInfinite(v0) || isInfinite(v1) || isInfinite(v2)) {
            return FREE;
        }
        
        // cheap reuse 
        
        if (neighbor.getID() < ci.getID()) {
            // Reuse needs the slot where the neighbor points back to ci with the same three face
            // vertices in the same order; a null entry means that slot is not filled yet, so
            // control falls through to the full computation.
            for (int backSlot = 0; backSlot < NSLOTS; backSlot++) {
                Cell back = neighbor.getNeighbor(backSlot);
                int[] back_fv = SLOT_FV[backSlot];
                if (back == ci) {
                    if (neighbor.getVertex(back_fv[0]) == v0 && 
                        neighbor.getVertex(back_fv[1]) == v1 && 
                        neighbor.getVertex(back_fv[2]) == v2) {
                        Double4 backBottleneck = mBottlenecks[neighbor.getID()][backSlot];
                        if (backBottleneck != null) {
                            return backBottleneck;
                        }
                    }
                    
                }
            }
        }
        
        // do the actual computation
        
        Double4 g0 = v0.getGeometry();
        Double4 g1 = v1.getGeometry();
        Double4 g2 = v2.getGeometry();
        
        EquidistanceAnalyzer analyzer = new EquidistanceAnalyzer();
        Double4[] extrema = analyzer.findExtrema(g0, g1, g2).toArray();
        if (extrema.length == 0) {
            return BLOCKED;
        }
        
        Double4 nG = neighbor.getGeometry();
        
        Double4 cG = ci.getGeometry();
        // The search starts from whichever of the two cells' geometries has the smaller fourth
        // component.
        Double4 bottleneck = (cG.x3() < nG.x3() ? cG : nG);
        
        AngularComparer cmp = new AngularComparer();
        cmp.initialize(ci, neighborSlot);
        
        MutableDouble3 v = new MutableDouble3(nG.x0(), nG.x1(), nG.x2());
        // A neighbor whose fourth component is infinite keeps its raw xyz as the direction,
        // instead of a unit vector taken relative to the comparer's origin.
        if (!Double.isInfinite(nG.x3())) {
            Vectors.sub(v, cmp.getOrigin(), v);
            Vectors.normalize(v);
        }
        
        MutableDouble3 u = new MutableDouble3();
        
        for (Double4 e : extrema) {
            u.set(e.x0(), e.x1(), e.x2());
            if (!Double.isInfinite(e.x3())) {
                Vectors.sub(u, cmp.getOrigin(), u);
                Vectors.normalize(u);
            }
            
            int result = cmp.compare(u, v);
            // Only extrema that the comparer ranks at or before the neighbor direction can lower
            // the bottleneck, and on equal radius the extremum replaces the current value.
            if (result <= 0) {
                bottleneck = (e.x3() <= bottleneck.x3() ? e : bottleneck);
            }
        }
        
        // A new tuple is built, so the stored value is a separate object from the cell, neighbor
        // or extremum geometry it came from.
        return new Double4(bottleneck);
    }
    
    private static boolean isInfinite(final Vertex v) {
        // Only vertex ID 0 counts as infinite; a null vertex is treated as finite here.
        return v != null && v.getID() == INF_VERTEX_ID;
    }

}
