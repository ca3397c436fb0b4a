/*
 * Passes the coordinates of p[0] through p[3], in order, to Vectors.orientation, so the array must
 * hold at least four non-null points.
 */
package net.sf.ralnorex.util;

import net.sf.ralnorex.tuples.Double3;

class DefaultPointsOrientation implements Function<Double3[], Number> {

  @Override
  public Number evaluate(final Double3[] p) {
    return Vectors.orientation(p[0].x0(), p[0].x1(), p[0].x2(), p[1].x0(), p[1].x1(), p[1].x2(), p[2].x0(), p[2].x1(), p[2].x2(), p[3].x0(), p[3].x1(), p[3].x2());
  }
}
