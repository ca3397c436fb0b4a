/*
 * Reader wrapper whose subclasses decode the whole character stream into one value.
 */
package net.sf.ralnorex.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public abstract class DataReader<T> extends FilterReader {
    public DataReader(Reader in) {
        super(in);
    }
    
    public abstract T readData() throws IOException;
}
