package net.sf.ralnorex.tuples;

/**
 * MutableDouble3
 */
@SuppressWarnings("serial")
public class MutableDouble3 extends Double3 {
		
	/**
	 * Constructor
	 * 
	 * @param x0
	 *            M0 value
	 * @param x1
	 *            M1 value
	 * @param x2
	 *            M2 value
	 */
	public MutableDouble3(double x0, double x1, double x2) {
		super(x0, x1, x2);
	}

	/**
	 * Constructor
	 * 
	 * @param c
	 *            M0,M1,M2 value
	 */
	public MutableDouble3(double[] c) {
		super(c);
	}

	/**
	 * Constructor
	 * 
	 * @param c
	 *            M0,M1,M2 value
	 */
	public MutableDouble3(Double3 c) {
		super(c);
	}
	
	/**
	 * The fourth component of value is dropped.
	 */
	public MutableDouble3(Double4 value) {
		super(value);
	}
	
	/**
	 * Default Constructor
	 */
	public MutableDouble3() {
	}
	
	/**
	 * Set M0
	 * 
	 * @param value M0 value
	 */
	public void x0(double value) {
		m0 = value;
	}

	/**
	 * Set M1
	 * 
	 * @param value M1 value
	 */
	public void x1(double value) {
		m1 = value;
	}

	/**
	 * the value to set m2 to
	 */
	public void x2(double value) {
		m2 = value;
	}
	
	/**
	 * Set coordinates for this object
	 *
	 * @param x0 M0 value
	 * @param x1 M1 value
	 * @param x2 M2 value
	 */
	public void set(double x0, double x1, double x2) {
		m0 = x0;
		m1 = x1;
		m2 = x2;
	}
	
	/**
	 * Widens the protected setter to public.
	 */
	@Override
	public void set(Double3 value) {
		super.set(value);
	}
	
	/**
	 * Set point at index.
	 * 
	 * @param index target index
	 * @param value given value 
	 */
	public void set(int index, double value) {
		// Only indices 0 to 2 are accepted. Changing components changes hashCode, so an instance
		// must not be mutated while it is a key in a hash-based collection.
		switch (index) {
			case 0:
				m0 = value;
				break;
			case 1:
				m1 = value;
				break;
			case 2:
				m2 = value;
				break;
			default:
				throw new IndexOutOfBoundsException();
		}
	}
	
}
