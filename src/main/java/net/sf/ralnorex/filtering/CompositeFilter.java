/*
 * Combines two spatial filters into one and puts a filter that always reports NONE with zero
 * offset in place of a null argument. A query sphere's result is the stronger of both results, and
 * the offset is the larger of both offsets.
 */
package net.sf.ralnorex.filtering;

import net.sf.ralnorex.tuples.Double4;

/*package-private*/ class CompositeFilter implements SpatialFilter {

  private static final SpatialFilter NULL_FILTER = new SpatialFilter() {
    
    @Override
    public double getOffset() {
      return 0;
    }
    
    @Override
    public Intersection testIntersection(Double4 sphere) {
      return Intersection.NONE;
    }
  };
  
  private final SpatialFilter mFilter0;
  private final SpatialFilter mFilter1;
  private final double mMaxOffset;
  
  CompositeFilter(SpatialFilter f0, SpatialFilter f1) {
    mFilter0 = f0 != null ? f0 : NULL_FILTER;
    mFilter1 = f1 != null ? f1 : NULL_FILTER;
    // Both filters are final, so the larger offset is computed once here and reused by getOffset.
    mMaxOffset = Math.max(mFilter0.getOffset(), mFilter1.getOffset());
  }
  
  public SpatialFilter getFilter(int i) {
    switch(i) {
      case 0:
        return mFilter0;
      case 1:
        return mFilter1;
      default:
        throw new IllegalArgumentException("Invalid index, only 0 and 1 is allowed.");
    }
  }
  
  @Override
  public Intersection testIntersection(Double4 sphere) {
    final Intersection result0 = mFilter0.testIntersection(sphere);
    final Intersection result1 = mFilter1.testIntersection(sphere);
    // Both filters are always evaluated, even when the first already reports FILTER.
    return Intersection.combine(result0, result1);
  }
  
  @Override
  public double getOffset() {
    return mMaxOffset;
  }
  
}
