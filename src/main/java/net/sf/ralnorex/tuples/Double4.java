package net.sf.ralnorex.tuples;

@SuppressWarnings("serial")
public class Double4 {


	double m0;

	double m1;

	double m2;

	double m3;

	/**
	 * Equal to itself because equals compares bit patterns.
	 */
	public static final Double4 NaN = new Double4(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	public static final Double4 ZERO = new Double4(0d, 0d, 0d, 0d);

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
	public Double4(double x0, double x1, double x2, double x3) {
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
	public Double4(double[] c) {		
		// The array needs at least four elements; any extra elements are ignored.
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
	public Double4(Double4 c) {
		m0 = c.x0();
		m1 = c.x1();
		m2 = c.x2();
		m3 = c.x3();
	}
	
	/**
	 * Copies the three components of pt and stores m3 as the fourth.
	 */
	public Double4(Double3 pt, double m3) {
		m0 = pt.x0();
		m1 = pt.x1();
		m2 = pt.x2();
		this.m3 = m3;
	}

	/**
	 * Default Constructor
	 */
	public Double4() {
		m0 = 0;
		m1 = 0;
		m2 = 0;
		m3 = 0;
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
	
	public double x3() {
		return m3;
	}

	/**
	 * Only indices 0 to 3 are valid; anything else throws.
	 */
	public double get(int index) {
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
	protected void set(Double4 value) {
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
		// Same folding as Double3, with a fourth constant for x3. A Double4 built from a Double3
		// therefore never equals that Double3, because the two types reject each other in equals.
		return (int) (0xaL ^ Double.doubleToLongBits(x0()) ^ Double.doubleToLongBits(x0()) >>> 32) ^ (int) (0xdL ^ Double.doubleToLongBits(x1()) ^ Double.doubleToLongBits(x1()) >>> 32)
				^ (int) (0xbL ^ Double.doubleToLongBits(x2()) ^ Double.doubleToLongBits(x2()) >>> 32) ^ (int) (0xcL ^ Double.doubleToLongBits(x3()) ^ Double.doubleToLongBits(x3()) >>> 32);
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof Double4 && equals((Double4) object);
	}

	public boolean equals(Double4 object) {		
		// Bit-pattern comparison makes NaN equal NaN but 0.0 differ from -0.0, matching hashCode.
		return object == null ? false 
			: Double.doubleToLongBits(x0()) == Double.doubleToLongBits(object.x0())
				&& Double.doubleToLongBits(x1()) == Double.doubleToLongBits(object.x1())
				&& Double.doubleToLongBits(x2()) == Double.doubleToLongBits(object.x2())
				&& Double.doubleToLongBits(x3()) == Double.doubleToLongBits(object.x3());
	}
	
	/**
	 * Copy Double4's state into the given array
	 * 
	 * @param out
	 *            target array
	 * @return the given array, filled with the components
	 */
	public double[] toArray(double[] out) {
		// out needs length of at least four.
		out[0] = x0();
		out[1] = x1();
		out[2] = x2();
		out[3] = x3();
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
	public static boolean isFinite(Double4 vec) {
		// NaN fails the comparison and infinity exceeds MAX_VALUE, so any such component gives
		// false.
		return (Math.abs(vec.x0()) <= Double.MAX_VALUE)
				&& (Math.abs(vec.x1()) <= Double.MAX_VALUE)
				&& (Math.abs(vec.x2()) <= Double.MAX_VALUE)
				&& (Math.abs(vec.x3()) <= Double.MAX_VALUE);
	}
	
}
