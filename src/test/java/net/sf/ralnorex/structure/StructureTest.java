package net.sf.ralnorex.structure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import net.sf.ralnorex.tuples.Double4;

class StructureTest {

    @Test
    void bigBrotherTieGoesToHigherId() {
        // Vertex hash codes change the set order from run to run; the pick must not.
        for (int run = 0; run < 50; run++) {
            Triangulation t = new Triangulation();
            for (Double4 g : new Double4[] { new Double4(0, 0, 0, 1), new Double4(0, 0, 0, 1),
                    new Double4(-3, 0, 0, 0.5), new Double4(3, 0, 0, 0.5) }) {
                t.setGeometry(t.addNewVertex(), g);
            }
            Cell c = t.addNewCell();
            for (int s = 1; s < 4; s++) {
                t.setVertex(c, s, t.vertices().get(s));
            }
            ComponentInfo info = new ComponentInfo();
            info.update(c);
            assertArrayEquals(new int[] { 1, 3 }, info.findBigBrothers());
        }
    }
}
