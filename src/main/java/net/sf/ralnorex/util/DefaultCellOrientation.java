/*
 * Computes an orientation value for a four-vertex cell by passing four 3D points to
 * Vectors.orientation. Degenerate cells give 0 without reading any geometry. When the fourth
 * coordinate of the cell's geometry is infinite, each finite vertex is shifted along the cell's
 * xyz vector, scaled by that vertex's fourth coordinate, and vertex 0 is rebuilt from vertex 3.
 * Otherwise every vertex is taken relative to the cell geometry and scaled by its own norm.
 */
package net.sf.ralnorex.util;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.tuples.Double4;

class DefaultCellOrientation implements Function<Cell, Number> {

  @Override
  public Number evaluate(final Cell value) {

    // Checked first, so degenerate cells never reach the vertex lookups below.
    if (value.isDegenerate()) {

      return 0;
    }

    Double4 c = value.getGeometry();

    Double4 v0 = value.getVertex(0).getGeometry();
    Double4 v1 = value.getVertex(1).getGeometry();
    Double4 v2 = value.getVertex(2).getGeometry();
    Double4 v3 = value.getVertex(3).getGeometry();

    double cx = c.x0();
    double cy = c.x1();
    double cz = c.x2();

    double v0x = v0.x0();
    double v0y = v0.x1();
    double v0z = v0.x2();

    double v1x = v1.x0();
    double v1y = v1.x1();
    double v1z = v1.x2();

    double v2x = v2.x0();
    double v2y = v2.x1();
    double v2z = v2.x2();

    double v3x = v3.x0();
    double v3y = v3.x1();
    double v3z = v3.x2();

    // An infinite fourth coordinate in the cell geometry selects the branch for cells holding the
    // point at infinity.
    if (Double.isInfinite(c.x3())) {

      // the point at infinity is expected to be vertex 0
      assert value.getVertex(0).getID() == 0;

      double v1w = v1.x3();
      double v2w = v2.x3();
      double v3w = v3.x3();

      // shift each finite vertex along c, scaled by its weight
      v3x += cx * v3w;
      v3y += cy * v3w;
      v3z += cz * v3w;

      v2x += cx * v2w;
      v2y += cy * v2w;
      v2z += cz * v2w;

      v1x += cx * v1w;
      v1y += cy * v1w;
      v1z += cz * v1w;

      // place the point at infinity one step along c from v3
      v0x = v3x + cx;
      v0y = v3y + cy;
      v0z = v3z + cz;

    } else { // subtract c from v0, v1.. v3 and normalize

      v0x -= cx;
      v0y -= cy;
      v0z -= cz;
      // Each offset is divided by its own norm, so only the directions from c reach the
      // orientation test.
      final double v0dim = Vectors.norm(v0x, v0y, v0z);
      v0x /= v0dim;
      v0y /= v0dim;
      v0z /= v0dim;

      v1x -= cx;
      v1y -= cy;
      v1z -= cz;
      final double v1dim = Vectors.norm(v1x, v1y, v1z);
      v1x /= v1dim;
      v1y /= v1dim;
      v1z /= v1dim;

      v2x -= cx;
      v2y -= cy;
      v2z -= cz;
      final double v2dim = Vectors.norm(v2x, v2y, v2z);
      v2x /= v2dim;
      v2y /= v2dim;
      v2z /= v2dim;

      v3x -= cx;
      v3y -= cy;
      v3z -= cz;
      final double v3dim = Vectors.norm(v3x, v3y, v3z);
      v3x /= v3dim;
      v3y /= v3dim;
      v3z /= v3dim;
    }

    // The cell geometry c itself is not passed; it only shaped the four points.
    return Vectors.orientation(v0x, v0y, v0z, v1x, v1y, v1z, v2x, v2y, v2z, v3x, v3y, v3z);
  }
}
