/*
 * Builds a DataReader from a Reader. The default overloads wrap a stream, file or path name in a
 * buffered reader that uses the platform default charset, then call the single abstract method.
 */
package net.sf.ralnorex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

@FunctionalInterface
public interface DataReaderFactory<T> {
    public abstract DataReader<T> create(Reader in) throws IOException;
    
    public default DataReader<T> create(InputStream in) throws IOException {
        return create(new BufferedReader(new InputStreamReader(in)));
    }
    
    public default DataReader<T> create(File file) throws IOException {
        return create(new FileInputStream(file));
    }
    
    public default DataReader<T> create(String name) throws IOException {
        return create(new FileInputStream(name));
    }
}
