/*
 * Lets an output be one lambda: write wraps any exception from simpleWrite in an IOException, and
 * close and flush do nothing.
 */
package net.sf.ralnorex.io;

import java.io.IOException;

@FunctionalInterface
public interface SimpleOutput<T> extends Output<T>{
    public void simpleWrite(Object key, T data) throws Exception;

    public default void write(Object key, T data) throws IOException {
        try {
            simpleWrite(key, data);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    public default void close() throws IOException {}
    
    public default void flush() throws IOException {}
}
