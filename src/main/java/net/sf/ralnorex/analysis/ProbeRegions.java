/*
 * Stores the elements of a set of probe regions as flat int arrays, one per element type, each
 * paired with a prefix array describing where each region's run begins. The elements of one type
 * in region i are found by asking PrefixArrayUtil for a base offset and count in the prefix array.
 * That range of the value array is then wrapped as a read-only buffer, so no values are copied.
 * The number of regions is taken from the length of the cell prefix array.
 */
package net.sf.ralnorex.analysis;

import java.nio.IntBuffer;
import java.util.EnumMap;
import java.util.Map;

import net.sf.ralnorex.util.IndexIntervals;
import net.sf.ralnorex.util.PrefixArrayUtil;

public class ProbeRegions {
	
	/**
	 * Selects which value and prefix array pair a lookup uses; the three triangle kinds share the
	 * two-level tris and tris_pref tables.
	 */
	public static enum ElementType { 
		TRIANGLE,
		TRIANGLE_DEG,
		TRIANGLE_SPEC,
		SINGULAR_VERTEX,
		SINGULAR_EDGE,
		CELL }
	
	private final int count;
	private final int[] cells;
	private final int[] cells_pref;
	private final int[] sv;
	private final int[] sv_pref;
	private final int[] se;
	private final int[] se_pref;	
	/**
	 * Slot 0 is TRIANGLE, 1 is TRIANGLE_DEG and 2 is TRIANGLE_SPEC, in both this array and
	 * tris_pref.
	 */
	private final int[][] tris;
	private final int[][] tris_pref;

	private static final int[] E = {};
	
	/**
	 * Every array is the shared zero-length E, so count is 0 and no region index is in range.
	 */
	static final ProbeRegions EMPTY = new ProbeRegions( E, E, new int[][] { E, E, E }, new int[][] { E, E, E }, E, E, E, E );
		
	protected ProbeRegions(int[] cells, int[] cellsPrefix, int[][] tris, int[][] trisPref, int[] sv, int[] sv_pref, int[] se, int[] se_pref) {
		// count comes only from the cell prefix array; the other prefix arrays are not checked
		// against it.
		this.count = cellsPrefix.length;
		this.cells = cells;
		this.cells_pref = cellsPrefix;
		this.tris = tris;
		this.tris_pref = trisPref;
		this.sv = sv;
		this.sv_pref = sv_pref;
		this.se = se;
		this.se_pref = se_pref;
	}
	
	public int count() { return count; }
	
	/**
	 * All values of one type across every region, as a read-only view over the stored array.
	 */
	public IntBuffer getAllElements( ElementType et ) {
		return IntBuffer.wrap( getIntArray(et) ).asReadOnlyBuffer();
	}
	
	/**
	 * The region grouping of one type, built from its prefix array through PrefixArrayUtil.
	 */
	public IndexIntervals getGroups( ElementType et ) {
		return PrefixArrayUtil.wrap( IntBuffer.wrap(getPrefixArray(et)).asReadOnlyBuffer() );
	}
	
	private int[] getIntArray( ElementType et ) {
		switch (et) {
		case TRIANGLE: return tris[0];
		case TRIANGLE_DEG: return tris[1];
		case TRIANGLE_SPEC: return tris[2];
		case SINGULAR_VERTEX: return sv;
		case SINGULAR_EDGE: return se;
		case CELL: return cells;
		default: throw new IllegalArgumentException("Unknown array for type "+et);
		}
	}
	
	private int[] getPrefixArray( ElementType et ) {
		switch (et) {
		case TRIANGLE: return tris_pref[0];
		case TRIANGLE_DEG: return tris_pref[1];
		case TRIANGLE_SPEC: return tris_pref[2];
		case SINGULAR_VERTEX: return sv_pref;
		case SINGULAR_EDGE: return se_pref;
		case CELL: return cells_pref;
		default: throw new IllegalArgumentException("Unknown array for type "+et);
		}
	}
			
	public IntBuffer getTriangles( int regionIndex ) {
		return wrap(regionIndex, ElementType.TRIANGLE);
	}
	
	public IntBuffer getTrianglesDeg( int regionIndex ) {
		return wrap(regionIndex, ElementType.TRIANGLE_DEG);
	}
	
	public IntBuffer getTrianglesSpec( int regionIndex ) {
		return wrap(regionIndex, ElementType.TRIANGLE_SPEC);
	}
	
	public IntBuffer getSingularVertices( int regionIndex ) {
		return wrap(regionIndex, ElementType.SINGULAR_VERTEX);
	}
	
	public IntBuffer getSingularEdges( int regionIndex ) {
		return wrap(regionIndex, ElementType.SINGULAR_EDGE);
	}
	
	public IntBuffer getCells( int regionIndex ) {
		return wrap( regionIndex, ElementType.CELL );
	}
	
	private IntBuffer wrap(int region, ElementType et) { return wrap( region, getIntArray(et), getPrefixArray(et) ); }
	
	/**
	 * slice() makes position 0 of the result line up with base, so callers index from 0 to n-1.
	 * For example, base 5 and n 3 give a buffer over values[5..7] at positions 0..2. The read-only
	 * view keeps callers from writing into the shared array.
	 */
	private static IntBuffer wrap( int region, int[] values, int[] prefix ) {
		final int base = PrefixArrayUtil.base( prefix, region );
		final int n = PrefixArrayUtil.count( prefix, region );
		return IntBuffer.wrap( values, base, n )
			.slice()
			.asReadOnlyBuffer();
	}
	
	public Map<ElementType, IntBuffer> getElements( int regionIndex ) {
		// A new map per call holding one view for each of the six types; EnumMap iterates in enum
		// order, not in the order of the puts.
		EnumMap<ElementType, IntBuffer> map = new EnumMap<>( ElementType.class );
		map.put( ElementType.CELL, getCells(regionIndex) );
		map.put( ElementType.SINGULAR_EDGE, getSingularEdges(regionIndex) );
		map.put( ElementType.SINGULAR_VERTEX, getSingularVertices(regionIndex) );
		map.put( ElementType.TRIANGLE, getTriangles(regionIndex) );
		map.put( ElementType.TRIANGLE_DEG, getTrianglesDeg(regionIndex) );
		map.put( ElementType.TRIANGLE_SPEC, getTrianglesSpec(regionIndex) );
		return map;
	}
	
}
