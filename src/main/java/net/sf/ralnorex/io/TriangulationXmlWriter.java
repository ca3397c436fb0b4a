/*
 * Serializes a Triangulation to XML on a caller-supplied stream using StAX. write(Triangulation)
 * first emits three explanatory header comments and a namespaced root element with a schema
 * location. It then writes the components, vertices and cells sections in that order. Each section
 * has a count attribute followed by one line per non-null element, and references to other
 * elements are written as numeric IDs obtained from Identification. Layout whitespace is injected
 * through writeIndent and writeEol. The Output-interface write wraps non-IO failures in
 * IOException, while flush and close act on the underlying stream.
 */
package net.sf.ralnorex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.ralnorex.TopologyException;
import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.structure.Component;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.TriangulationData;
import net.sf.ralnorex.structure.Vertex;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.Identification;

/**
 * Writes a triangulation in XML format to the output stream.
 */
public class TriangulationXmlWriter implements Output<TriangulationData> {
    
  /** The output stream. */
  private final OutputStream mOut;
  
  /**
   * Creates a new instance of <code>TriangulationXmlWriter</code>.
   */
  public TriangulationXmlWriter(OutputStream out) {
    // The stream is kept as given and each write creates a fresh XMLStreamWriter over it, so
    // writing several triangulations in turn puts several complete XML documents one after another
    // on the same stream.
    mOut = out;
  }
  
  /**
   * The three sections are written in the same order as the header comments that describe them:
   * components, then vertices, then cells.
   */
  public void write(Triangulation t) throws Exception {
    XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
    // The StAX writer is only flushed at the end, never closed here, so mOut stays open for
    // further writes or for close().
    XMLStreamWriter w = outputFactory.createXMLStreamWriter(mOut);

    w.writeStartDocument();
    writeEol(w);
    w.writeComment(Xml.COMPONENTS_COMMENT);
    writeEol(w);
    w.writeComment(Xml.VERTECES_COMMENT);
    writeEol(w);
    w.writeComment(Xml.CELLS_COMMENT);
    writeEol(w);
    String root = Xml.Tags.triangulation.toString();
    // Only the root uses the triangulation prefix and namespace; every nested element goes through
    // writeStartElement, which uses Xml.PREFIX and Xml.NS_URI instead.
    w.writeStartElement(Xml.TRIANGULATION_PREFIX, root, Xml.TRIANGULATION_NS_URI);
    // Namespace declarations and the schema-location attribute must come right after the root
    // start tag and before any child content or whitespace, since StAX only accepts them on an
    // open start tag.
    w.writeNamespace(Xml.XSI, "http://www.w3.org/2001/XMLSchema-instance");
    w.writeNamespace(Xml.TRIANGULATION_PREFIX, Xml.TRIANGULATION_NS_URI);
    w.writeAttribute(Xml.XSI, "http://www.w3.org/2001/XMLSchema-instance", Xml.SCHEMA_LOCATION,
        Xml.TRIANGULATION_SCHEMA_LOCATION);
    writeEol(w);
    
    // components
    writeComponents(t, w);
    
    // vertices
    writeVertices(t, w);
    
    // cells
    writeCells(t, w);
    
    w.writeEndElement();
    writeEol(w);
    w.writeEndDocument();
    // Flushing pushes buffered XML into mOut; without it part of the document could remain in the
    // StAX writer's buffer after write returns.
    w.flush();
  }

  @Override
  public void write(Object key, TriangulationData t) throws IOException {
    // The key is ignored and the data must actually be a Triangulation. A ClassCastException or
    // XMLStreamException is wrapped into an IOException, while an IOException passes through
    // unchanged.
    try {
      write((Triangulation) t);

    } catch (IOException ex) {
      throw ex;
      
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }
  
  @Override
  public void flush() throws IOException {
    // The null checks let flush and close be called on a writer built with a null stream without
    // failing.
    if (mOut != null) {
      mOut.flush();
    }
  }

  @Override
  public void close() throws IOException {
    if (mOut != null) {
      mOut.close();
    }
  }

  /**
   * Each vertex element carries an id attribute and the children c (incident cell ID), k (main
   * component ID), optional r (redundancy cause ID) and g (four geometry values). The count
   * attribute is the collection size, taken before null entries are skipped.
   */
  private void writeVertices(Triangulation t, XMLStreamWriter w) throws XMLStreamException {
    writeIndent(1, w);
    writeStartElement(Xml.Tags.vertices, w);
    writeAttribute(Xml.Tags.count, t.vertices().size(), w);
    writeEol(w);
    
    // One builder is reused for all element text; setLength(0) before each use discards the text
    // of the previous child.
    StringBuilder sb = new StringBuilder(100);
    for (Vertex v : t.vertices()) {
      if (v == null) continue;
      
      // start vertex
      writeIndent(2, w);
      writeStartElement(Xml.Tags.vertex, w);
      writeAttribute(Xml.Tags.id, Identification.identify(v), w);
      
      // c
      writeStartElement(Xml.Tags.c, w);
      sb.setLength(0);
      sb.append(Identification.identify(v.getCell()));
      w.writeCharacters(sb.toString());
      w.writeEndElement();
      
      // k
      writeStartElement(Xml.Tags.k, w);
      sb.setLength(0);
      sb.append(Identification.identify(v.getMainComponent()));
      w.writeCharacters(sb.toString());
      w.writeEndElement();
      
      // r, optional
      int rv_id = Identification.identify(v.getRedundancyCause());
      // The r element is written only when the identified ID differs from -1; otherwise it is left
      // out entirely.
      if (rv_id != -1) {
        writeStartElement(Xml.Tags.r, w);
        sb.setLength(0);
        sb.append(rv_id);
        w.writeCharacters(sb.toString());
        w.writeEndElement();
      }
      
      // g
      writeStartElement(Xml.Tags.g, w);
      sb.setLength(0);
      w.writeCharacters(append(sb, v.getGeometry()).toString());
      w.writeEndElement();
      
      // end vertex
      w.writeEndElement();
      writeEol(w);
    }
    
    // end vertices
    writeIndent(1, w);
    w.writeEndElement();
    writeEol(w);
  }

  /**
   * Cells follow the same pattern as vertices: an id attribute, then v with the four vertex IDs, c
   * with the four neighbor IDs, k with the component ID and g with the geometry. Position i in v
   * and c corresponds to getVertex(i) and getNeighbor(i).
   */
  private void writeCells(Triangulation t, XMLStreamWriter w) throws XMLStreamException {
    writeIndent(1, w);
    writeStartElement(Xml.Tags.cells, w);
    writeAttribute(Xml.Tags.count, t.cells().size(), w);
    writeEol(w);
    
    StringBuilder sb = new StringBuilder(100);
    for (Cell c : t.cells()) {
      if (c == null) continue;

      // cell[id]
      writeIndent(2, w);
      writeStartElement(Xml.Tags.cell, w);
      writeAttribute(Xml.Tags.id, Identification.identify(c), w);

      // vertices
      writeStartElement(Xml.Tags.v, w);
      sb.setLength(0);
      w.writeCharacters(append(sb, identifyVertices(c)).toString());
      w.writeEndElement();

      // neighbors
      writeStartElement(Xml.Tags.c, w);
      sb.setLength(0);
      w.writeCharacters(append(sb, identifyNeighbors(c)).toString());
      w.writeEndElement();

      // component
      writeStartElement(Xml.Tags.k, w);
      sb.setLength(0);
      w.writeCharacters(sb.append(Identification.identify(c.getComponent())).toString());
      w.writeEndElement();

      // geometry
      writeStartElement(Xml.Tags.g, w);
      sb.setLength(0);
      w.writeCharacters(append(sb, c.getGeometry()).toString());
      w.writeEndElement();

      // end cell[id]
      w.writeEndElement();
      writeEol(w);
    }

    // end cells
    writeIndent(1, w);
    w.writeEndElement();
    writeEol(w);
  }

  /**
   * Each component element lists its two hierarchy vertex IDs in v, its cell ID in c and its
   * parent ID in k. The parent is computed by getParent from the hierarchy vertices, and a
   * TopologyException raised there does not abort the export.
   */
  private void writeComponents(Triangulation t, XMLStreamWriter w) throws XMLStreamException {
    Collection<? extends Component> components = t.components();
    writeIndent(1, w);
    writeStartElement(Xml.Tags.components, w);
    writeAttribute(Xml.Tags.count, components.size(), w);
    writeEol(w);
    
    StringBuilder sb = new StringBuilder(100);
    for (Component component : components) {
      if (component == null) continue;
      
      // start component
      writeIndent(2, w);
      writeStartElement(Xml.Tags.component, w);
      writeAttribute(Xml.Tags.id, Identification.identify(component), w);

      // vertex
      writeStartElement(Xml.Tags.v, w);
      sb.setLength(0);
      sb.append(Identification.identify(component.getHierarchyVertex(0)));
      sb.append(" ");
      sb.append(Identification.identify(component.getHierarchyVertex(1)));
      w.writeCharacters(sb.toString());
      w.writeEndElement();
      
      // cell
      writeStartElement(Xml.Tags.c, w);
      sb.setLength(0);
      w.writeCharacters(sb.append(Identification.identify(component.getCell())).toString());
      w.writeEndElement();

      // k, parent component
      writeStartElement(Xml.Tags.k, w);
      boolean isInvalidHierarchy = false;
      String text3 = null;
      // When getParent rejects the hierarchy, k receives the text "-1 " followed by an XML comment
      // inside the element. The document stays well formed and the problem remains visible in the
      // output.
      try {
        text3 = String.valueOf(Identification.identify(component.getParent()));
      } catch (TopologyException ex) {
        text3 = String.valueOf(-1) + " ";
        isInvalidHierarchy = true;
      }
      w.writeCharacters(text3);
      if (isInvalidHierarchy) {
        w.writeComment("Invalid hierarchy");
      }
      w.writeEndElement();

      // end component
      w.writeEndElement();
      writeEol(w);
    }
    
    // end components
    writeIndent(1, w);
    w.writeEndElement();
    writeEol(w);
  }
  
  
  /**
   * writeDTD writes its string unescaped, which is used here to insert raw indentation and
   * newlines between elements; no actual DTD is produced.
   */
  private static void writeIndent(int n, XMLStreamWriter w) throws XMLStreamException {
    for (int i = 0; i < n; ++i) { w.writeDTD(Xml.INDENT); }
  }
  
  private static void writeEol(XMLStreamWriter w) throws XMLStreamException {
    w.writeDTD("\n");
  }

  private static void writeStartElement(Xml.Tags name, XMLStreamWriter w) throws XMLStreamException {
    w.writeStartElement(Xml.PREFIX, name.toString(), Xml.NS_URI);
  }

  private static void writeAttribute(Xml.Tags name, int value, XMLStreamWriter w) throws XMLStreamException {
    w.writeAttribute(name.toString(), String.valueOf(value));
  }

  /**
   * Appends x0, x1, x2 and x3 in that order in xsd:double lexical form, separated by single spaces
   * with no trailing separator.
   */
  private static StringBuilder append(StringBuilder sb, Double4 data) {
    sb.append(DatatypeConverter.printDouble(data.x0()));
    sb.append(" ");
    sb.append(DatatypeConverter.printDouble(data.x1()));
    sb.append(" ");
    sb.append(DatatypeConverter.printDouble(data.x2()));
    sb.append(" ");
    sb.append(DatatypeConverter.printDouble(data.x3()));

    return sb;
  }

  /**
   * Joins the IDs with single spaces and no trailing separator, so {4, 7, 9, 2} becomes "4 7 9 2".
   * An empty array appends nothing, which the length check needs to avoid reading data[-1].
   */
  private static StringBuilder append(StringBuilder sb, int[] data) {
    if (data.length > 0) {
      for (int i = 0; i < data.length-1; ++i) {
        sb.append(DatatypeConverter.printLong(data[i])).append(" ");
      }
      sb.append(DatatypeConverter.printLong(data[data.length-1]));
    }
    return sb;
  }

  /**
   * Provides IDs of all vertices of the given cell.
   * 
   * @param c the cell
   * 
   * @return the cell vertex IDs
   */
  private static int[] identifyVertices(Cell c) {
    return new int[] {
        Identification.identify(c.getVertex(0)),
        Identification.identify(c.getVertex(1)),
        Identification.identify(c.getVertex(2)),
        Identification.identify(c.getVertex(3))
    };
  }

  /**
   * Provides IDs of all neighbors of the given cell.
   * 
   * @param c the cell
   * 
   * @return the neighbor IDs
   */
  private static int[] identifyNeighbors(Cell c) {
    return new int[] {
        Identification.identify(c.getNeighbor(0)),
        Identification.identify(c.getNeighbor(1)),
        Identification.identify(c.getNeighbor(2)),
        Identification.identify(c.getNeighbor(3))
    };
  }

  
  /**
   * Holds the three header comment strings; tags, prefixes, namespace URIs and the indent used
   * above come from TriangulationXmlConstants.
   */
  private interface Xml extends TriangulationXmlConstants {
    
    public static final String VERTECES_COMMENT = " vertex: c - incident cell, k - main component, " + "r - redundancy causing vertex, g - geometry (x y z w) ";
    
    public static final String CELLS_COMMENT = " cell: v - four vertices, c - four neighboring cells, k - component, g - geometry (x y z w) ";

    public static final String COMPONENTS_COMMENT = " component: v - two hierarchy vertices, c - initial cell, k - parent component ";
  }
}
