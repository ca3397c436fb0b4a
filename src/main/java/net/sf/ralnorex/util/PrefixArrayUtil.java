/*
 * Reads interval bounds from inclusive prefix sums: entry i is the exclusive end of interval i,
 * and its start is the previous entry, or 0 for the first. For prefix {2,5,5}, interval 1 has base
 * 2 and count 3, and interval 2 has count 0. wrap turns such an array or buffer into an
 * IndexIntervals view.
 */
package net.sf.ralnorex.util;

import java.nio.IntBuffer;

public class PrefixArrayUtil {
  
  public static int base(int[] prefix, int i) {
    return i == 0 ? 0 : prefix[i - 1];
  }
  
  /**
   * IntBuffer.get(int) is an absolute read, so the buffer's position does not matter.
   */
  public static int base(IntBuffer prefix, int i) {
    return i == 0 ? 0 : prefix.get(i - 1);
  }
  
  public static int count(int[] prefix, int i) {
    return prefix[i] - (i == 0 ? 0 : prefix[i - 1]);
  }
  
  public static int count(IntBuffer prefix, int i) {
    return prefix.get(i) - (i == 0 ? 0 : prefix.get(i - 1));
  }
  
  public static IndexIntervals wrap(int[] prefix) {
    return new IndexIntervals(IntBuffer.wrap(prefix));
  }

  public static IndexIntervals wrap(IntBuffer prefix) {
    return new IndexIntervals(prefix);
  }

}
