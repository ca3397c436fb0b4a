package net.sf.ralnorex;

import net.sf.ralnorex.structure.Cell;

/**
 * Component discovery delegating to a parallel implementation.
 *
 */
class DistributedComponentDiscovery implements ComponentDiscovery {

    private ComponentDiscovery mDefaultImpl;

    /**
     * Creates a new instance.
     */
    public DistributedComponentDiscovery() {
        // All calls go unchanged to a ParallelComponentDiscovery.
        mDefaultImpl = new ParallelComponentDiscovery();
    }

    /*
     * Stub pass-through.
     */
    
    @Override
    public void computeCells(Cell initialCell, final CellDiscovery cd, 
        final Handler handler) throws InterruptedException {
        
        // Interruption from the delegate propagates to the caller unchanged.
        mDefaultImpl.computeCells(initialCell, cd, handler);
    }
}
