package net.sf.ralnorex.tuples;

@SuppressWarnings("serial")
public class Double3 {

	double m0;

	double m1;

	double m2;
	
	/**
	 * Equal to itself because equals compares bit patterns, not with ==.
	 */
	public static final Double3 NaN = new Double3(Double.NaN, Double.NaN, Double.NaN);
	public static final Double3 ZERO = new Double3(0d, 0d, 0d);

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
	public Double3(double x0, double x1, double x2) {
		m0 = x0;
		m1 = x1;
		m2 = x2;
	}

	/**
	 * Constructor
	 * 
	 * @param c
	 *            M0,M1,M2 value
	 */
	public Double3(double[] c) {
		// The array needs at least three elements or indexing throws; any extra elements are
		// ignored.
		m0 = c[0];
		m1 = c[1];
		m2 = c[2];
	}

	/**
	 * Constructor
	 * 
	 * @param c
	 *            M0,M1,M2 value
	 */
	public Double3(Double3 c) {
		m0 = c.x0();
		m1 = c.x1();
		m2 = c.x2();
	}
	
	/**
	 * The fourth component is dropped.
	 */
	public Double3(Double4 value) {
		m0 = value.x0();
		m1 = value.x1();
		m2 = value.x2();
	}

	/**
	 * Default Constructor
	 */
	public Double3() {
		m0 = 0;
		m1 = 0;
		m2 = 0;
	}

	/**
	 * Get the x0
	 * 
	 * @return the x0
	 */
	public double x0() {
		return m0;
	}

	/**
	 * Get the x1
	 * 
	 * @return the x1
	 */
	public double x1() {
		return m1;
	}

	/**
	 * Get the x2
	 * 
	 * @return the x2
	 */
	public double x2() {
		return m2;
	}

	/**
	 * Only indices 0 to 2 are valid.
	 */
	public double get(int index) {
		switch (index) {
			case 0:
				return x0();
			case 1:
				return x1();
			case 2:
				return x2();
			default:
				throw new IndexOutOfBoundsException("Invalid index.");
		}
	}

	/**
	 * Protected, so instances stay unchanged unless a subclass or this package writes them.
	 */
	protected void set(Double3 value) {
		m0 = value.x0();
		m1 = value.x1();
		m2 = value.x2();
	}

	@Override
	public String toString() {
		return "(" + x0() + ", " + x1() + ", " + x2() + ")";
	}

	@Override
	public int hashCode() {
		// Each component folds its 64 bits to 32 by XOR of the high and low halves, then mixes in
		// a per-position constant. Hashing the bits keeps this consistent with equals.
		return (int) (0xaL ^ Double.doubleToLongBits(x0()) ^ Double.doubleToLongBits(x0()) >>> 32) ^ (int) (0xdL ^ Double.doubleToLongBits(x1()) ^ Double.doubleToLongBits(x1()) >>> 32)
				^ (int) (0xbL ^ Double.doubleToLongBits(x2()) ^ Double.doubleToLongBits(x2()) >>> 32);
	}

	@Override
	public boolean equals(Object object) {
		// A MutableDouble3 can equal a Double3 with the same components.
		return object instanceof Double3 && equals((Double3) object);
	}

	public boolean equals(Double3 object) {		
		// Bit-pattern comparison makes NaN equal NaN but 0.0 differ from -0.0.
		return object == null ? false 
			: Double.doubleToLongBits(x0()) == Double.doubleToLongBits(object.x0())
				&& Double.doubleToLongBits(x1()) == Double.doubleToLongBits(object.x1())
				&& Double.doubleToLongBits(x2()) == Double.doubleToLongBits(object.x2());
	}
	
	/**
	 * Copy Double3's state into the given array
	 * 
	 * @param out
	 *            target array
	 * @return the given array, filled with the components
	 */
	public double[] toArray(double[] out) {
		// out needs length of at least three.
		out[0] = x0();
		out[1] = x1();
		out[2] = x2();
		return out;
	}

	/**
	 * Test supplied vector for finite values. Returns true if the tested values
	 * are finite, and false if the tested values represent infinity or NaN.
	 * 
	 * @param vec
	 *            vector to test.
	 * 
	 * @return true if finite.
	 */
	public static boolean isFinite(Double3 vec) {
		// NaN fails every <= comparison and infinity exceeds MAX_VALUE, so both give false. For
		// example, (1, NaN, 2) is not finite.
		return (Math.abs(vec.x0()) <= Double.MAX_VALUE)
				&& (Math.abs(vec.x1()) <= Double.MAX_VALUE)
				&& (Math.abs(vec.x2()) <= Double.MAX_VALUE);
	}
	
}
