/*
 * Contract for tracing cells outward from an initial cell through a handler.
 */
package net.sf.ralnorex;

import net.sf.ralnorex.structure.Cell;

// NON-API interface
interface ComponentDiscovery {

    interface Handler {

        /**
         * Callers schedule a non-null returned cell for further tracing.
         */
        public Cell handle(Cell startCell, int slot, Cell endCandidate) throws InterruptedException;
    }
    
    void computeCells(Cell initialCell, CellDiscovery cd, Handler handler) throws InterruptedException;
}
