/*
 * Gives a read-only view of a prefix-sum buffer in which interval i starts at base(i) and holds
 * count(i) indices, both computed by PrefixArrayUtil. size() is the buffer limit, which is the
 * number of intervals.
 */
package net.sf.ralnorex.util;

import java.nio.IntBuffer;

public class IndexIntervals {

  private static final IntBuffer EMPTY = IntBuffer.allocate(0).asReadOnlyBuffer();

  private final IntBuffer prefixSum;

  protected IndexIntervals() {
    this.prefixSum = EMPTY;
  }

  /**
   * The buffer is stored as given, so later writes to it show through this view.
   */
  IndexIntervals(IntBuffer prefixSum) {
    this.prefixSum = prefixSum;
  }

  public int base(int i) {
    return PrefixArrayUtil.base(prefixSum, i);
  }

  public int count(int i) {
    return PrefixArrayUtil.count(prefixSum, i);
  }

  public int size() {
    return prefixSum.limit();
  }

}
