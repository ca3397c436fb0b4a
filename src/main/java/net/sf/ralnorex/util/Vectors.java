package net.sf.ralnorex.util;

import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble3;
import net.sf.ralnorex.tuples.MutableDouble4;

/**
 * The Class Vectors.
 */
public final class Vectors {
	
	/**
	 * Instantiates a new vectors.
	 */
	private Vectors() {		
	}
	
	/**
	 * Add.
	 *
	 * @param a the a
	 * @param b the b
	 * @param a_plus_b the output
	 */
	public static void add(final Double4 a, final Double4 b, final MutableDouble4 a_plus_b) {
		a_plus_b.set(a.x0() + b.x0(), a.x1() + b.x1(), a.x2() + b.x2(), a.x3() + b.x3());
	}
	
	/**
	 * Add.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the new Double4
	 */
	public static MutableDouble4 add(final Double4 a, final Double4 b) {
		return new MutableDouble4(a.x0() + b.x0(), a.x1() + b.x1(), a.x2() + b.x2(), a.x3() + b.x3());
	}
	
	/**
	 * Sub.
	 *
	 * @param a the a
	 * @param b the b
	 * @param a_minus_b the output
	 */
	public static void sub(final Double4 a, final Double4 b, final MutableDouble4 a_minus_b) {
		a_minus_b.set(a.x0() - b.x0(), a.x1() - b.x1(), a.x2() - b.x2(), a.x3() - b.x3());
	}
	
	/**
	 * Sub.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the new Double4
	 */
	public static MutableDouble4 sub(final Double4 a, final Double4 b) {
		return new MutableDouble4(a.x0() - b.x0(), a.x1() - b.x1(), a.x2() - b.x2(), a.x3() - b.x3());
	}
	
	/**
	 * Mul.
	 *
	 * @param a the a
	 * @param f the f
	 * @param a_times_f the Double4
	 */
	public static void mul(final Double4 a, final double f, final MutableDouble4 a_times_f) {
		a_times_f.set(a.x0() * f, a.x1() * f, a.x2() * f, a.x3() * f);
	}
	
	/**
	 * Mul.
	 *
	 * @param a the a
	 * @param f the f
	 * @return the new Double4
	 */
	public static MutableDouble4 mul(final Double4 a, final double f) {
		return new MutableDouble4(a.x0() * f, a.x1() * f, a.x2() * f, a.x3() * f);
	}
	
		
	/**
	 * Dot.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the double
	 */
	public static double dot(final Double4 a, final Double4 b) {
		return a.x0() * b.x0() + a.x1() * b.x1() + a.x2() * b.x2() + a.x3() * b.x3();
	}	
	
	/**
	 * Norm.
	 *
	 * @param a the a
	 * @return the double
	 */
	public static double norm(final Double4 a) {
		double x0 = a.x0();
		double x1 = a.x1();
		double x2 = a.x2();
		double x3 = a.x3();

		// Scale by the largest component magnitude, never below 1, so squaring cannot overflow.
		// For example, 1e200 squared overflows to infinity, but scaled it is 1 and the result is 1
		// * 1e200.
		double l = Math.max(1, Math.max(Math.max(Math.abs(x0), Math.abs(x1)), Math.max(Math.abs(x2), Math.abs(x3))));

		x0 /= l;
		x1 /= l;
		x2 /= l;
		x3 /= l;

		return l * Math.sqrt(x0 * x0 + x1 * x1 + x2 * x2 + x3 * x3);
	}
		
	/**
	 * Normalize.
	 *
	 * @param a the a
	 * @return the double4
	 */
	public static MutableDouble4 normalize(final MutableDouble4 a) {
		// The norm is taken once before scaling, and a is both input and output, so a is changed
		// in place and returned. A zero vector gives 1/0 = infinity, and 0 times infinity is NaN
		// in every component.
		mul(a, 1d / norm(a), a);
		return a;
	}
		
	/**
	 * Normalize.
	 *
	 * @param a the a
	 * @return the normalized vector
	 */
	public static Double4 normalize(final Double4 a) {
		// Returns a new vector and leaves a unchanged; a zero vector gives NaN components here
		// too.
		return mul(a, 1d / norm(a));
	}
	
	/**
	 * Add.
	 *
	 * @param a the a
	 * @param b the b
	 * @param a_plus_b the a_plus_b
	 */
	public static void add(final Double3 a, final Double3 b, final MutableDouble3 a_plus_b) {
		a_plus_b.set(a.x0() + b.x0(), a.x1() + b.x1(), a.x2() + b.x2());
	}	
	
	/**
	 * MAdd.
	 *
	 * @param a the a
	 * @param f the f
	 * @param b the b
	 * @param a_times_f_plus_b the a_times_f_plus_b
	 */
	public static void madd(final Double3 a, final double f, final Double3 b, final MutableDouble3 a_times_f_plus_b) {
		// Computes a * f + b per component; the output may be one of the inputs, since all values
		// are computed before set.
		a_times_f_plus_b.set(a.x0() * f + b.x0(), a.x1() * f + b.x1(), a.x2() * f + b.x2());
	}

	/**
	 * MAdd.
	 *
	 * @param a the a
	 * @param f the f
	 * @param b the b
	 * @param a_times_f_plus_b the a_times_f_plus_b
	 */
	public static void madd(final Double4 a, final double f, final Double4 b, final MutableDouble4 a_times_f_plus_b) {
		a_times_f_plus_b.set(a.x0() * f + b.x0(), a.x1() * f + b.x1(), a.x2() * f + b.x2(), a.x3() * f + b.x3());
	}

	/**
	 * Add.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the new Double3
	 */
	public static MutableDouble3 add(final Double3 a, final Double3 b) {
		return new MutableDouble3(a.x0() + b.x0(), a.x1() + b.x1(), a.x2() + b.x2());
	}
	
	/**
	 * Sub.
	 *
	 * @param a the a
	 * @param b the b
	 * @param a_minus_b the a_minus_b
	 */
	public static void sub(final Double3 a, final Double3 b, final MutableDouble3 a_minus_b) {
		a_minus_b.set(a.x0() - b.x0(), a.x1() - b.x1(), a.x2() - b.x2());
	}
	
	/**
	 * Subtract.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the new Double3
	 */
	public static MutableDouble3 sub(final Double3 a, final Double3 b) {
		return new MutableDouble3(a.x0() - b.x0(), a.x1() - b.x1(), a.x2() - b.x2());
	}
	
	/**
	 * Mul.
	 *
	 * @param a the a
	 * @param f the f
	 * @param a_times_f the a_times_f
	 */
	public static void mul(final Double3 a, final double f, final MutableDouble3 a_times_f) {
		a_times_f.set(a.x0() * f, a.x1() * f, a.x2() * f);
	}
	
	/**
	 * Multiply.
	 *
	 * @param a the a
	 * @param f the f
	 * @return the new Double3
	 */
	public static MutableDouble3 mul(final Double3 a, final double f) {
		return new MutableDouble3(a.x0() * f, a.x1() * f, a.x2() * f);
	}
	
	/**
	 * Dot.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the double
	 */
	public static double dot(final Double3 a, final Double3 b) {
		return a.x0() * b.x0() + a.x1() * b.x1() + a.x2() * b.x2();
	}	
	
	/**
	 * Norm.
	 *
	 * @param a the a
	 * @return the double
	 */
	public static double norm(final Double3 a) {
		double x0 = a.x0();
		double x1 = a.x1();
		double x2 = a.x2();

		// Same overflow guard as the four-component norm.
		double l = Math.max(1,  Math.max(Math.max(Math.abs(x0), Math.abs(x1)), Math.abs(x2)));

		x0 /= l;
		x1 /= l;
		x2 /= l;

		return l * Math.sqrt(x0 * x0 + x1 * x1 + x2 * x2);
	}
	
	/**
	 * Normalize.
	 *
	 * @param a the a
	 * @return the double3
	 */
	public static MutableDouble3 normalize(final MutableDouble3 a) {
		mul(a, 1d / norm(a), a);
		return a;
	}
	
	/**
	 * Normalize.
	 *
	 * @param a the a
	 * @return the normalized vector
	 */
	public static Double3 normalize(final Double3 a) {
		return mul(a, 1d / norm(a));
	}
	
	/**
	 * Cross.
	 *
	 * @param a the a
	 * @param b the b
	 * @param a_cross_b the a_cross_b
	 */
	public static void cross(final Double3 a, final Double3 b, final MutableDouble3 a_cross_b) {
		a_cross_b.set(a.x1() * b.x2() - a.x2() * b.x1(), a.x2() * b.x0() - a.x0() * b.x2(), a.x0() * b.x1() - a.x1() * b.x0());
	}
	
	/**
	 * Cross.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the new Double3
	 */
	public static MutableDouble3 cross(final Double3 a, final Double3 b) {
		return new MutableDouble3(a.x1() * b.x2() - a.x2() * b.x1(), a.x2() * b.x0() - a.x0() * b.x2(), a.x0() * b.x1() - a.x1() * b.x0());
	}	
		
	/**
	 * Norm.
	 *
	 * @param x the x
	 * @param y the y
	 * @param z the z
	 * @return the double
	 */
	static double norm(final double x, final double y, final double z) {
		// Squares are never negative, so the sign-aware positive summation applies.
		return Math.sqrt(sumPositive(x * x, y * y, z * z));
	}
	
	/**
	 * Orientation.
	 *
	 * @param ax the ax
	 * @param ay the ay
	 * @param az the az
	 * @param bx the bx
	 * @param by the by
	 * @param bz the bz
	 * @param cx the cx
	 * @param cy the cy
	 * @param cz the cz
	 * @param dx the dx
	 * @param dy the dy
	 * @param dz the dz
	 * @return the double
	 */
	static double orientation(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy,
			double cz, double dx, double dy, double dz) {
		// Translating so that d is the origin gives the determinant of the rows a-d, b-d, c-d,
		// which is six times the signed volume of the tetrahedron abcd. For example, a=(1,0,0),
		// b=(0,1,0), c=(0,0,1) and d=(0,0,0) give 1; swapping two points flips the sign.
		ax -= dx;
		ay -= dy;
		az -= dz;

		bx -= dx;
		by -= dy;
		bz -= dz;

		cx -= dx;
		cy -= dy;
		cz -= dz;

		// Positive and negative products are summed separately, so cancellation happens only once,
		// in the final subtraction.
		double plusTerms = sum(ax * by * cz, bx * cy * az, cx * ay * bz);
		double minusTerms = sum(ax * cy * bz, bx * ay * cz, cx * by * az);
		return plusTerms - minusTerms;
	}
	
	/**
	 * Sum.
	 *
	 * @param a the a
	 * @param b the b
	 * @param c the c
	 * @return the double
	 */
	static double sum(double a, double b, double c) {
		// Adds the two terms of the same sign first and the opposite-signed term last, so the sum
		// cancels only once.
		if (a > 0)
			if (b < 0)
				return c > 0 ? a + c + b : b + c + a;
			else
				return c > 0 ? sumPositive(a, b, c) : a + b + c;
		else if (b < 0)
			return c < 0 ? sumNegative(a, b, c) : a + b + c;
		else
			return c < 0 ? a + c + b : b + c + a;
	}
	
	/**
	 * Sum positive.
	 *
	 * @param x the x
	 * @param y the y
	 * @param z the z
	 * @return the double
	 */
	static double sumPositive(double x, double y, double z) {
		// Adds in ascending order, smallest two first, so the small terms are not lost in rounding
		// against the largest.
		if (x <= y)
			return y <= z ? x + y + z : x <= z ? x + z + y : z + x + y;
		else
			return x <= z ? y + x + z : y <= z ? y + z + x : z + y + x;
	}
	
	/**
	 * Mirror of sumPositive for values not above zero: adds in descending order, so the terms
	 * nearest zero are added first.
	 */
	static double sumNegative(double x, double y, double z) {
		if (x >= y)
			return y >= z ? x + y + z : x >= z ? x + z + y : z + x + y;
		else
			return x >= z ? y + x + z : y >= z ? y + z + x : z + y + x;
	}
}
