package net.sf.ralnorex;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.ralnorex.structure.Cell;

// NON-API class
class ParallelComponentDiscovery implements ComponentDiscovery {

    private static final int NEIGHBORS_COUNT = 4;

    /**
     * State shared by all workers; activeWorkersCount is read and changed only while holding the
     * scheduledCells monitor.
     */
    private static class SharedContext {

        int activeWorkersCount = 0;
        final Queue<Cell> scheduledCells;
        final Handler handler;
        final CountDownLatch doneSignal;

        SharedContext(
                int nWorkers,
                CountDownLatch doneSignal,
                Handler handler,
                Queue<Cell> scheduledCells) {
            activeWorkersCount = nWorkers;
            this.doneSignal = doneSignal;
            this.handler = handler;
            this.scheduledCells = scheduledCells;
        }
    }

    private static class Worker implements Runnable {

        private final SharedContext mCtx;
        private final CellDiscovery mCellDiscovery;
        /**
         * Read by computeCells after all workers have counted down the latch.
         */
        private volatile Exception mException = null;

        Worker(SharedContext ctx, CellDiscovery cd) {
            mCtx = ctx;
            mCellDiscovery = cd;
        }

        @Override
        @SuppressWarnings("NestedSynchronizedStatement")
        public void run() {
            Queue<Cell> scheduledCells = mCtx.scheduledCells;
            Handler handler = mCtx.handler;

            Cell startCell = null;
            try {
                // Candidates found outside the lock are passed to the handler at the start of the
                // next pass; in the first pass all are null and startCell is still null.
                Cell[] candidates = new Cell[NEIGHBORS_COUNT];

                while (true) {
                    // The handler runs only under this lock, so handler calls never overlap; only
                    // findCandidates runs concurrently.
                    synchronized (scheduledCells) {
                        // handle already known candidates
                        for (int i = 0; i < NEIGHBORS_COUNT; i++) {
                            Cell candidate = candidates[i];
                            Cell endCell;
                            try {
                                endCell = candidate != null
                                        ? handler.handle(startCell, i, candidate)
                                        : null;
                            } catch (RuntimeException rte) {
                                // Leave the active count so idle workers can still see zero and
                                // exit.
                                mCtx.activeWorkersCount--;
                                mException = rte;
                                throw rte;
                            }
                            if (endCell != null && tracingNeeded(endCell)) {
                                scheduledCells.add(endCell);
                                // try to wake some idle worker thread, if any
                                scheduledCells.notify();
                            }
                        }
                        // pick next cell from the queue
                        startCell = scheduledCells.poll();

                        // there is no cell scheduled in the queue so this
                        // worker becomes idle and waits for completion
                        // or for some other worker to produce new scheduled cell
                        if (startCell == null) {
                            mCtx.activeWorkersCount--;
                            // Loop because wait may return spuriously or after a wake-up meant for
                            // termination.
                            while ((startCell = scheduledCells.poll()) == null) {
                                if (mCtx.activeWorkersCount == 0) {
                                    // empty queue with zero active workers
                                    // means there will be no descendant cell
                                    // produced in the future
                                    return;
                                }
                                // otherwise wait for new cell or termination
                                // (which is indicated by finishing of all the
                                // workers)
                                scheduledCells.wait();
                            }
                            // found a new cell
                            mCtx.activeWorkersCount++;
                        }
                    }
                    // Runs outside the lock with this worker's own CellDiscovery. A failure is
                    // recorded like a handler failure above.
                    try {
                        findCandidates(startCell, candidates);
                    } catch (RuntimeException rte) {
                        synchronized (scheduledCells) {
                            mCtx.activeWorkersCount--;
                        }
                        mException = rte;
                        throw rte;
                    }
                }
            } catch (InterruptedException ex) {
                mException = ex;
                return;
            } finally {
                // force the possible waiting threads to wake up
                synchronized (scheduledCells) {
                    // Each exiting worker wakes one waiter, which rechecks the count and wakes the
                    // next one on leaving, so every idle worker exits.
                    scheduledCells.notify();
                }
                mCtx.doneSignal.countDown();
            }
        }

        public Exception getException() {
            return mException;
        }

        private void findCandidates(Cell startCell, Cell[] outCandidates) {
            CellDiscovery cd = mCellDiscovery;
            for (int slot = 0; slot < NEIGHBORS_COUNT; slot++) {
                Cell neighbor = startCell.getNeighbor(slot);
                if (neighbor != null) {
                    // A known neighbor yields null, which the next pass skips.
                    outCandidates[slot] = null;
                } else {
                    outCandidates[slot] = cd.computeNeighbor(startCell, slot);
                }
            }
        }
    }

    public ParallelComponentDiscovery() {
    }

    @Override
    public void computeCells(Cell initialCell, CellDiscovery cd, Handler handler) throws InterruptedException {
        ExecutorService es = Executors.newCachedThreadPool();
        Worker[] workers = createWorkers(initialCell, cd, handler);
        try {
            CountDownLatch allFinished = submitWorkers(es, workers);
            // wait for workers to be finished
            allFinished.await();
        } finally {
            // Interrupts workers still running, e.g. when await itself was interrupted.
            es.shutdownNow();

            // handle exceptions which occured in working threads
            for (Worker w : workers) {
                Exception ex = w.getException();
                if (ex != null) {
                    if (ex instanceof InterruptedException) {
                        throw (InterruptedException) ex;
                    } else if (ex instanceof RuntimeException) {
                        throw (RuntimeException) ex;
                    } else {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

    private static CountDownLatch submitWorkers(ExecutorService es, Worker[] workers) {
        if (workers.length == 0) {
            throw new IllegalStateException("No workers.");
        }

        // All workers share one context, so the first one holds the common latch.
        CountDownLatch doneSignal = workers[0].mCtx.doneSignal;
        for (Worker w : workers) {
            es.submit(w);
        }
        return doneSignal;
    }

    private static Worker[] createWorkers(
            Cell initialCell,
            CellDiscovery cd,
            Handler handler
    ) {
        Queue<Cell> scheduledCells = new ConcurrentLinkedQueue<>();
        // pridej pocatecni bunku
        scheduledCells.add(initialCell);

        // one cell discovery per available processor
        int nProcessors = Runtime.getRuntime().availableProcessors();
        List<CellDiscovery> discoveries = new ArrayList<>(nProcessors);
        // The passed instance serves one worker; the others get shared instances.
        discoveries.add(cd);

        // A failure to create more instances lowers the worker count instead of aborting; at least
        // one worker always remains.
        try {
            for (int i = 0; i < nProcessors - 1; i++) {
                discoveries.add(cd.createSharedInstance());
            }
        } catch (Exception ex) {
            // If shared instances cannot be created, only the discoveries
            // created so far are used.
        }

        int nWorkers = discoveries.size();

        // Latch count equals worker count; each worker counts down once in its finally block.
        SharedContext ctx = new SharedContext(
                nWorkers,
                new CountDownLatch(nWorkers),
                handler,
                scheduledCells);

        Worker[] workers = new Worker[nWorkers];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Worker(ctx, discoveries.get(i));
        }

        return workers;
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

        // A cell without vertex 0 is treated as degenerate and is never rescheduled.
        boolean isDegenerated = (c.getVertex(0) == null);
        // for degenerated cell we can assume that it is complete because
        // single cell represents whole three collinear sites
        return !isDegenerated && !isComplete;
    }
}
