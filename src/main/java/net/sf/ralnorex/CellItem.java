/*
 * Wraps a Cell as a hash-map key identified by its four vertex IDs slot by slot plus, for a
 * non-degenerate cell, its orientation, so the same vertices with opposite orientation give
 * distinct keys. The hash is fixed at construction, so the wrapped cell's vertices and orientation
 * must not change while it is used as a key.
 */
package net.sf.ralnorex;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.tuples.Integer4;
import net.sf.ralnorex.util.Identification;

class CellItem
{
    private final Cell mItem;
    private final int mHashCode;

    CellItem(Cell cell) {
        int i0 = Identification.identify(cell.getVertex(0));
        int i1 = Identification.identify(cell.getVertex(1));
        int i2 = Identification.identify(cell.getVertex(2));
        int i3 = Identification.identify(cell.getVertex(3));

        mItem = cell;
        // Orientation is shifted into the top bits and XORed in: 1<<30 is 0x40000000 and -1<<30 is
        // 0xC0000000, so opposite orientations hash differently; degenerate cells ignore
        // orientation.
        mHashCode = new Integer4(i0,i1,i2,i3).hashCode() ^
                (mItem.getDegeneracy() != 0 ? 0 : (mItem.getOrientation() << 30));
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        CellItem other = (CellItem)obj;

        // Items with different hashes cannot be equal, so this rejects most mismatches before
        // reading vertices.
        if (mHashCode != other.mHashCode) return false;

        Cell item1 = mItem;
        Cell item2 = other.mItem;

        int i1v0 = Identification.identify(item1.getVertex(0)),
            i1v1 = Identification.identify(item1.getVertex(1)),
            i1v2 = Identification.identify(item1.getVertex(2)),
            i1v3 = Identification.identify(item1.getVertex(3));

        int i2v0 = Identification.identify(item2.getVertex(0)),
            i2v1 = Identification.identify(item2.getVertex(1)),
            i2v2 = Identification.identify(item2.getVertex(2)),
            i2v3 = Identification.identify(item2.getVertex(3));

        final boolean equalVertices =
                i1v0 == i2v0 && i1v1 == i2v1 && i1v2 == i2v2 && i1v3 == i2v3;

        if (!equalVertices) return false;

        // Orientation is compared only when this item's cell is non-degenerate.
        if (mItem.getDegeneracy() == 0 && mItem.getOrientation() != other.mItem.getOrientation()) {
           return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("V=")
          .append(Identification.identify(mItem.getVertex(0))).append(" ")
          .append(Identification.identify(mItem.getVertex(1))).append(" ")
          .append(Identification.identify(mItem.getVertex(2))).append(" ")
          .append(Identification.identify(mItem.getVertex(3))).append(", ");

        sb.append("O=").append(mItem.getOrientation()).append(", ");
        sb.append("G=").append(mItem.getGeometry());
        return sb.toString();
    }
}
