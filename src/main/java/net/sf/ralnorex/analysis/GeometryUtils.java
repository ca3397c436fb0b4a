/*
 * Computes probe-sphere geometry for weighted spheres given as (x, y, z, radius) tuples. It finds
 * probe centres touching the three spheres of a cell face, the tori and planes where two spheres
 * inflated by the probe radius meet, and arcs clipped from those circles. computeProbe and
 * computeProbes read the face spheres through Shortcuts.fvg and hand them to EquidistanceAnalyzer.
 * computeCircles and computeArcs share computeSphereClipPlanes, and computeTorus uses
 * computeTriangleHeight. Every method is static and keeps no state between calls.
 */
package net.sf.ralnorex.analysis;

import net.sf.ralnorex.structure.Shortcuts;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.AngularComparator;
import net.sf.ralnorex.util.AngularComparatorFactory;
import net.sf.ralnorex.util.EquidistanceAnalyzer;
import net.sf.ralnorex.util.TriangulationUtil;
import net.sf.ralnorex.util.Vectors;

public class GeometryUtils {
	/**
	 * Its w is positive infinity; computeCircles pairs it with each sphere plane when no arc limit
	 * applies.
	 */
	private static final Double4 ZERO_INF = new Double4(0, 0, 0, Double.POSITIVE_INFINITY);
	private static final Double4[] EMPTY_D4 = {};
	
	/**
	 * Returns null when no probe exists and the single probe when there is one. Otherwise it picks
	 * between only the first two by ordering their directions from the comparator's origin, taking
	 * p[0] when it compares strictly first and p[1] on a tie.
	 */
	public static Double4 computeProbe(TriangulationData td, int cell, int slot, double probeR) {
		
		Double4[] p = computeProbes(Shortcuts.fvg(td, cell, slot), probeR);
		switch (p.length) {
		case 0: return null;
		case 1: return p[0];
		default:
			AngularComparator cmp = AngularComparatorFactory.getInstance().create(td, cell, slot); 
			Double3 o = cmp.getOrigin();
			return p[cmp.compare(TriangulationUtil.direction(p[0], o), TriangulationUtil.direction(p[1], o)) < 0 ? 0 : 1];		
		}
	}
	
	public static Double4[] computeProbes(TriangulationData td, int cell, int slot, double probeR) {
		return computeProbes(Shortcuts.fvg(td, cell, slot), probeR);
	}
	private static Double4[] computeProbes(Double4[] fvg, double probeR) {
		// A non-finite fourth component in any of the three spheres, such as an infinite radius,
		// yields the shared empty array without running the analyzer.
		return Double.isFinite(fvg[0].x3()) && Double.isFinite(fvg[1].x3()) && Double.isFinite(fvg[2].x3()) ?
					new EquidistanceAnalyzer().findExtrema(fvg[0], fvg[1], fvg[2], probeR, new EquidistanceAnalyzer.Extrema()).toArray()
					:
					EMPTY_D4;
	}
	
	/**
	 * Returns ca - cb as xyz and w = 0.5*|ca - cb|^2*(ra + (1 - rb^2)/ra), so ra of zero divides
	 * by zero; e.g. ca = (1, 0, 0), cb at the origin and ra = rb = 1 give (1, 0, 0, 0.5).
	 */
	public static Double4 computeIntersection(Double3 ca, double ra, Double3 cb, double rb) {
		double dx = ca.x0() - cb.x0();
		double dy = ca.x1() - cb.x1();
		double dz = ca.x2() - cb.x2();
		// TODO: make accuracy requirements clear 
		return new Double4(dx, dy, dz, 0.5*(dx*dx + dy*dy + dz*dz)*(ra + (1-rb*rb)/ra));		
	}
	
	/**
	 * Returns two unit vectors orthogonal to n and to each other; u drops the component along the
	 * axis where n is smallest, which keeps its norm away from zero. For n = (0, 0, 1) the first
	 * branch gives u = (0, 1, 0) and v = (-1, 0, 0), while a zero n gives NaN components.
	 */
	static Double3[] computeOrthogonalVectors(Double3 n) {
		final double x = n.x0(), y = n.x1(), z = n.x2(), x2 = x*x, y2 = y*y, z2 = z*z, length = Math.sqrt(x2 + y2 + z2);
		final Double3 u, v;
		if (x2 <= y2 && x2 <= z2) {
			final double norm_u = Math.sqrt(y2 + z2), norm_v = norm_u*length;
			u = new Double3(0, z/norm_u, -y/norm_u);
			v = new Double3(-norm_u/length, (x*y)/norm_v, (x*z)/norm_v);
		} else if (y2 <= z2) {
			final double norm_u = Math.sqrt(x2 + z2), norm_v = norm_u*length;
			u = new Double3(-z/norm_u, 0, x/norm_u);
			v = new Double3((x*y)/norm_v,  -norm_u/length, (y*z)/norm_v);
		} else { 
			final double norm_u = Math.sqrt(x2 + y2), norm_v = norm_u*length;
			u = new Double3(y/norm_u, -x/norm_u, 0);
			v = new Double3((x*z)/norm_v, (y*z)/norm_v, -norm_u/length);
		}
		return new Double3[]{u, v};
	}
	
	/**	The torus is capable to represents a section (arc) of intersection of Van-der-Waals surfaces (a'la touching
	 * spheres inflated by the probe radius), i.e. it can take a role of the contact torus, reentrant torus or
	 * part of the torus-like tunnel between three spheres
	 */
	public static void computeTorus(Double4 sphereA, Double4 sphereB, double r, TorusParams dst) {
		// The sphere centres must differ, because d of zero makes the axis NaN.
		Double3 ba = Vectors.sub(Shortcuts.center(sphereB), Shortcuts.center(sphereA));
		final double d = Math.sqrt(Vectors.dot(ba, ba));
		final double ax = ba.x0()/d, ay = ba.x1()/d, az = ba.x2()/d; 
		dst.setAxis((float) ax, (float) ay, (float) az);
		final double sAr = Shortcuts.radius(sphereA), sBr = Shortcuts.radius(sphereB), ra = sAr + r, rb = sBr + r;
		// The second radius is the distance from the axis to the probe centres, i.e. the height
		// over base d of the triangle with sides ra and rb.
		dst.setRadii((float) r, (float) computeTriangleHeight(d, ra, rb));
		// ad = (ra^2 - rb^2)/(2d) is how far the probe circle's foot on the axis lies from the
		// midpoint of the centres, with ra^2 - rb^2 factored as (sAr - sBr)(sAr + sBr + 2r).
		final double ad = (sAr - sBr)*((sAr + sBr)*0.5 + r)/d;
		dst.setCenter(
			(float) (0.5*(sphereA.x0() + sphereB.x0()) + ax*ad),
			(float) (0.5*(sphereA.x1() + sphereB.x1()) + ay*ad),
			(float) (0.5*(sphereA.x2() + sphereB.x2()) + az*ad)
		);
		// Each limit is the axial offset from the torus centre of the point where the probe
		// touches A or B, found by scaling the probe-to-centre offset by r/ra or r/rb. For A at
		// the origin and B at (4, 0, 0), both of radius 1, with r = 1: centre (2, 0, 0), limits -1
		// and 1.
		dst.setLimits(
			(float) (-r/ra*(ad + 0.5*d)),
			(float) (-r/rb*(ad - 0.5*d))
		);
	}
	/**
	 * Heron's formula with sides sorted a >= b >= c and parenthesised to limit cancellation; RR
	 * equals 4*area^2, so sqrt(RR)/base is the height. Base 4 with ra = rb = 3 gives RR = 80 and
	 * height sqrt(5), and sides forming no triangle give NaN.
	 */
	private static double computeTriangleHeight(double base, double ra, double rb) {
		final double minr = Math.min(ra, rb), maxr = Math.max(ra, rb);
		final double a;
		final double b;
		final double c;
		if (base < maxr) {
			a = maxr;
			b = base < minr ? minr : base;
			c = base < minr ? base : minr;
		} else {
			a = base;
			b = maxr;
			c = minr;
		}
		final double RR =  (a + (b + c))*(c - (a - b))*(c + (a - b))*(a + (b - c))*0.25;
		return Math.sqrt(RR)/base;
	}
	
	/**
	 * Both arcs take ZERO_INF as their second plane, so they are full circles.
	 */
	public static Arc[] computeCircles(Double4 sa, Double4 sb, double probeR) {
		Double4[] scp = computeSphereClipPlanes(sa, sb, probeR);
		return new Arc[] {
			new Arc(scp[0], ZERO_INF),
			new Arc(scp[1], ZERO_INF)
		};
	}	
	
	/**
	 * The arc on sa is limited by the plane from va1 and va2, and the one on sb by vb1 and vb2,
	 * both built around the sa-to-sb axis; convexityFlag flips their sign.
	 */
	public static Arc[] computeArcs(Double4 sa, Double4 sb, double probeR, 
		Double3 va1, Double3 va2, Double3 vb1, Double3 vb2, boolean convexityFlag) 
	{
		Double3 axis = Vectors.sub(Shortcuts.center(sb), Shortcuts.center(sa));
		// build the sphere clip-planes
		Double4[] scp = computeSphereClipPlanes(sa, sb, probeR);
		return new Arc[] {
			new Arc(scp[0], computeCircleClipPlane(va1, va2, axis, convexityFlag)),
			new Arc(scp[1], computeCircleClipPlane(vb1, vb2, axis, convexityFlag))
		};		
	}
	
	// the planes clipping both spheres at the circumference 
	private static Double4[] computeSphereClipPlanes(Double4 g0, Double4 g1, double probeR) {
		// Normals are the unit axis, pointing toward g0 for the first plane and toward g1 for the
		// second. f0 is the axial distance from g0 to where the inflated spheres meet, divided by
		// g0's inflated radius, and f1 likewise for g1; centres 2 apart with radii 1 and probeR 1
		// give f0 = f1 = 0.5.
		final double x = g1.x0() - g0.x0(), y = g1.x1() - g0.x1(), z = g1.x2() - g0.x2(), // double precision !!!
			r1 = g1.x3(), r0 = g0.x3(), ll = x*x + y*y + z*z, l = Math.sqrt(ll), l2 = 2*l;	
		// Equals (r1 + probeR)^2 - (r0 + probeR)^2 expanded.
		final double tmp = r1*r1 - r0*r0 + 2*probeR*(r1 - r0); // double precision !!!
		final double f0 = (ll - tmp)/(l2*(r0 + probeR));
		final double f1 = (tmp + ll)/(l2*(r1 + probeR));
		// Coincident centres give 0/0 here.
		if (Double.isNaN(f0) || Double.isNaN(f1)) { // we shouldn't ever be here!  
			throw new ArithmeticException("Could not compute clip-plane");
		}
		return new Double4[] {
			new Double4(-x/l, -y/l, -z/l, f0),
			new Double4( x/l,  y/l,  z/l, f1)
		};
	}
	
	private static Double4 computeCircleClipPlane(Double3 v1, Double3 v2, Double3 axis, boolean convex) {
		// Subtracting f*axis, twice v1's projection on axis, mirrors v1 through the plane normal
		// to axis before v2 is added; components are rounded to float precision.
		final double f = 2*Vectors.dot(v1, axis)/Vectors.dot(axis, axis);
		final float s = convex ? -1 : 1;
		final double x = (float)(v1.x0() + v2.x0() - axis.x0()*f)*s;
		final double y = (float)(v1.x1() + v2.x1() - axis.x1()*f)*s;
		final double z = (float)(v1.x2() + v2.x2() - axis.x2()*f)*s;
		// w is half the squared length of (x, y, z), carrying the sign s.
		final double w = s*(float)(0.5*(x*x + y*y + z*z));
		return new Double4(x, y, z, w);
	}
}
