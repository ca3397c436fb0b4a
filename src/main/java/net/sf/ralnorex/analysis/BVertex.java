package net.sf.ralnorex.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertex belonging to at least one {@link BEdge}.
 */
public class BVertex {
    private final int mGlobalIndex;
    /**
     * Starts with capacity 0; arcs are appended while edge geometry is computed and the spare room
     * is released later.
     */
    private final ArrayList<Arc> arcs = new ArrayList<>(0);

    BVertex(int globalVertexIndex) {
        this.mGlobalIndex = globalVertexIndex;
    }

    /**
     * Returns the global index of this vertex.
     *
     * @return the global index of this vertex
     */
    public int getGlobalIndex() {
        return mGlobalIndex;
    }

    /**
     * Returns the list of arcs of this vertex.
     *
     * @return the list of arcs
     */
    public List<Arc> getArcs() {
        return arcs;
    }

    /**
     * Called once all arcs have been added.
     */
    void trimToSize() {
        arcs.trimToSize();
    }
}
