package net.sf.ralnorex;

import java.util.EventObject;

/**
 * Event signalizing the moment when a new vertex is found but it should be not
 * included in the diagram and it should be dropped.
 */
public class RedundantVertexEvent extends EventObject {

    /**
     * Both IDs are stored as given; neither is range-checked.
     */
    private final int mRedundantVertexID;
    private final int mCauseVertexID;

    /**
     *
     * @param source Instance of {@link Builder}.
     * @param redundantVertexID ID of the vertex to be dropped
     * @param causeVertexID ID of the vertex causing the redundancy
     */
    public RedundantVertexEvent(Object source, int redundantVertexID, int causeVertexID) {
        // source must not be null; EventObject throws IllegalArgumentException otherwise.
        super(source);
        mRedundantVertexID = redundantVertexID;
        mCauseVertexID = causeVertexID;
    }

    public int getRedundantVertexID() {
        return mRedundantVertexID;
    }

    /**
     * ID of the vertex that made the redundant one unnecessary.
     */
    public int getCausingVertexID() {
        return mCauseVertexID;
    }
}
