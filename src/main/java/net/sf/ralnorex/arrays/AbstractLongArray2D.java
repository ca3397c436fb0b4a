/*
 * Adapts long storage to the typed Array2D accessors. Subclasses supply get and may override put,
 * and every typed accessor funnels through these two. Reads keep the low bits for byte, short and
 * int, and round for float and double. Writes widen integral values exactly, while floating values
 * are truncated toward zero and clamped to the long range. Unless put is overridden, every write
 * ends in UnsupportedOperationException.
 */
package net.sf.ralnorex.arrays;

public abstract class AbstractLongArray2D extends AbstractArray2D {

	protected AbstractLongArray2D( int length, int components ) {
		super( length, components );
	}

	protected abstract long get( int index, int component );

	/**
	 * Default rejects writes; a writable subclass overrides only this method.
	 */
	protected void put( int index, int component, long value ) {
		throwReadOnly();
	}

	@Override
	public byte getByte( int index, int component ) {
		return (byte) get( index, component );
	}

	@Override
	public short getShort( int index, int component ) {
		return (short) get( index, component );
	}

	@Override
	public int getInt( int index, int component ) {
		// The cast keeps the low 32 bits: 4294967297L reads as 1.
		return (int) get( index, component );
	}

	@Override
	public long getLong( int index, int component ) {
		return get( index, component );
	}

	@Override
	public float getFloat( int index, int component ) {
		// Rounds to the nearest float, so values above 2^24 in magnitude may lose their low
		// digits.
		return get( index, component );
	}

	@Override
	public double getDouble( int index, int component ) {
		// Values above 2^53 in magnitude may round: 9007199254740993L reads as 9007199254740992.0.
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
		put( index, component, value );
	}

	@Override
	public void setFloat( int index, int component, float value ) {
		// Truncates toward zero and clamps: 1e20f becomes Long.MAX_VALUE and NaN becomes 0.
		put( index, component, (long) value );
	}

	@Override
	public void setDouble( int index, int component, double value ) {
		put( index, component, (long) value );
	}

	@Override
	public void setNumber( int index, int component, Number value ) {
		put( index, component, value.longValue() );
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
		return long.class;
	}

}
