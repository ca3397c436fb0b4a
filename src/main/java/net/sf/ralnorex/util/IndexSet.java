/*
 * Keeps a set of non-negative ints in insertion order. A BitSet answers membership in constant
 * time, and the array keeps the distinct values in the order they were added, so get(i) is the
 * i-th new value. Both structures must stay in step: clear() uses the array to find which bits to
 * reset. A negative element makes BitSet throw IndexOutOfBoundsException.
 */
package net.sf.ralnorex.util;

import java.util.Arrays;
import java.util.BitSet;
import java.util.stream.IntStream;

class IndexSet {
  
  private int size = 0;

  private final BitSet present;
  private int[] elements;
  
  public IndexSet(int initialCapacity) {
    present = new BitSet(initialCapacity);
    elements = new int[initialCapacity];
  }
  
  public IndexSet() {
    present = new BitSet();
    elements = new int[16];
  }
  
  public int size() {
    return size;
  }
  
  public boolean put(int element) {
    if (present.get(element)) return false;
    present.set(element);
    if (size >= elements.length) {
      // Capacity grows by half the size, and by at least one, capped near Integer.MAX_VALUE.
      // Starting from capacity 0 it grows to 1, 2, 3, 4, 6, 9.
      long req = Math.min((long) size + (size >= 2 ? size >> 1 : 1), (long) (Integer.MAX_VALUE - 2));
      elements = Arrays.copyOf(elements, (int) req);
    }
    elements[size] = element;
    ++size;
    return true;
  }
  
  public int get(int index) {
    if (index >= 0 && index < size()) return elements[index];
    throw new ArrayIndexOutOfBoundsException(index);
  }
  
  /**
   * Clearing costs time in proportion to the size, not to the BitSet's width, and it leaves the
   * array's capacity unchanged.
   */
  public void clear() {
    for (int i = 0; i < size(); ++i) {
      present.clear(elements[i]);
      elements[i] = 0;
    }
    size = 0;
  }
  
  public IntStream stream() {
    return Arrays.stream(elements, 0, size());
  }
  
  public int[] toArray() {
    return Arrays.copyOf(elements, size());
  }

}
