package net.sf.ralnorex.tuples;

/**
 * (Int)
 */
@SuppressWarnings("serial")
public class Integer4 {

	int m0;

	int m1;

	int m2;

	int m3;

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
	public Integer4(int x0, int x1, int x2, int x3) {
		m0 = x0;
		m1 = x1;
		m2 = x2;
		m3 = x3;
	}

	/**
	 * Constructor
	 * 
	 * @param c
	 *            M0,M1,M2,M3 value
	 */
	public Integer4(int[] c) {				
		// The array needs at least four elements; extra elements are ignored.
		m0 = c[0];
		m1 = c[1];
		m2 = c[2];
		m3 = c[3];
	}

	/**
	 * Constructor
	 * 
	 * @param c
	 *            M0,M1,M2,M3 value
	 */
	public Integer4(Integer4 c) {						
		m0 = c.x0();
		m1 = c.x1();
		m2 = c.x2();
		m3 = c.x3();
	}
		
	/**
	 * Default Constructor
	 */
	public Integer4() {
		m0 = 0;
		m1 = 0;
		m2 = 0;
		m3 = 0;
	}

	/**
	 * Get M0
	 * 
	 * @return the m0
	 */
	public int x0() {
		return m0;
	}

	/**
	 * Get M1
	 * 
	 * @return the m1
	 */
	public int x1() {
		return m1;
	}

	/**
	 * Get M2
	 * 
	 * @return the m2
	 */
	public int x2() {
		return m2;
	}

	/**
	 * Get M3
	 * 
	 * @return the m3
	 */
	public int x3() {
		return m3;
	}

	/**
	 * Always 4, whatever the values.
	 */
	public int count() {
		return 4;
	}

	public int get(int index) {
		switch (index) {
			case 0:
				return x0();
			case 1:
				return x1();
			case 2:
				return x2();
			case 3:
				return x3();
			default:
				throw new IndexOutOfBoundsException("Invalid index.");
		}
	}
	
	/**
	 * Protected, so only subclasses and this package can overwrite the components.
	 */
	protected void set(Integer4 value) {
		m0 = value.x0();
		m1 = value.x1();
		m2 = value.x2();
		m3 = value.x3();
	}

	@Override
	public String toString() {
		return "(" + x0() + ", " + x1() + ", " + x2() + ", " + x3() + ")";
	}

	@Override
	public int hashCode() {
		// Each step mixes one component into the running seed, so order matters: (1,2,3,4) and
		// (4,3,2,1) generally hash differently. Int overflow wraps silently, and >> keeps the sign
		// bit.
		int seed = 0xdeadbeef;
		seed ^= x0() + 0x9E3779B9 + (seed << 6) + (seed >> 2);
		seed ^= x1() + 0x9E3779B9 + (seed << 6) + (seed >> 2);
		seed ^= x2() + 0x9E3779B9 + (seed << 6) + (seed >> 2);
		seed ^= x3() + 0x9E3779B9 + (seed << 6) + (seed >> 2);
		return seed;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof Integer4 && equals((Integer4) object);
	}

	/**
	 * A MutableInteger4 can equal an Integer4 holding the same four values.
	 */
	public boolean equals(Integer4 object) {		
		return object == null ? false 
			: x0() == object.x0()
				&& x1() == object.x1()
				&& x2() == object.x2()
				&& x3() == object.x3();
	}
	
	/**
	 * Checks all four slots, so a duplicate value still gives true just once.
	 */
	public boolean contains(int value) {
		return x0() == value || x1() == value || x2() == value || x3() == value;
	}
		
	/**
	 * Copy Integer4's state into the given array
	 * 
	 * @param out
	 *            target array
	 * @return the given array, filled with the components
	 */
	public int[] toArray(int[] out) {
		out[0] = x0();
		out[1] = x1();
		out[2] = x2();
		out[3] = x3();
		return out;
	}
}
