/*
 * Adapts byte storage to the typed Array2D accessors. Subclasses supply get and may override set,
 * and every typed getter and setter funnels through these two. Reads widen the byte to the
 * requested type with no loss. Writes narrow with a Java cast, keeping only the low 8 bits of
 * integral values. Unless set is overridden, every write ends in UnsupportedOperationException.
 */
package net.sf.ralnorex.arrays;

public abstract class AbstractByteArray2D extends AbstractArray2D {
	
	protected AbstractByteArray2D( int length, int components ) {
		super( length, components );
	}

	protected abstract byte get( int index, int component );

	/**
	 * Default rejects writes; a writable subclass overrides this single method and all typed
	 * setters follow.
	 */
	protected void set( int index, int component, byte value )  {
		throwReadOnly();
	}
	
	@Override
	public byte getByte( int index, int component ) {
		return get( index, component );
	}

	@Override
	public short getShort( int index, int component ) {
		return get( index, component );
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
		return get( index, component );
	}

	@Override
	public double getDouble( int index, int component ) {
		return get( index, component );
	}

	@Override
	public Number getNumber( int index, int component ) {
		// The byte is autoboxed to a Byte.
		return get( index, component );
	}

	@Override
	public Object getObject( int index, int component ) {
		return get( index, component );
	}

	@Override
	public void setByte( int index, int component, byte value ) {
		set( index, component, value );
	}

	@Override
	public void setShort( int index, int component, short value ) {
		set( index, component, (byte) value );
	}

	@Override
	public void setInt( int index, int component, int value ) {
		set( index, component, (byte) value );
	}

	@Override
	public void setLong( int index, int component, long value ) {
		set( index, component, (byte) value );
	}

	@Override
	public void setFloat( int index, int component, float value ) {
		set( index, component, (byte) value );
	}

	@Override
	public void setDouble( int index, int component, double value ) {
		set( index, component, (byte) value );
	}

	@Override
	public void setNumber( int index, int component, Number value ) {
		set( index, component, value.byteValue() );
	}

	@Override
	public void setObject( int index, int component, Object value ) {
		// null fails the instanceof test too, so it is rejected with IllegalArgumentException like
		// any other non-number.
		if (value instanceof Number) {
			setNumber( index, component, (Number) value );
		}
		else {
			throw new IllegalArgumentException( "Not a number" );
		}
	}

	@Override
	public Class<?> type() {
		return byte.class;
	}

}
