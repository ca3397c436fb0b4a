/*
 * Builds spatial filters from the three facet vertices that an AngularMinimizer reports, where
 * each vertex geometry holds x, y, z and a weight. Without infinity vectors, the filter is one
 * sphere built from the two extrema found by EquidistanceAnalyzer. Otherwise it combines a front
 * sphere through the support points with a rear filter. The rear filter is the sphere of the
 * minimizer's result cell, or else a halfspace from its near infinity vector. improveFilter
 * rebuilds that rear part from the minimizer's current state.
 */
package net.sf.ralnorex.filtering;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;
import net.sf.ralnorex.util.AngularMinimizer;
import net.sf.ralnorex.util.EquidistanceAnalyzer;
import net.sf.ralnorex.util.LinearSolver;
import net.sf.ralnorex.util.Vectors;

public class FeasibleRegionFilterFactory {

  /**
   * Returns the largest finite vertex weight enlarged by 0.1 percent, or 0 when no weight is
   * positive or there are no vertices; weights 2, 5 and infinity give 5.005, and NaN weights are
   * skipped because the comparison fails.
   */
  public static double computeOffset(Iterable<? extends Vertex> vertices) {
    
    double maxR = Double.NEGATIVE_INFINITY;
    
    for( Vertex v : vertices ) {
      final double r = v.getGeometry().x3();
      maxR = r > maxR && r != Double.POSITIVE_INFINITY ? r : maxR;
    }
    double scale = 1.0 + 1.0E-3;
    return (maxR > 0 ? maxR : 0) * scale;
  }
  
  private final EquidistanceAnalyzer mEA = new EquidistanceAnalyzer();
  private final double mOffset;
  
  public FeasibleRegionFilterFactory(double offset) {
    mOffset = offset;
  }

  public SpatialFilter createFilter(AngularMinimizer m) {
    
    final Vertex v0 = m.getFacetVertex(0);
    final Vertex v1 = m.getFacetVertex(1);
    final Vertex v2 = m.getFacetVertex(2);
    
    // Any facet that uses vertex ID 0 gets no filter, signalled by returning null.
    final int infty = 0;
    
    if(v0.getID() == infty || v1.getID() == infty || v2.getID() == infty) {
      return null;
    }
    
    final Double4 point0 = v0.getGeometry();
    final Double4 point1 = v1.getGeometry();
    final Double4 point2 = v2.getGeometry();
    
    final boolean isElliptic = ! m.hasInfinityVectors();
    
    if(isElliptic) {
      return createFilter_Elliptic(point0, point1, point2);
    } else {
      SpatialFilter frontF = createFilter_Front(point0, point1, point2);
      // A null front filter is accepted here because CompositeFilter replaces it with one that
      // reports NONE.
      Cell c = m.getResult();
      Double4 cg = c != null ? c.getGeometry() : null;
      Double3 infNear = m.getInfinityVector(0);
      
      SpatialFilter rearF = createFilter_Rear(point0, cg, infNear);
      return new CompositeFilter(frontF, rearF);
    }
  }
  
  /**
   * Only a composite filter is rebuilt: it keeps its front filter and recomputes the rear filter
   * from the minimizer's current result cell and infinity vector 0. Any other filter, including
   * null, is returned unchanged.
   */
  public SpatialFilter improveFilter(SpatialFilter f,AngularMinimizer m) {
    
    if(f instanceof CompositeFilter) {
      Cell c = m.getResult();
      Vertex v0 = m.getFacetVertex(0);
      Double4 cg = c != null ? c.getGeometry() : null;
      Double3 infNear = m.getInfinityVector(0);
      
      SpatialFilter rearF = createFilter_Rear(v0.getGeometry(), cg, infNear);
      return new CompositeFilter(((CompositeFilter)f).getFilter(0), rearF);
      
    } else {
      return f;
    }
  }
  
  /**
   * Treats the two extrema as spheres (center, radius) and builds one sphere whose radius is half
   * of the center distance plus both radii; centers 4 apart with radii 1 and 1 give radius 3, and
   * a negative result is clamped to 0.
   */
  private SpatialFilter createFilter_Elliptic(Double4 point0, Double4 point1, Double4 point2) {
    
    final Double4 [] extrema = mEA.findExtrema(point0, point1, point2).toArray();
    
    if(extrema.length != 2) {
      // Only zero extrema are expected when there are not exactly two, and that case yields no
      // filter.
      assert(extrema.length == 0);
      return null;
    }
    
    final Double4 e0 = extrema[0];
    final Double4 e1 = extrema[1];
    
    final Double3 c0 = new Double3(e0.x0(), e0.x1(), e0.x2()); 
    final Double3 c1 = new Double3(e1.x0(), e1.x1(), e1.x2());

    final double r0 = e0.x3();
    final double r1 = e1.x3();
    
    final MutableDouble3 tmp = Vectors.sub(c0, c1);
    final double norm = Vectors.norm(tmp);
    
    Vectors.madd(tmp, (r0-r1)/norm, c0, tmp);
    Vectors.add(tmp, c1, tmp);
    Vectors.mul(tmp, 0.5d, tmp);
    
    final double r = (norm + r0 + r1) * 0.5;
    return new SphereFilter(new Double4(tmp.x0(), tmp.x1(), tmp.x2(), r >= 0 ? r : 0), mOffset);
  }
  

  private SpatialFilter createFilter_Front(Double4 point0, Double4 point1, Double4 point2) {
    
    final Double4 s = computeSphereFromSupportPoints(point0, point1, point2);
    
    if(s == null) {
      return null;
    }
    
    // SphereFilter requires a non-negative radius, so a negative weight keeps the center and uses
    // radius 0.
    if(w(s) < 0.0) {
      return new SphereFilter(
          new Double4(x(s), y(s), z(s), 0.0), 
          mOffset);
    }

    return new SphereFilter(s, mOffset);
  }
  
  /**
   * If the cell is missing or its radius is NaN or infinite, a halfspace is used: its normal n is
   * the negated near infinity vector and its bound is n·point plus the point's weight, so a query
   * center with n·p beyond that bound plus the offset is rejected. Otherwise the cell sphere is
   * used, with its radius clamped at 0.
   */
  private SpatialFilter createFilter_Rear(Double4 point, 
      Double4 cg, 
      Double3 infVectorNear) {
    
    if(cg == null || Double.isNaN(w(cg)) || Double.isInfinite(w(cg))) {      
      
      final Double3 n = Vectors.mul(infVectorNear, -1);
      final double nc = x(n) * x(point) + y(n) * y(point) + z(n) * z(point);
      final double d = nc + w(point);
      return new HalfspaceFilter(n, d, mOffset);
      
    } else {
      return new SphereFilter(new Double4(x(cg), y(cg), z(cg), Math.max(0.0,w(cg))), mOffset);
    }
  }
  
  private Double4 computeSphereFromSupportPoints(Double4 s1,
      Double4 s2,
      Double4 s3) {

    /*
     * Move the support point with the smallest weight to s3.
     */

    Double4 minW12 = w(s1) < w(s2) ? s1 : s2;

    // Putting the smallest weight last keeps r1 and r2 non-negative once r3 is subtracted below;
    // when s3 already has the smallest weight, nothing moves.
    if(w(minW12) < w(s3)) {
      if(s1 == minW12) {
        s1 = s3;
      } else {
        s2 = s3;
      }
      s3 = minW12;
    }

    /* Solve sphere equation for circle center. */
    double r1 = w(s1);
    double r2 = w(s2);
    double r3 = w(s3);
    final Double3 c1 = new Double3(x(s1)-x(s3), y(s1)-y(s3), z(s1)-z(s3));
    final Double3 c2 = new Double3(x(s2)-x(s3), y(s2)-y(s3), z(s2)-z(s3));

    r1 -= r3;
    r2 -= r3;
    
    /*
     * Find a vector minimizing the sum of squared distances.
     */
    
    final double [] m = new double[] {
        x(c1), y(c1), z(c1),
        x(c2), y(c2), z(c2)
    };
    
    final double [] b = new double[] {
        -r1, -r2
    };
    
    final double [] x = new double[6];
    
    final double d = LinearSolver.DEFAULT_2x3.solve(m, b, x);
    
    final Double3 p = new Double3(x[0], x[1], x[2]);
    final Double3 q = new Double3(x[3], x[4], x[5]);

    /*
     * Check whether the weighted center lies within the support plane.
     */
    
    final Double3 cross = Vectors.cross(p, q);
    // |p×q|/|q| is the distance from s3 (the origin here) to the line through p along q, so the
    // test holds when that line comes within |d| of s3.
    final boolean isSupportPlane = (d*d) * Vectors.dot(q, q) >= Vectors.dot(cross, cross);
    
    if(!isSupportPlane) {
      return null;
    }

    final double c1c1 = Vectors.dot(c1, c1);
    final double c2c2 = Vectors.dot(c2, c2);
    final double c1c2 = Vectors.dot(c1, c2);

    final double r1r1 = r1*r1;
    final double r2r2 = r2*r2;
    final double r1r2 = r1*r2;
    
    final double m00 = c1c1 - r1r1;
    final double m01 = c1c2 - r1r2;
    final double m11 = c2c2 - r2r2;
    
    // The system M·(x1, x2) = (m00/2, m11/2) is solved by Cramer's rule, which is where the two
    // numerators come from.
    final double detM    = m00 * m11 - m01 * m01;
    final double detM_x1 = 0.5 * m11 * (m00 - m01);
    final double detM_x2 = 0.5 * m00 * (m11 - m01);
    
    // A determinant within 1e-10 of zero, NaN or infinite gives no usable center.
    if(isCloseToZero(detM) || Double.isNaN(detM) || Double.isInfinite(detM)) {
      return null;
    }
    
    final double x1 = detM_x1 / detM;
    final double x2 = detM_x2 / detM;

    /*
     * Deduce weighted center $C$ and radius $\overline{r}$.
     */

    final MutableDouble3 c = new MutableDouble3();
    Vectors.mul(c1, x1, c);
    Vectors.madd(c2, x2, c, c);
    
    final double cc = Vectors.dot(c, c);
    final double finalSqrR = cc + r3*(r3 + 2.0*(x1*r1 + x2*r2));
    
    // A negative squared radius has no real root, so no sphere exists.
    if(finalSqrR < 0) {
      return null;
    }
    
    final double finalR = Math.sqrt(finalSqrR);
    
    // The center c was solved relative to s3, so s3 is added back.
    return new Double4(s3.x0() + c.x0(), 
        s3.x1() + c.x1(), 
        s3.x2() + c.x2(), 
        finalR);
  }

  /**
   * x, y, z and w read components 0 to 3, and w holds the weight or radius.
   */
  private static double x(Double4 p) {
    return p.x0();
  }

  private static double y(Double4 p) {
    return p.x1();
  }

  private static double z(Double4 p) {
    return p.x2();
  }

  private static double w(Double4 p) {
    return p.x3();
  }
  
  private static double x(Double3 p) {
    return p.x0();
  }

  private static double y(Double3 p) {
    return p.x1();
  }

  private static double z(Double3 p) {
    return p.x2();
  }

  /**
   * Values strictly between -1e-10 and 1e-10 count as zero; NaN gives false, which is why the
   * caller tests NaN separately.
   */
  private static boolean isCloseToZero(double value) {
    final double threshold = 1.0E-10;
    return ( value  > -threshold) & (value  < threshold);
  }
  
}
