package net.sf.ralnorex;

import java.util.Collection;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Vertex;

/**
 * Builder calls initialize once per build, before any other method. It calls disable for every
 * redundant or blocked vertex. A null result from computeIncidentCell makes Builder treat the
 * vertex as redundant.
 */
public interface CellDiscovery {

    /**
     * Initializes the algorithm.
     * @param vertices the collection of the vertices.
     */
    void initialize(Collection<? extends Vertex> vertices);

    /**
     * Computes a cell that is incident with a given vertex.
     * @param vertex the vertex
     * @return one of the cells incident with the given vertex or {@code null} if there is no such a cell. 
     */
    Cell computeIncidentCell(Vertex vertex);

    /**
     * Computes a neighbor of the provided cell in the specified slot.
     * @param cell the cell
     * @param slot the slot in which the neighbor should be computed.
     * @return the computed neighbor.
     */
    Cell computeNeighbor(Cell cell, int slot);

    /**
     * Excludes the vertex from further computation.
     * @param vertex the vertex to disable
     */
    void disable(Vertex vertex);

    /**
     * Tests whether a vertex is disabled.
     * @param vertex the vertex to be tested.
     * @return {@code true} if and only if the vertex is disabled.
     */
    boolean isDisabled(Vertex vertex);

    /**
     * Returns a shallow copy or a clone of this implementation.
     * @return a clone of this <code> CellDiscovery </code> instance
     * @throws Exception in case the clone cannot be created.
     */
    CellDiscovery createSharedInstance() throws Exception;
}
