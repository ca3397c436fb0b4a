/*
 * Mutable holder for the parameters of one torus: center, rotational axis, two normal vectors, two
 * limits, two radii and a convexity flag. They are set through grouped setters and written out as
 * floats into a FloatBuffer. Each copy method uses absolute puts at offset, offset+1 and so on, so
 * the buffer position is unchanged and several tori can be packed at chosen offsets. Fields never
 * set read as 0 and false.
 */
package net.sf.ralnorex.analysis;

import java.nio.FloatBuffer;

public class TorusParams {
	private float cx, cy, cz;	// center
	private float ax, ay, az;	// rotational axis
	private float minorR, majorR;
	private float limA, limB;
	/**
	 * Components of the first normal, written by copyNormalA; vx, vy and vz below are the second,
	 * written by copyNormalB.
	 */
	private float ux, uy, uz;
	private float vx, vy, vz;
	private boolean convexityFlag;
	
	public void setCenter(float cx, float cy, float cz) {
		this.cx = cx;
		this.cy = cy;
		this.cz = cz;
	}
	
	public void setAxis(float ax, float ay, float az) {
		this.ax = ax;
		this.ay = ay;
		this.az = az;
	}		
	
	public void setNormals(float ux, float uy, float uz, float vx, float vy, float vz) {
		this.ux = ux;
		this.uy = uy;
		this.uz = uz;
		this.vx = vx;
		this.vy = vy;
		this.vz = vz;
	}		
	
	public void setLimits(float limA, float limB) {
		this.limA = limA;
		this.limB = limB;
	}
	
	public void setRadii(float minorRadius, float majorRadius) {
		this.minorR = minorRadius;
		this.majorR = majorRadius;	
	}
	
	public void setConvexityFlag(boolean convexityFlag) {
		this.convexityFlag = convexityFlag;
	}
	
	public void copyCenter( FloatBuffer buffer, int offset ) {
		buffer.put( offset+0, cx );
		buffer.put( offset+1, cy );
		buffer.put( offset+2, cz );
	}

	public void copyAxis( FloatBuffer buffer, int offset ) {
		buffer.put( offset+0, ax );
		buffer.put( offset+1, ay );
		buffer.put( offset+2, az );
	}
	
	public void copyNormalA( FloatBuffer buffer, int offset ) {
		buffer.put( offset+0, ux );
		buffer.put( offset+1, uy );
		buffer.put( offset+2, uz );
	}
	
	public void copyNormalB( FloatBuffer buffer, int offset ) {
		buffer.put( offset+0, vx );
		buffer.put( offset+1, vy );
		buffer.put( offset+2, vz );
	}	
	
	public void copyLimits( FloatBuffer buffer, int offset ) {
		buffer.put( offset+0, limA );
		buffer.put( offset+1, limB );
	}	
	
	/**
	 * Minor radius goes at offset and major radius at offset+1, the same order as setRadii takes
	 * them.
	 */
	public void copyRadii( FloatBuffer buffer, int offset ) {
		buffer.put( offset+0, minorR );
		buffer.put( offset+1, majorR );
	}	
	
	public void copyConvexityFlag( FloatBuffer buffer, int offset ) {
		// The flag is encoded as 1f or 0f so it can share the float buffer with the other
		// parameters.
		buffer.put( offset, (convexityFlag) ? 1f : 0f );
	}
}
