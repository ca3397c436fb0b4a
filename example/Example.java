/*
 * Reads a text file of balls, one row per ball, into a frame and copies columns 0 to 3 of each row
 * into a Double4. It then hands the whole list to the Builder, which fills a fresh Triangulation.
 * The result is written to the XML file, and the counts and every redundant vertex with its cause
 * are printed. Last, a ProbeAnalysis over the same triangulation computes probe regions and their
 * boundaries for the radius in the third argument. Arguments are read by position without checks,
 * so too few end in an index error.
 */
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.ralnorex.Builder;
import net.sf.ralnorex.analysis.Boundary;
import net.sf.ralnorex.analysis.ProbeAnalysis;
import net.sf.ralnorex.analysis.ProbeRegions;
import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.io.Frame;
import net.sf.ralnorex.io.TextCoordsReader;
import net.sf.ralnorex.io.TriangulationXmlWriter;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double4;

/**
 * Reads balls (x y z radius per line), builds their quasi-triangulation, writes it as XML and
 * prints the probe regions and their boundaries for a probe radius.
 * Arguments: input file, XML output file, probe radius.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Frame frame;
        // Try-with-resources closes the reader and its FileReader before building starts, and
        // frame stays assigned after the block.
        try (TextCoordsReader in = new TextCoordsReader(new FileReader(args[0]))) {
            frame = in.readData();
        }
        Array2D xyzr = frame.getCoordinates();
        List<Double4> balls = new ArrayList<>();
        for (int i = 0; i < xyzr.length(); i++) {
            balls.add(new Double4(xyzr.getDouble(i, 0), xyzr.getDouble(i, 1), xyzr.getDouble(i, 2), xyzr.getDouble(i, 3)));
        }

        Triangulation t = new Builder().build(balls.iterator(), new Triangulation());
        try (TriangulationXmlWriter out = new TriangulationXmlWriter(new FileOutputStream(args[1]))) {
            out.write(t);
        }
        System.out.println("balls: " + balls.size() + ", vertices (with the infinite one): " + t.vertices().size()
                + ", cells: " + t.cells().size() + ", components: " + t.components().size());
        for (Vertex v : t.vertices()) {
            // Only redundant vertices carry a cause, so non-null selects them, and the cause is
            // printed by ID and geometry.
            if (v.getRedundancyCause() != null) {
                System.out.println("redundant vertex " + v.getID() + " " + v.getGeometry()
                        + ", cause " + v.getRedundancyCause().getID() + " " + v.getRedundancyCause().getGeometry());
            }
        }

        double probeRadius = Double.parseDouble(args[2]);
        ProbeAnalysis pa = new ProbeAnalysis(t);
        ProbeRegions regions = pa.computeProbeRegions(probeRadius);
        // The loop pairs boundary i with region i, so regions and boundaries must come from the
        // same radius as they do here.
        List<Boundary> boundaries = pa.computeBoundaries(regions, probeRadius);
        System.out.println("probe radius " + probeRadius + ": " + regions.count() + " probe regions");
        for (int i = 0; i < boundaries.size(); i++) {
            Boundary b = boundaries.get(i);
            System.out.println("region " + i + ": " + regions.getCells(i).remaining() + " cells, boundary: "
                    + b.getTriangles().size() + " triangles, " + b.getEdges().size() + " edges, "
                    + b.getVertices().size() + " vertices");
        }
    }
}
