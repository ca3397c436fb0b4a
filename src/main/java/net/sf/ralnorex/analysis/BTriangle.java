package net.sf.ralnorex.analysis;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sf.ralnorex.structure.Shortcuts;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.tuples.Double3;
import net.sf.ralnorex.util.TriangulationUtil;
import net.sf.ralnorex.util.Vectors;

/**
 * The boundary triangle, with the general name "facet" to include numerous
 * degenerate configurations.
 */
public class BTriangle {
    // the cell slots remaining when the given slot is removed
    private static final int[][] REM = {
            {1, 2, 3},
            {0, 2, 3},
            {0, 1, 3},
            {0, 1, 2},
    };
    private final TriangulationData td;
    /**
     * Packs a cell and a slot, decoded by TriangulationUtil.cell and slot; the three vertices are
     * the cell's slots other than this one.
     */
    private final int cs;
    private final int group;
    private int selfIntersectionsSize;

    private final Double3 center;
    /**
     * Starts as a shared empty list and is only replaced by setIntersections.
     */
    private List<BTriangle> intersections;

    BTriangle(TriangulationData td, int cs, int groupId, Double3 center) {
        this.intersections = Collections.emptyList();
        this.td = td;
        this.cs = cs;
        this.group = groupId;
        this.center = center;
    }

    /**
     * Returns the boundary triangle center.
     *
     * @return the boundary triangle center
     */
    public Double3 getCenter() {
        return center;
    }

    int getGroup() {
        return group;
    }

    /**
     * Returns a global vertex identifier by the slot.
     *
     * @param slot the slot of interest, 0..2.
     * @return a global vertex identifier by the slot
     */
    public int getGlobalVertex(int slot) {
        // Maps slot 0..2 to the cell's slots while skipping the removed one; e.g. with cell slot 1
        // removed, slot 2 gives cell slot 3.
        return Shortcuts.cv(td, TriangulationUtil.cell(cs), REM[TriangulationUtil.slot(cs)][slot]);
    }

    /**
     * Returns the triangles this triangle intersects with.
     *
     * @return the triangles this triangle intersects with
     */
    public Collection<BTriangle> getIntersections() {
        return intersections;
    }

    void setIntersections(List<BTriangle> intersections) {
        this.intersections = intersections;
    }

    public int getSelfIntersectionsSize() {
        return selfIntersectionsSize;
    }

    void setSelfIntersectionsSize(int n) {
        selfIntersectionsSize = n;
    }

    /**
     * Returns the unit vector from the center to the center of the vertex in the given slot.
     *
     * @param slot the slot
     * @return the unit vector from the center to the vertex center
     */
    public Double3 getCornerVector(int slot) {
        // The vector is normalized, so only the direction from the center to the vertex center is
        // kept.
        return Vectors.normalize(Vectors.sub(Shortcuts.center(Shortcuts.vg(td, getGlobalVertex(slot))), getCenter()));
    }
}
