/*
 * Unchecked exception whose three constructors pass a message and optional cause straight to
 * RuntimeException.
 */
package net.sf.ralnorex;

public class TopologyException extends RuntimeException {

    public TopologyException() {
        super();
    }

    public TopologyException(String msg) {
        super(msg);
    }

    public TopologyException(String msg, Exception cause) {
        super(msg, cause);
    }
}
