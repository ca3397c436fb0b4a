package net.sf.ralnorex;

import java.util.EventObject;

/**
 * Event signalizing finished initialization of given {@link Builder}.
 */
public class InitializationFinishedEvent extends EventObject {

    /**
     * The builder becomes the event source; null is rejected by EventObject.
     */
    public InitializationFinishedEvent(Builder source) {
        super(source);
    }
}
