/*
 * Flushable, closeable sink that stores one data item under a key.
 */
package net.sf.ralnorex.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Output<T> extends Flushable, Closeable {
    public void write(Object key, T data) throws IOException;
}
