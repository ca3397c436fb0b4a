/*
 * Static accessors that read one vertex or cell attribute from TriangulationData's Array2D tables,
 * by row index and column. Positions use columns X, Y and Z, weights use column 0, and neighbors
 * and vertices use a slot column. vg and cg return null for an index the data reports invalid. For
 * a Triangulation they take the geometry from its element objects, and otherwise they assemble x,
 * y, z and weight into a new Double4. fvg gathers the geometries of the three vertices a cell
 * keeps when one slot is left out.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;

public class Shortcuts {
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    
    // vertex slots of a cell that remain when the slot at the row index is left out
    private static final int[][] REM = {{1, 2, 3},
                                        {0, 2, 3},
                                        {0, 1, 3},
                                        {0, 1, 2}};
    
    private Shortcuts() {}
    
    
    /**
     * The one- and two-letter accessors do no validity check; the row index goes straight to the
     * table.
     */
    public static double vx(TriangulationData td, int elementId) {
        return td.vertexPositions().getDouble(elementId, X);
    }
    
    public static double vy(TriangulationData td, int elementId) {
        return td.vertexPositions().getDouble(elementId, Y);
    }
    
    public static double vz(TriangulationData td, int elementId) {
        return td.vertexPositions().getDouble(elementId, Z);
    }
    
    public static double vr(TriangulationData td, int elementId) {
        return td.vertexWeights().getDouble(elementId, 0);
    }
    
    public static double cx(TriangulationData td, int elementId) {
        return td.cellPositions().getDouble(elementId, X);
    }
    
    public static double cy(TriangulationData td, int elementId) {
        return td.cellPositions().getDouble(elementId, Y);
    }
    
    public static double cz(TriangulationData td, int elementId) {
        return td.cellPositions().getDouble(elementId, Z);
    }
    
    public static double cr(TriangulationData td, int elementId) {
        return td.cellWeights().getDouble(elementId, 0);
    }
    
    public static int cn(TriangulationData td, int elementId, int slotId) {
        return td.cellNeighbors().getInt(elementId, slotId);
    }
    
    public static int cv(TriangulationData td, int elementId, int slotId) {
        return td.cellVertices().getInt(elementId, slotId);
    }
    
    
    public static Double4 vg(TriangulationData td, int vertexIndex) {
        if (!td.isValidVertex(vertexIndex)) {
            return null;
        }
        else if (td instanceof Triangulation) {
            return ((Triangulation) td).vertices().get(vertexIndex)
                                                  .getGeometry();
        }
        else {
            Array2D vp = td.vertexPositions();
            
            // The weight becomes the fourth component: position (1, 2, 3) with weight 0.5 gives
            // (1, 2, 3, 0.5).
            return new Double4(vp.getDouble(vertexIndex, X),
                               vp.getDouble(vertexIndex, Y),
                               vp.getDouble(vertexIndex, Z),
                               td.vertexWeights().getDouble(vertexIndex, 0));
        }
    }
    
    public static Double4 cg(TriangulationData td, int cellIndex) {
        if (!td.isValidCell(cellIndex)) {
            return null;
        }
        else if (td instanceof Triangulation) {
            return ((Triangulation) td).cells().get(cellIndex)
                                               .getGeometry();
        }
        else {
            Array2D cp = td.cellPositions();
            
            return new Double4(cp.getDouble(cellIndex, X),
                               cp.getDouble(cellIndex, Y),
                               cp.getDouble(cellIndex, Z),
                               td.cellWeights().getDouble(cellIndex, 0));
        }
    }
    
    
    public static Double3 center(Double4 sphere) {
        return new Double3(sphere);
    }
    
    /**
     * The fourth component, x3, is the same place where vg and cg put the weight.
     */
    public static double radius(Double4 sphere) {
        return sphere.x3();
    }
    
    
    public static Double4[] fvg(TriangulationData td, int cell, int slot) {
        // slot must be 0 to 3, since REM has four rows. For example, slot 2 reads the cell's
        // vertex slots 0, 1 and 3. Each entry is null if that vertex index is invalid.
        int[] rem = REM[slot];
        
        return new Double4[]{
            vg(td, cv(td, cell, rem[0])),
            vg(td, cv(td, cell, rem[1])),
            vg(td, cv(td, cell, rem[2]))
        };
    }
}
