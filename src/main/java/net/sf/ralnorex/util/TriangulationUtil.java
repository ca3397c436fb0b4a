/*
 * Packs and unpacks small integer keys for triangulation work. A cell and a slot from 0 to 3 share
 * one int, with the slot in the low two bits. Two ints share one long, with a sorted variant that
 * gives the same key in either order. The file also picks a triangle's third vertex and builds a
 * direction from a homogeneous point.
 */
package net.sf.ralnorex.util;

import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;

public class TriangulationUtil {
  
  /**
   * This bound keeps cell << 2 below Integer.MAX_VALUE, so a packed value is never negative.
   */
  public static final int MAX_CELLS = Integer.MAX_VALUE / 6;
  
  private TriangulationUtil() {}
  
  public static int cs(int cell, int slot) {
    if (cell < 0 || cell >= MAX_CELLS || slot < 0 || 3 < slot) {
      throw new IllegalArgumentException("Invalid cell (" + cell + ") or slot (" + slot + ")");
    }
    // Cell 5 with slot 2 packs to 22; slot(22) is 2 and cell(22) is 5.
    return cell << 2 | slot;
  }
  
  public static int slot(int cs) {
    return cs & 0x03;
  }
  
  public static int cell(int cs) {
    return cs >> 2;
  }
  
  /**
   * (3,8) and (8,3) both give the key for (3,8).
   */
  public static long makeSortedPair(int a, int b) {
    return makePair(a < b ? a : b, a < b ? b : a);
  }
  
  /**
   * b is sign-extended to long before the OR, so the pair round-trips through getFirst and
   * getSecond only when b is non-negative. makePair(1,2) is 0x0000000100000002.
   */
  public static long makePair(int a, int b) {
    return ((long) a) << 32 | b;
  }
  
  public static int getFirst(long ab) {
    return (int) (ab >> 32);
  }
  
  public static int getSecond(long ab) {
    return (int) (ab & 0xFFFFFFFFL);
  }
  
  /**
   * Returns the first of v0, v1, v2 that equals neither first nor second, or -1 if none does. For
   * vertices (4,7,9) with first 9 and second 4, it returns 7.
   */
  public static int getThird(int v0, int v1, int v2, int first, int second) {
    return first != v0 && second != v0 ? v0 
        : first != v1 && second != v1 ? v1
        : first != v2 && second != v2 ? v2
        : -1;
  }
  
  public static Double3 direction(Double4 p, Double3 o) {
    final Double3 xyz = new Double3(p.x0(), p.x1(), p.x2());
    // An infinite fourth coordinate makes p a direction already, so its first three coordinates
    // are returned without being normalized. Otherwise the result is the normalized
    // Vectors.sub(xyz, o).
    if (Double.isInfinite(p.x3())) return xyz;
    final MutableDouble3 m = new MutableDouble3(Vectors.sub(xyz, o));
    Vectors.normalize(m);
    return new Double3(m);
  }

}
