package net.sf.ralnorex.util;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.tuples.Double3;

/**
 * Compares two vectors by angle between them and a given start vector. It
 * includes x, y, z only.
 */
public class AngularComparer {

    /**
     * Stays null until initialize. Before that, every accessor and compare throws
     * NullPointerException.
     */
    private AngularComparator cmp = null;

    @Deprecated
    public AngularComparer() {
    }

    @Deprecated
    public AngularComparer(AngularComparer a) {
        // The copy gets its own comparator over the same vectors, or null if a was not
        // initialized.
        cmp = a.cmp == null ? null : new AngularComparator(a.cmp);
    }

    @Deprecated
    public Double3 getOrigin() {
        return cmp.getOrigin();
    }

    @Deprecated
    public Double3 getStart() {
        return cmp.getStart();
    }

    @Deprecated
    public int compare(Double3 va, Double3 vb) throws ArithmeticException {
        return cmp.compare(va, vb);
    }

    @Deprecated
    public void initialize(Cell c, int slot) throws IllegalArgumentException {
        cmp = AngularComparatorFactory.getInstance().create(c, slot);
    }

}
