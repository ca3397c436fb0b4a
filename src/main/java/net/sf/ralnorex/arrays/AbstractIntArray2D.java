/*
 * Adapts int storage to the typed Array2D accessors. Subclasses supply get and may override put,
 * and every typed accessor funnels through these two. Reads keep the low bits for byte and short,
 * widen to long and double exactly, and may round to float. Writes narrow long by keeping its low
 * 32 bits and truncate floating values toward zero. Unless put is overridden, every write ends in
 * UnsupportedOperationException.
 */
package net.sf.ralnorex.arrays;

public abstract class AbstractIntArray2D extends AbstractArray2D {
	
	protected AbstractIntArray2D( int length, int components ) {
		super( length, components );
	}

	protected abstract int get( int index, int component );

	/**
	 * Default rejects writes; a writable subclass overrides only this method.
	 */
	protected void put( int index, int component, int value )  {
		throwReadOnly();
	}

	@Override
	public byte getByte( int index, int component ) {
		// The cast keeps the low 8 bits: 300 becomes 44.
		return (byte) get( index, component );
	}

	@Override
	public short getShort( int index, int component ) {
		return (short) get( index, component );
	}

	@Override
	public int getInt( int index, int component ) {
		return get( index, component );
	}

	@Override
	public long getLong( int index, int component ) {
		return get( index, component );
	}

	@Override
	public float getFloat( int index, int component ) {
		// Ints above 2^24 in magnitude may round: 16777217 reads as 16777216.0f.
		return get( index, component );
	}

	@Override
	public double getDouble( int index, int component ) {
		return get( index, component );
	}

	@Override
	public Number getNumber( int index, int component ) {
		return get( index, component );
	}

	@Override
	public Object getObject( int index, int component ) {
		return get( index, component );
	}

	@Override
	public void setByte( int index, int component, byte value ) {
		put( index, component, value );
	}

	@Override
	public void setShort( int index, int component, short value ) {
		put( index, component, value );
	}

	@Override
	public void setInt( int index, int component, int value ) {
		put( index, component, value );
	}

	@Override
	public void setLong( int index, int component, long value ) {
		// The cast keeps the low 32 bits: 4294967297L becomes 1.
		put( index, component, (int) value );
	}

	@Override
	public void setFloat( int index, int component, float value ) {
		// Truncates toward zero and clamps: 2.9f gives 2, 1e10f gives Integer.MAX_VALUE and NaN
		// gives 0.
		put( index, component, (int) value );
	}

	@Override
	public void setDouble( int index, int component, double value ) {
		put( index, component, (int) value );
	}

	@Override
	public void setNumber( int index, int component, Number value ) {
		put( index, component, value.intValue() );
	}

	@Override
	public void setObject( int index, int component, Object value ) {
		// null fails the instanceof test and is rejected with IllegalArgumentException.
		if (value instanceof Number) {
			setNumber( index, component, (Number) value );
		}
		else {
			throw new IllegalArgumentException( "Not a number" );
		}
	}

	@Override
	public Class<?> type() {
		return int.class;
	}

}
