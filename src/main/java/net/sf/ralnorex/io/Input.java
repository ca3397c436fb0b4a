/*
 * Closeable source that returns one data item for each key.
 */
package net.sf.ralnorex.io;

import java.io.Closeable;
import java.io.IOException;

public interface Input<T> extends Closeable {
    public T read(Object key) throws IOException;
}
