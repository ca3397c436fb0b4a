/*
 * Lets an input be one lambda: read wraps any exception from simpleRead in an IOException, and
 * close does nothing.
 */
package net.sf.ralnorex.io;

import java.io.IOException;

@FunctionalInterface
public interface SimpleInput<T> extends Input<T> {
    public T simpleRead(Object key) throws Exception;
    
    public default T read(Object key) throws IOException {
        try {
            return simpleRead(key);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }
    
    public default void close() throws IOException {}
}
