/*
 * Event object carrying only its source, with no extra data.
 */
package net.sf.ralnorex;

import java.util.EventObject;

public class VerticesCreatedEvent extends EventObject {

    public VerticesCreatedEvent(Object src) {
        super(src);
    }
}
