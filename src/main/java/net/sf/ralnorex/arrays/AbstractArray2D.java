/*
 * Base of a two-dimensional array abstraction with a fixed row count (length) and a fixed number
 * of values per row (components). Every setter here throws UnsupportedOperationException, so an
 * array stays read-only unless a subclass overrides them. checkRange and flatIndex give subclasses
 * row-major addressing into a single flat store.
 */
package net.sf.ralnorex.arrays;

public abstract class AbstractArray2D implements Array2D {
	
	final int length, components;
	

	protected AbstractArray2D( int length, int components ) {
		this.length = length;
		this.components = components;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public int components() {
		return components;
	}

	@Override
	public void setByte( int index, int component, byte value ) {
		throwReadOnly();
	}

	@Override
	public void setShort( int index, int component, short value ) {
		throwReadOnly();
	}

	@Override
	public void setInt( int index, int component, int value ) {
		throwReadOnly();
	}

	@Override
	public void setLong( int index, int component, long value ) {
		throwReadOnly();
	}

	@Override
	public void setFloat( int index, int component, float value ) {
		throwReadOnly();
	}

	@Override
	public void setDouble( int index, int component, double value ) {
		throwReadOnly();
	}

	@Override
	public void setNumber( int index, int component, Number value ) {
		throwReadOnly();
	}

	@Override 
	public void setObject( int index, int component, Object value ) {
		throwReadOnly();
	}
	
	@Override
	public Array2D asReadOnlyArray2D() {
		// Wraps this array in a ViewArray2D.
		return new ViewArray2D(this);
	}

	protected void checkRange( int index, int component ) {
		if (index<0 || index>=length() || component<0 || component>=components()) {
			throw new ArrayIndexOutOfBoundsException( "index: "+index+", component: "+component );
		}
	}

	protected int flatIndex( int index, int component ) {
		// The range check runs first so that an out-of-range component cannot land silently in a
		// neighbouring row.
		checkRange( index, component );
		// Row-major layout: with 3 components, index 2 and component 1 map to 2*3+1 = 7.
		return index*components()+component;
	}

	protected static int flatArraySize( int length, int components )
		throws IllegalArgumentException 
	{
		// Multiplying in long keeps the product from wrapping. For example, 50000 by 50000 is
		// 2500000000, which exceeds Integer.MAX_VALUE and is rejected instead of turning negative;
		// a negative product is rejected too.
		long size =  ((long) length) * components;
		if( size<0 || size>Integer.MAX_VALUE ) {
			throw new IllegalArgumentException( "Illegal array size: "+size );
		}
		return (int) size;
	}
	
	protected static void throwReadOnly() throws UnsupportedOperationException {
		throw new UnsupportedOperationException( "Read-only." );
	}

}
