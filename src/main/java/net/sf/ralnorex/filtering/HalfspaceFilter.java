package net.sf.ralnorex.filtering;

import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;

/*package-private*/ class HalfspaceFilter implements SpatialFilter {
    
  private final double mNX;
  private final double mNY;
  private final double mNZ;
  private final double mD;
  private final double mOffset;
  
  /**
   * The plane is n·p = d, and points with n·p > d lie behind it. Radii are added to d directly, so
   * they act as distances only for a unit-length n.
   */
  HalfspaceFilter(Double3 n, double d, double offset) {
    
    mNX = n.x0();
    mNY = n.x1();
    mNZ = n.x2();
    
    mD = d;
    mOffset = offset;
    
    assert(offset >= 0.0);
    assert(! Double.isNaN(mNX) && ! Double.isNaN(mNY) && ! Double.isNaN(mNZ));
    assert(! Double.isInfinite(mNX) && ! Double.isInfinite(mNY) && ! Double.isInfinite(mNZ));
  }

  @Override
  public Intersection testIntersection(Double4 sphere) {
    
    // The query radius must lie in [0, offset], so d + r never exceeds d + offset.
    assert(sphere.x3() >= 0.0 && sphere.x3() <= mOffset);

    // Test, whether the point with offset is to "the back".
    final double dot = mNX * sphere.x0() + mNY * sphere.x1() + mNZ * sphere.x2();
    
    // For example, with d=1 and offset 0.5, dot 1.6 gives NONE, dot 1.3 with r 0.2 gives OFFSET,
    // and dot 1.1 gives FILTER.
    if(dot > mD + mOffset) {
      return Intersection.NONE;
    } 
   
    // Test, whether the original point is to "the back" - meaning the whole sphere is.
    final double r = sphere.x3();
    if(dot > mD + r) {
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
