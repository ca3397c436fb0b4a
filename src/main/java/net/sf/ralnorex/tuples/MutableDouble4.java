package net.sf.ralnorex.tuples;

/**
 * MutableDouble4
 */
@SuppressWarnings("serial")
public class MutableDouble4 extends Double4 {
		
	/**
	 * Constructor
	 * 
	 * @param x0
	 *            M0 value
	 * @param x1
	 *            M1 value
	 * @param x2
	 *            M2 value
	 * @param x3
	 *            M3 value
	 */
	public MutableDouble4(double x0, double x1, double x2, double x3) {
		super(x0, x1, x2, x3);
	}

	/**
	 * Constructor
	 * 
	 * @param c M0,M1,M2,M3 value
	 */
	public MutableDouble4(double[] c) {
		super(c);
	}

	/**
	 * Constructor
	 * 
	 * @param c M0,M1,M2,M3 value
	 */
	public MutableDouble4(Double4 c) {
		super(c);
	}
	
	/**
	 * The radius becomes the fourth component, x3.
	 */
	public MutableDouble4(Double3 center, double radius) {
		super(center, radius);
	}
		
	/**
	 * Default Constructor
	 */
	public MutableDouble4() {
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
	
	public void x3(double value) {
		m3 = value;
	}
	
	/**
	 * Set coordinates for this object
	 *
	 * @param x0 M0 value
	 * @param x1 M1 value
	 * @param x2 M2 value
	 */
	public void set(double x0, double x1, double x2, double x3) {
		m0 = x0;
		m1 = x1;
		m2 = x2;
		m3 = x3;
	}
	
	/**
	 * Widens the protected setter to public.
	 */
	@Override
	public void set(Double4 value) {
		super.set(value);
	}
	
	/**
	 * Set point at index.
	 * 
	 * @param index target index
	 * @param value given value 
	 */
	public void set(int index, double value) {
		// Only indices 0 to 3 are accepted. Mutation changes hashCode, so an instance must not be
		// changed while it is a key in a hash-based collection.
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
			case 3:
				m3 = value;
				break;
			default:
				throw new IndexOutOfBoundsException();
		}
	}
	
}
