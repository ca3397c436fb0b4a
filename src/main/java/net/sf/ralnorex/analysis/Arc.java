/*
 * Holds two planes, each as four floats narrowed from a Double4, and writes either one into a
 * FloatBuffer at a caller-chosen offset with absolute puts, so the buffer's position is left
 * unchanged.
 */
package net.sf.ralnorex.analysis;

import java.nio.FloatBuffer;

import net.sf.ralnorex.tuples.Double4;

public class Arc {
    /**
     * Components 0 to 3 of the sphere clip plane; cx to cw hold those of the circle clip plane.
     */
    float sx, sy, sz, sw;
    float cx, cy, cz, cw;

    public Arc(Double4 scp, Double4 ccp) {
        sx = (float) scp.x0();
        sy = (float) scp.x1();
        sz = (float) scp.x2();
        sw = (float) scp.x3();
        cx = (float) ccp.x0();
        cy = (float) ccp.x1();
        cz = (float) ccp.x2();
        cw = (float) ccp.x3();
    }

    public void copySphereClipPlane(FloatBuffer dst, int offset) {
        dst.put(offset + 0, sx);
        dst.put(offset + 1, sy);
        dst.put(offset + 2, sz);
        dst.put(offset + 3, sw);
    }

    public void copyCircleClipPlane(FloatBuffer dst, int offset) {
        dst.put(offset + 0, cx);
        dst.put(offset + 1, cy);
        dst.put(offset + 2, cz);
        dst.put(offset + 3, cw);
    }
}
