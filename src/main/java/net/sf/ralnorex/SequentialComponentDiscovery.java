package net.sf.ralnorex;

import java.util.LinkedList;
import java.util.Queue;

import net.sf.ralnorex.structure.Cell;

// NON-API class
class SequentialComponentDiscovery implements ComponentDiscovery {

    private static final int NEIGHBORS_COUNT = 4;

    public SequentialComponentDiscovery() {
    }

    @Override
    public void computeCells(Cell initialCell, CellDiscovery cd, Handler handler) throws InterruptedException {
        // FIFO queue, so cells are traced breadth-first from initialCell.
        Queue<Cell> scheduledCells = new LinkedList<>();
        // pridej pocatecni bunku
        scheduledCells.add(initialCell);

        while (scheduledCells.isEmpty() == false) {
            Cell startCell = scheduledCells.remove();

            for (int slot = 0; slot < NEIGHBORS_COUNT; slot++) {
                Cell neighbor = startCell.getNeighbor(slot);

                if (neighbor != null) {
                    // the neighbor for given slot is already known,
                    // nothing new here to do
                } else {
                    // Only empty slots are computed, so known neighbors are never rediscovered.
                    Cell endCandidate = cd.computeNeighbor(startCell, slot);
                    // insert the discovered cell & eventually schedule further
                    // processing of found end cell for other slots
                    Cell endCell = handler.handle(startCell, slot, endCandidate);

                    // A cell is requeued while it has an empty slot; it may be queued more than
                    // once, and later passes skip the filled slots.
                    if (endCell != null && tracingNeeded(endCell)) {
                        scheduledCells.add(endCell);
                    }
                }
            }
        }
    }

    /**
     * Determines if the component starting at given discovered cell needs
     * further investigation. It is considered such components that have
     * <ul>
     * <li>not all neighbors discovered
     * <li>not three collinear sites
     * </ul>
     *
     * @param c Cell to examine
     *
     * @return {@code true} when the component should be traced
     */
    private static boolean tracingNeeded(Cell c) {
        boolean isComplete = (c.getNeighbor(0) != null)
                && (c.getNeighbor(1) != null)
                && (c.getNeighbor(2) != null)
                && (c.getNeighbor(3) != null);

        // A cell without vertex 0 counts as degenerate and is never traced further.
        boolean isDegenerated = (c.getVertex(0) == null);
        // for degenerated cell we can assume that it is complete because
        // single cell represents whole three collinear sites
        return !isDegenerated && !isComplete;
    }
}
