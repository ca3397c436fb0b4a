/*
 * Offers two interchangeable versions of the same array and stream operations. PARALLEL hands work
 * to parallel streams and the Arrays.parallel* methods, while SEQUENTIAL uses plain index loops
 * and leaves streams unchanged. sortedDistinct is written once on the abstract operations, so it
 * runs under whichever strategy it is called on. Under PARALLEL, setAll generators and forEach
 * bodies may run on several threads in any order.
 */
package net.sf.ralnorex.util;

import java.util.Arrays;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public enum ParallelismStrategy {
  
  PARALLEL {
    @Override
    public IntStream stream(IntStream stream) {
      return stream.parallel();
    }
    
    @Override
    public <T> Stream<T> stream(Stream<T> stream) {
      return stream.parallel();
    }
    
    @Override
    public void prefixSum(int[] a) {
      Arrays.parallelPrefix(a, Integer::sum);
    }

    @Override
    public void setAll(int[] a, IntUnaryOperator generator) {
      Arrays.parallelSetAll(a, generator);
    }

    @Override
    public void setAll(long[] a, IntToLongFunction generator) {
      Arrays.parallelSetAll(a, generator);
    }

    @Override
    public void setAll(double[] a, IntToDoubleFunction generator) {
      Arrays.parallelSetAll(a, generator);
    }

    @Override
    public <T> void setAll(T[] a, IntFunction<T> generator) {
      Arrays.parallelSetAll(a, generator);
    }

    @Override
    public void sort(long[] a) {
      Arrays.parallelSort(a);
    }
  },
  
  SEQUENTIAL {
    @Override
    public IntStream stream(IntStream stream) {
      return stream;
    }

    @Override
    public <T> Stream<T> stream(Stream<T> stream) {
      return stream;
    }

    @Override
    public void prefixSum(int[] a) {
      // Computes an inclusive prefix sum in place, for example {1,0,1} becomes {1,1,2}. This
      // matches parallelPrefix with Integer::sum, and sums beyond int range wrap around.
      for (int i = 1; i < a.length; ++i) a[i] += a[i - 1];
    }

    @Override
    public void setAll(int[] a, IntUnaryOperator generator) {
      for (int i = 0; i < a.length; ++i) a[i] = generator.applyAsInt(i);
    }

    @Override
    public void setAll(long[] a, IntToLongFunction generator) {
      for (int i = 0; i < a.length; ++i) a[i] = generator.applyAsLong(i);
    }

    @Override
    public void setAll(double[] a, IntToDoubleFunction generator) {
      for (int i = 0; i < a.length; ++i) a[i] = generator.applyAsDouble(i);
    }

    @Override
    public <T> void setAll(T[] a, IntFunction<T> generator) {
      for (int i = 0; i < a.length; ++i) a[i] = generator.apply(i);
    }

    @Override
    public void sort(long[] a) {
      Arrays.sort(a);
    }
  };
  
  public abstract IntStream stream(IntStream stream);
  
  public abstract <T> Stream<T> stream(Stream<T> stream);
  
  public abstract void prefixSum(int[] a);
  
  public abstract void setAll(int[] a,  IntUnaryOperator generator);
  
  public abstract void setAll(long[] a, IntToLongFunction generator);
  
  public abstract void setAll(double[] a, IntToDoubleFunction generator);
  
  public abstract <T> void setAll(T[] a, IntFunction<T> generator);
  
  public abstract void sort(long[] a);
  
  /**
   * Sorts a in place, so the caller's array changes. The method returns a itself when a is null,
   * has at most one element or has no duplicates; otherwise it returns a new, shorter array.
   */
  public long[] sortedDistinct(long[] a) {
    if (a == null || a.length <= 1) return a;
    sort(a);
    final int[] prefix = new int[a.length];
    // Marks the first element of each run of equal values, for example sorted {1,3,5,5} gives
    // {1,1,1,0}, which sums to {1,2,3,3}.
    setAll(prefix, i -> i == 0 || a[i - 1] != a[i] ? 1 : 0);
    prefixSum(prefix);
    final int nDistinct = prefix[prefix.length - 1];
    if (nDistinct == a.length) return a;
    final long[] dst = new long[nDistinct];
    // Each element goes to the slot given by its run number minus one. Duplicates write the same
    // value to the same slot, so the order of parallel writes does not change the result.
    stream(IntStream.range(0, prefix.length)).forEach(i -> dst[prefix[i] - 1] = a[i]);
    return dst;
  }

}
