package net.sf.ralnorex.util;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.stream.IntStream;

/**
 * The Class UnionFind.
 */
public class UnionFind {
	
	/** The parent. */
	private final AtomicIntegerArray p;
	
	/** The rank. */
	private final int[] rank;
	
	/**
	 * Instantiates a new union find.
	 *
	 * @param capacity the capacity
	 */
	public UnionFind(final int capacity) {		
		// The array starts zeroed, so every slot must be set to its own index before use; until
		// then every element would point at element 0.
		p = new AtomicIntegerArray(capacity);
		IntStream.range(0, capacity).parallel().forEach(i -> p.set(i, i));
		rank = new int[capacity];
	}
	
	/**
	 * Capacity.
	 *
	 * @return the int
	 */
	public int capacity() {
		return p.length();
	}
	
	/**
	 * Union.
	 *
	 * @param elementX the x
	 * @param elementY the y
	 */
	public void union(final int elementX, final int elementY) {
		
		int x = find(elementX);
		int y = find(elementY);
		
		if(x != y) {
			int rx = rank[x];
			int ry = rank[y];
			
			// Union by rank: the lower-ranked root goes under the higher one, and rank grows only
			// on a tie.
			if(rx < ry)
				p.set(x, y);
			else if(rx > ry)			
				p.set(y, x);
			else {
				p.set(y, x);
				rank[x] = rx + 1;
			}
		}
	}
	
	/**
	 * Find.
	 *
	 * @param x the x
	 * @return the int
	 */
	public int find(int x) {
		// Indices outside [0, capacity) throw instead of reaching the array.
		if(x >= 0 && x < capacity())
			return find_pathHalving(x);
		throw new IllegalArgumentException("Element index out of bounds: " + x);
	}
	
	/**
	 * Find->Path Halving.
	 *
	 * @param x the x
	 * @return the int
	 */
	private int find_pathHalving(int x) {
		int t;
				
		while((t = p.get(x)) != x)
		{
			int xx = x;
			// Points x at its grandparent and moves x there; if another thread changed p[x]
			// meanwhile, the swap is skipped but the walk still advances.
			p.compareAndSet(xx, t, x = p.get(t)); //set, x = p.get(p.get(x)) 		
		}		
		return t;
	}	
}
