/*
 * Accumulates facts about a connected group of cells as update is called once per cell. It records
 * the first cell seen, whether any cell contains the infinite vertex, the largest count of invalid
 * vertex IDs in any one cell, and two sets: all finite vertices, and the finite vertices of cells
 * that touch the infinite vertex. After the updates, findBigBrothers picks a pair of vertex IDs
 * from those sets, and the getters expose read-only views of them. The hash sets deduplicate
 * vertices, so a vertex shared by many cells appears once.
 */
package net.sf.ralnorex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble4;
import net.sf.ralnorex.util.Identification;
import net.sf.ralnorex.util.Vectors;

/**
 * Collects vertex and degeneracy information about a connected component of cells.
 *
 */
class ComponentInformer {

    private static final int INFINITE_VERTEX_ID = 0;
    
    private static final int INVALID_ID = -1;

    private Cell mCell = null;
    
    /**
     * Once a cell touching the infinite vertex sets this flag, it stays true for the component.
     */
    private boolean mIsInfiniteComponent = false;
    
    private int mDegeneracy = 0;
    
    private final HashSet<Vertex> mFiniteVertices;
    
    private final HashSet<Vertex> mConvexHullVertices;

    // unmodifiable
    private final Iterable<Vertex> mUnmodFiniteVertices;
    
    private final Iterable<Vertex> mUnmodConvexHullVertices;

    /**
     * Creates a new instance.
     */
    public ComponentInformer() {
        mFiniteVertices = new HashSet<Vertex>();
        mConvexHullVertices = new HashSet<Vertex>();
        
        // These unmodifiable views are live, so iterating them after further updates shows the
        // added vertices, but callers cannot change the sets through them.
        mUnmodFiniteVertices = Collections.unmodifiableSet(mFiniteVertices);
        mUnmodConvexHullVertices = Collections.unmodifiableSet(mConvexHullVertices);
    }
    
    public void update(final Cell cell) {
        // save reference to first wrapped Cell
        if (mCell == null) {
            assert cell != null;
            mCell = cell;
        }
        
        // Each vertex becomes an int that the later checks read as 0 for the infinite vertex, -1
        // for an invalid vertex, and a real ID otherwise.
        int[] cellVertices = new int[] { 
            Identification.identify(cell.getVertex(0)),
            Identification.identify(cell.getVertex(1)),
            Identification.identify(cell.getVertex(2)),
            Identification.identify(cell.getVertex(3))
        };
        
        boolean isConvexHull = contains(cellVertices, INFINITE_VERTEX_ID);
        
        if (isConvexHull) {
            mIsInfiniteComponent = true;
        }
        
        int degeneracy = 0;
        
        for (int i = 0; i < cellVertices.length; i++) {
            int v_i = cellVertices[i];
            // ignore infinite vertex
            if (v_i == INFINITE_VERTEX_ID) {
                continue;
            }
            // degenerate vertex
            if (v_i == INVALID_ID) {
                degeneracy++;
            } else {
                Vertex v = cell.getVertex(i);
                mFiniteVertices.add(v);
                if (isConvexHull) {
                    mConvexHullVertices.add(v);
                }
            }
        }
        
        // Component degeneracy is the maximum per-cell count, not a sum; for example, cells with 1
        // and 2 invalid vertices give 2.
        mDegeneracy = mDegeneracy > degeneracy ? mDegeneracy : degeneracy;
    }
    
    /**
     * Returns a flag indicating whether this component touches the infinite
     * convex hull.
     * 
     * @return
     */
    public boolean isInfinite() {
        return mIsInfiniteComponent;
    }
    
    public int getDegeneracy() {
        return mDegeneracy;
    }
    
    public Cell getCell() {
        return mCell;
    }
    
    /**
     * Finds the biggest and second-biggest brother vertex-IDs, which are by 
     * convention: -1 if absent, 0 if infinite and ID >= 0 otherwise.
     * 
     * @return
     */
    public int[] findBigBrothers() {
        
        boolean isInfinite = isInfinite();
        // An infinite component draws its biggest brother only from the vertices of cells touching
        // the infinite vertex, while a finite component draws it from all of its vertices.
        Iterator<Vertex> it = (isInfinite 
                ? mConvexHullVertices 
                : mFiniteVertices).iterator();
        
        if (!it.hasNext()) {
            return new int[] { INVALID_ID, INVALID_ID };
        }
        
        Vertex bbA = it.next();         // biggest brother
        double bbA_w = bbA.getGeometry().x3();
        int bbA_id = bbA.getID();
        
        assert (!Double.isInfinite(bbA_w) && !Double.isNaN(bbA_w) && bbA_id != INFINITE_VERTEX_ID && bbA_id != INVALID_ID);
        
        while (it.hasNext()) {
            Vertex v = it.next();
            double v_w = v.getGeometry().x3();
            int v_id = v.getID();
            
            assert (!Double.isInfinite(v_w) && !Double.isNaN(v_w) && v_id != INFINITE_VERTEX_ID && v_id != INVALID_ID);
            
            // The larger weight wins and ties go to the larger ID, so the choice does not depend
            // on HashSet iteration order.
            if ((v_w > bbA_w) || (v_w == bbA_w && v_id > bbA_id)) {
                bbA = v;
                bbA_w = v_w;
                bbA_id = v_id;
            }
        }
        
        if (isInfinite) {
            // For infinite components the partner is the infinite vertex ID itself, and no
            // distance search is done.
            return new int[] { bbA_id, INFINITE_VERTEX_ID };
        }
        
        int bbB_id = INVALID_ID;        // biggest buddy
        
        Double4 bbA_g = bbA.getGeometry();
        MutableDouble4 tmp = new MutableDouble4();
        double maxD = Double.NEGATIVE_INFINITY;
        
        for (Vertex v : mFiniteVertices) {
            int v_id = v.getID();
            Double4 v_g = v.getGeometry();
            
            Vectors.sub(bbA_g, v_g, tmp);
            // Zeroing the fourth component keeps the weight difference out of the norm, so thisD
            // is spatial distance plus both weights; for example, bbA at the origin with weight 1
            // and v at (3,0,0) with weight 0.5 score 3 + 1.5 = 4.5.
            tmp.x3(0);
            double thisD = Vectors.norm(tmp) + (bbA_w + v_g.x3());
            
            // bbA itself is a candidate, scoring twice its weight. On equal scores the larger ID
            // wins.
            if (thisD > maxD || (thisD == maxD && v_id > bbB_id)) {
                maxD = thisD;
                bbB_id = v_id;
            }
        }
        
        // With a single finite vertex, both entries are that vertex's ID.
        return new int[] { bbA_id, bbB_id };
    }
    
    public Iterable<Vertex> getFiniteVertices() {
        return mUnmodFiniteVertices;
    }
    
    public Iterable<Vertex> getConvexHullVertices() {
        return mUnmodConvexHullVertices;
    }

    // unrolled check for the common four-element case
    private static boolean contains(final int[] array, final int value) {
        if (array.length == 4) {
            return array[0] == value || array[1] == value || array[2] == value || array[3] == value;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }
}
