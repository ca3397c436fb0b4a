/*
 * A filter sorts a query sphere into NONE, OFFSET or FILTER and reports the offset margin it uses.
 */
package net.sf.ralnorex.filtering;

import net.sf.ralnorex.tuples.Double4;

public interface SpatialFilter {
    
  public enum Intersection {
    NONE, OFFSET, FILTER;

    private static final Intersection [] ALL_VALUES = Intersection.values();
    
    /**
     * Returns the constant with the higher ordinal, so FILTER wins over OFFSET and OFFSET wins
     * over NONE.
     */
    public static Intersection combine(Intersection a, Intersection b) {
      final int ao = a.ordinal();
      final int bo = b.ordinal();
      final int max = ao > bo ? ao : bo;
      return ALL_VALUES[max];
    }
  }
  
  Intersection testIntersection(Double4 sphere);
  double getOffset();
  
}
