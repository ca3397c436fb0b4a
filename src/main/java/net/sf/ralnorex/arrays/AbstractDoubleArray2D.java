/*
 * Adapts double storage to the typed Array2D accessors. Subclasses supply get and may override
 * put, and every typed accessor funnels through these two. Reads narrow from double with Java
 * casts, which truncate toward zero and saturate for int and long. Writes widen to double, and
 * setNumber relies on doubleValue. Unless put is overridden, every write ends in
 * UnsupportedOperationException.
 */
package net.sf.ralnorex.arrays;

public abstract class AbstractDoubleArray2D extends AbstractArray2D {

	public AbstractDoubleArray2D( int length, int components ) {
		super( length, components );
	}

	protected abstract double get( int index, int component );

	/**
	 * Default rejects writes; a writable subclass overrides only this method.
	 */
	protected void put( int index, int component, double value )  {
		throwReadOnly();
	}

	@Override
	public byte getByte( int index, int component ) {
		// Java converts the double to int first and then keeps the low 8 bits: 300.7 gives 300 and
		// then 44, and NaN gives 0.
		return (byte) get( index, component );
	}

	@Override
	public short getShort( int index, int component ) {
		return (short) get( index, component );
	}

	@Override
	public int getInt( int index, int component ) {
		// Truncates toward zero and clamps: 1e12 becomes Integer.MAX_VALUE and NaN becomes 0.
		return (int) get( index, component );
	}

	@Override
	public long getLong( int index, int component ) {
		return (long) get( index, component );
	}

	@Override
	public float getFloat( int index, int component ) {
		// Rounds to the nearest float; magnitudes beyond the float range become infinity.
		return (float) get( index, component );
	}

	@Override
	public double getDouble( int index, int component ) {
		return get( index, component);
	}

	@Override
	public Number getNumber( int index, int component ) {
		// The double is autoboxed to a Double.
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
		// Longs above 2^53 in magnitude may be rounded: 9007199254740993L is stored as
		// 9007199254740992.0.
		put( index, component, value );
	}

	@Override
	public void setFloat( int index, int component, float value ) {
		put( index, component, value );
	}

	@Override
	public void setDouble( int index, int component, double value ) {
		put( index, component, value );
	}

	@Override
	public void setNumber( int index, int component, Number value ) {
		put( index, component, value.doubleValue() );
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
		return double.class;
	}

}
