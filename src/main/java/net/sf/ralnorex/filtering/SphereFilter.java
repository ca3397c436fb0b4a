package net.sf.ralnorex.filtering;

import net.sf.ralnorex.tuples.Double4;

class SphereFilter implements SpatialFilter {

  final double mX;
  final double mY;
  final double mZ;
  final double mR;
  final double mSquaredRejectionDist;
  final double mOffset;

  /**
   * The x3 component of the sphere is the filter radius. Queries farther than radius plus offset
   * are rejected, and queries farther than radius plus query radius only touch the offset band.
   */
  SphereFilter(Double4 sphere, double offset) {

    final double r = sphere.x3();
    mX = sphere.x0();
    mY = sphere.x1();
    final double rejectionDist = r + offset;
    mZ = sphere.x2();
    mR = r;
    // Squared once so that each test compares squared distances without a square root. For
    // example, r=1 and offset 0.5 give 2.25.
    mSquaredRejectionDist = rejectionDist*rejectionDist;
    mOffset  = offset;

    assert(r >= 0.0 && offset >= 0.0);
    assert(! Double.isNaN(mX) && ! Double.isNaN(mY) && ! Double.isNaN(mZ));
    assert(! Double.isInfinite(mX) && ! Double.isInfinite(mY) && ! Double.isInfinite(mZ));
    assert(! Double.isNaN(mSquaredRejectionDist));
  }

  @Override
  public Intersection testIntersection(Double4 sphere) {

    // Because the query radius is at most the offset, the FILTER threshold never exceeds the NONE
    // threshold.
    assert(sphere.x3() >= 0 && sphere.x3() <= mOffset);

    // Compute squared (!) distance between the two sphere centers.
    final double dx = mX - sphere.x0();
    final double dy = mY - sphere.x1();
    final double dz = mZ - sphere.x2();
    final double sqrCentersDist = dx * dx + dy * dy + dz * dz;

    // For example, with mR=1, offset 0.5 and query radius 0.2, a center distance of 1.6 gives
    // NONE, 1.3 gives OFFSET, and 1.1 gives FILTER.
    if(sqrCentersDist > mSquaredRejectionDist) {
      return Intersection.NONE; // Trivial case:  rejection based on offset
    }

    // Sum of the filter radius and the query sphere radius.
    final double filterRejectionDist = mR + sphere.x3();

    // It is guaranteed that the value is not negative, square it
    final double sqrFilterRejectionDist =
        filterRejectionDist * filterRejectionDist;

    assert(!Double.isNaN(sqrFilterRejectionDist));
    assert(!Double.isNaN(sqrCentersDist));

    if(sqrCentersDist > sqrFilterRejectionDist) {
      return Intersection.OFFSET;
    } else {
      return Intersection.FILTER;
    }
  }

  @Override
  public double getOffset() {
    return mOffset;
  }

}
