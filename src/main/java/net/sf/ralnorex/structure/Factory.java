/*
 * Creates vertices, cells and components; each overload with arguments first builds a bare element
 * through the matching no-argument creator, then sets geometry, vertex slots 0 to 3 and, if given,
 * orientation. A subclass can override the bare creators to supply other element types, and the
 * overloads still fill them in. DEFAULT is one shared instance.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;

public class Factory {
    public static final Factory DEFAULT = new Factory();
    
    protected Factory() {}
    
    public Vertex createVertex() {
        return new DefaultVertex();
    }
    
    public Vertex createVertex(Double4 geometry) {
        // Going through the overridable no-argument creator keeps a subclass's vertex type.
        Vertex vertex = createVertex();
        vertex.setGeometry(geometry);
        return vertex;
    }

    
    public Cell createCell() {
        return new DefaultCell();
    }
    
    public Cell createCell(Double4 geometry, Vertex vertex0, Vertex vertex1, Vertex vertex2, Vertex vertex3) {
        Cell cell = createCell();
        cell.setGeometry(geometry);
        cell.setVertex(0, vertex0);
        cell.setVertex(1, vertex1);
        cell.setVertex(2, vertex2);
        cell.setVertex(3, vertex3);
        return cell;
    }
    
    public Cell createCell(Double4 geometry, Vertex vertex0, Vertex vertex1, Vertex vertex2, Vertex vertex3, int orientation) {
        // Orientation is set last, after the five-argument overload has set geometry and all four
        // vertex slots.
        Cell cell = createCell(geometry, vertex0, vertex1, vertex2, vertex3);
        cell.setOrientation(orientation);
        return cell;
    }
    
    
    public Component createComponent() {
        return new DefaultComponent();
    }
}
