package net.sf.ralnorex.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.function.Predicate;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.DoubleArray2D;
import net.sf.ralnorex.tuples.Double4;

/**
 * Reads a frame written in a simple text format, one line per point with position and weight,
 * fields separated by whitespace; lines with less than 4 fields raise an exception.
 * Lines accepted by the skip predicate (by default, blank lines) are skipped.
 * After all data is read, returns a 4 columns array where the first 3 columns are the 3D position
 * and the last one is weight.
 */
public class TextCoordsReader extends DataReader<Frame> {
    private Predicate<String> skipLine;
    
    public TextCoordsReader(Reader in) {
        this(in,(l) -> l.trim().isEmpty());
    }
    
    public TextCoordsReader(Reader in, Predicate<String> skipLine) {
        // A given BufferedReader is used as is; readData relies on in being a BufferedReader when
        // it casts.
        super(in instanceof BufferedReader ? in  : new BufferedReader(in));
        this.skipLine = skipLine;
    }

    @Override
    public Frame readData() throws IOException {
        try {
            BufferedReader br = (BufferedReader) in;
            // A null predicate skips no line.
            ArrayList<Double4> a = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                if (skipLine!=null && skipLine.test(line)) continue;
                String[] fields = parse(line);
                // Fields after the fourth are ignored. A blank line that is not skipped parses as
                // one empty field and fails here.
                if (fields.length<4) {
                    throw new IOException("The line contains only "+fields.length+" fields.");
                }
                a.add(new Double4(Double.parseDouble(fields[0]),
                                  Double.parseDouble(fields[1]),
                                  Double.parseDouble(fields[2]),
                                  Double.parseDouble(fields[3])));
            }
            a.trimToSize();
            // Input with no data lines yields a 0 x 4 array.
            Array2D xyzr = new DoubleArray2D(a.size(), 4);
            for (int i = 0; i < a.size(); i++) {
                for (int j = 0; j < xyzr.components(); j++) {
                    xyzr.setDouble(i, j, a.get(i).get(j));
                }
            }
            return new DefaultFrame(xyzr);
        } catch (NumberFormatException ex) {
            throw new IOException(ex);
        }
    }
    
    protected String[] parse(String line) {
        // Trimming first stops split from producing an empty leading field; "  1 2 3 0.5" gives 4
        // fields.
        return line.trim().split("\\s+");
    }
}
