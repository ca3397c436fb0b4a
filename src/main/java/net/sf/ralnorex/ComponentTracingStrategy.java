/*
 * Maps each tracing strategy to the ComponentDiscovery class that carries it out, either in one
 * loop or across a pool of worker threads.
 */
package net.sf.ralnorex;

public enum ComponentTracingStrategy {

    SEQUENTIAL(SequentialComponentDiscovery.class),
    PARALLEL(ParallelComponentDiscovery.class);
    private final Class<? extends ComponentDiscovery> tracerClass;

    private ComponentTracingStrategy(Class<? extends ComponentDiscovery> tracerClass) {
        this.tracerClass = tracerClass;
    }

    Class<? extends ComponentDiscovery> getTracerClass() {
        return tracerClass;
    }
}
