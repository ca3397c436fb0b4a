/*
 * Builds a Triangulation from an XML stream in one StAX pass and then links its parts. Each start
 * element moves a state machine (XmlPosition) from the position on top of a stack to a child
 * position. Entering a component, vertex or cell adds that object to the triangulation and appends
 * a Links record. Entering one of their child elements parses its text into that record or, for
 * geometry, sets it on the object at once. Cross-references are stored only as indices while
 * parsing, because an element may name an object that appears later; after the stream ends,
 * records resolve them into handles in document order, and component parent links come last.
 */
package net.sf.ralnorex.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Stack;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.sf.ralnorex.io.TriangulationXmlConstants.Tags;
import net.sf.ralnorex.structure.CellHandle;
import net.sf.ralnorex.structure.ComponentHandle;
import net.sf.ralnorex.structure.Triangulation;
import net.sf.ralnorex.structure.VertexHandle;
import net.sf.ralnorex.tuples.Double4;

public class TriangulationXmlReader implements Input<Triangulation> {

	private static interface Xml extends TriangulationXmlConstants {
	}

	private final InputStream mInputStream;

	/**
	 * Per-read parse state. The stack mirrors the open elements as positions, and links queues one
	 * record per vertex, cell or component in document order.
	 */
	private static class Context {

		final XMLStreamReader reader;
		final Triangulation triangulation;

		Context(XMLStreamReader reader, Triangulation triangulation) {
			this.reader = reader;
			this.triangulation = triangulation;
		}
		final Stack<XmlPosition> stack = new Stack<>();

		final LinkedList<Links> links = new LinkedList<>();
	}

	/**
	 * A position missing from its parent's table maps to unknown, which has no table of its own.
	 * Any unrecognised element, and everything nested inside it, is therefore skipped. Only
	 * positions that override action do work on entry.
	 */
	private static enum XmlPosition {

		document,
		triangulation,
		components,
		cells,
		vertices,
		component {
					@Override
					void action(Context c) throws Exception {
						actionNewComponent(c);
					}
				},
		component_v {
					@Override
					void action(Context c) throws Exception {
						actionSetComponentBB(c);
					}
				},
		component_c {
					@Override
					void action(Context c) throws Exception {
						actionSetComponentCell(c);
					}
				},
		component_k {
					@Override
					void action(Context c) throws Exception {
						actionSetComponentParent(c);
					}
				},
		vertex {
					@Override
					void action(Context c) throws Exception {
						actionNewVertex(c);
					}
				},
		vertex_r {
					@Override
					void action(Context c) throws Exception {
						actionSetVertexRedundancyCause(c);
					}
				},
		vertex_k {
					@Override
					void action(Context c) throws Exception {
						actionSetVertexComponent(c);
					}
				},
		vertex_c {
					@Override
					void action(Context c) throws Exception {
						actionSetVertexCell(c);
					}
				},
		vertex_g {
					@Override
					void action(Context c) throws Exception {
						actionSetVertexGeometry(c);
					}
				},
		cell {
					@Override
					void action(Context c) throws Exception {
						actionNewCell(c);
					}
				},
		cell_v {
					@Override
					void action(Context c) throws Exception {
						actionSetCellVertices(c);
					}
				},
		cell_c {
					@Override
					void action(Context c) throws Exception {
						actionSetCellNeighbors(c);
					}
				},
		cell_k {
					@Override
					void action(Context c) throws Exception {
						actionSetCellComponent(c);
					}
				},
		cell_g {
					@Override
					void action(Context c) throws Exception {
						actionSetCellGeometry(c);
					}
				},
		unknown;

		static {
			document.mNext.put(Tags.triangulation, triangulation);
			triangulation.mNext.put(Tags.cells, cells);
			triangulation.mNext.put(Tags.components, components);
			triangulation.mNext.put(Tags.vertices, vertices);
			components.mNext.put(Tags.component, component);
			cells.mNext.put(Tags.cell, cell);
			vertices.mNext.put(Tags.vertex, vertex);
			component.mNext.put(Tags.v, component_v);
			component.mNext.put(Tags.c, component_c);
			component.mNext.put(Tags.k, component_k);
			vertex.mNext.put(Tags.k, vertex_k);
			vertex.mNext.put(Tags.c, vertex_c);
			vertex.mNext.put(Tags.r, vertex_r);
			vertex.mNext.put(Tags.g, vertex_g);
			cell.mNext.put(Tags.v, cell_v);
			cell.mNext.put(Tags.c, cell_c);
			cell.mNext.put(Tags.k, cell_k);
			cell.mNext.put(Tags.g, cell_g);
		}

		private EnumMap<Tags, XmlPosition> mNext
				= new EnumMap<>(Tags.class);

		XmlPosition next(Tags tag) {
			XmlPosition s = mNext.get(tag);
			return s != null ? s : unknown;
		}

		void action(Context ctx) throws Exception {
		}

	}

	/**
	 * Holds the indices collected for one parsed object, where -1 in any field means absent. The
	 * from* helpers return the most recently added record. That record is the enclosing object,
	 * because child positions are reachable only inside it. They throw IllegalStateException if
	 * the record has another type.
	 */
	private static abstract class Links {

		int currXmlID = -1;
		int currTriangID = -1;

		abstract void buildLinks(Triangulation t);

		static LinksFromVertex fromVertex(Context ctx) {
			Links links = ctx.links.getLast();
			if (!(links instanceof LinksFromVertex)) {
				throw new IllegalStateException("Expected a vertex.");
			}
			return (LinksFromVertex) links;
		}

		static LinksFromCell fromCell(Context ctx) {
			Links links = ctx.links.getLast();
			if (!(links instanceof LinksFromCell)) {
				throw new IllegalStateException("Expected a cell.");
			}
			return (LinksFromCell) links;
		}

		static LinksFromComponent fromComponent(Context ctx) {
			Links links = ctx.links.getLast();
			if (!(links instanceof LinksFromComponent)) {
				throw new IllegalStateException("Expected a component.");
			}
			return (LinksFromComponent) links;
		}
	}

	private static class LinksFromVertex extends Links {

		int cellID = -1;
		int componentID = -1;
		int redundancyCause = -1;

		@Override
		void buildLinks(Triangulation t) {

			VertexHandle vh = getVertex(t, currTriangID);

			// The cell and main component are set even when absent, as null, while the redundancy
			// cause is set only when it was given.
			t.setCell(vh, getCell(t, cellID));
			t.setMainCompnent(
					vh, getComponent(t, componentID));
			if (redundancyCause != -1) {
				t.setRedundancyCause(vh, getVertex(t, redundancyCause));
			}
		}
	}

	private static class LinksFromComponent extends Links {

		/**
		 * These default to -1, so a component without the matching child element links to null.
		 */
		int cellID = -1;
		int vaID = -1;
		int vbID = -1;
		/**
		 * Not used by buildLinks. read adds parent links only after all records are resolved.
		 */
		int parentID = -1;

		@Override
		void buildLinks(Triangulation t) {
			ComponentHandle k = getComponent(t, currTriangID);
			t.setCell(k, getCell(t, cellID));
			t.setHierarchyVertex(k, 0, getVertex(t, vaID));
			t.setHierarchyVertex(k, 1, getVertex(t, vbID));
		}
	}

	private static final class LinksFromCell extends Links {

		int v0 = -1;
		int v1 = -1;
		int v2 = -1;
		int v3 = -1;
		int n0 = -1;
		int n1 = -1;
		int n2 = -1;
		int n3 = -1;
		int componentID = -1;

		@Override
		void buildLinks(Triangulation t) {

			CellHandle c = getCell(t, currTriangID);

			// Slot k of the vertices and neighbours is taken from vk and nk, and absent entries
			// become null.
			t.setVertex(c, 0, getVertex(t, v0));
			t.setVertex(c, 1, getVertex(t, v1));
			t.setVertex(c, 2, getVertex(t, v2));
			t.setVertex(c, 3, getVertex(t, v3));
			t.setNeighbor(c, 0, getCell(t, n0));
			t.setNeighbor(c, 1, getCell(t, n1));
			t.setNeighbor(c, 2, getCell(t, n2));
			t.setNeighbor(c, 3, getCell(t, n3));
			t.setComponent(c, getComponent(t, componentID));
		}

	}

	public TriangulationXmlReader(InputStream in) {
		mInputStream = in;
	}

	public Triangulation read() throws Exception {

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// no DTDs or external entities in untrusted input
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		XMLStreamReader reader
				= factory.createXMLStreamReader(mInputStream);

		Triangulation qt = new Triangulation();

		Context ctx = new Context(reader, qt);
		ctx.stack.push(XmlPosition.document);

		// Tracks element names separately, so each end tag can be checked against its start tag.
		Stack<QName> elStack = new Stack<>();

		while (reader.hasNext()) {

			reader.next();

			if (reader.isStartElement()) {
				QName startElementName = reader.getName();
				elStack.push(startElementName);
				onStartElement(ctx);
			}

			// This is deliberately not an else branch. Leaf actions call getElementText, which
			// leaves the reader on the matching end element, so that element is closed in the same
			// iteration. Without this the stacks would drift out of step. Example: <g>1 2 3 4</g>
			// is opened, parsed and popped in a single pass.
			if (reader.isEndElement()) {
				onEndElement(ctx);
				QName startElementName = elStack.pop();
				QName endElementName = reader.getName();
				if (!startElementName.equals(endElementName)) {
					throw new XMLStreamException(
							"Expected end element '" + endElementName + "' instead of '" + startElementName
							+ "'", reader.getLocation());
				}
			}
		}

		LinkedList<? extends Links> links = ctx.links;
		LinkedList<LinksFromComponent> components = new LinkedList<>();
		// Records are removed first in, first out, which resolves them in document order.
		// Component records are kept for the parent pass.
		while (!links.isEmpty()) {
			Links l = links.remove();
			l.buildLinks(qt);
			if (l instanceof LinksFromComponent) {
				components.add((LinksFromComponent) l);
			}
		}
		// Children are added once every link is in place, since addChild checks the parent
		// through the hierarchy vertices' main components.
		for (LinksFromComponent k : components) {
			if (k.parentID != -1) {
				qt.addChild(getComponent(qt, k.parentID), getComponent(qt, k.currTriangID));
			}
		}

		return qt;
	}

	@Override
	public Triangulation read(Object key) throws IOException {
		try {
			return read();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	@Override
	/**
	 * Closes the {@code InputStream} that this instance reads from.
	 */
	public void close() throws IOException {
		if (mInputStream != null) {
			mInputStream.close();
		}
	}

	private void onStartElement(Context ctx) throws Exception {

		// Only the local name is used, so namespaces and prefixes do not affect matching.
		String elName = ctx.reader.getLocalName();
		Tags tag = Tags.findTag(elName);

		XmlPosition oldPos = ctx.stack.peek();

		// next never returns null, since an unknown tag maps to unknown. A null from findTag is
		// treated by EnumMap.get as a missing key.
		XmlPosition newPos = oldPos.next(tag);
		assert newPos != null;
		ctx.stack.push(newPos);

		newPos.action(ctx);
	}

	private void onEndElement(Context ctx) {
		ctx.stack.pop();
	}

	static Double4 parseCoordinates4(String text) {

		// Splits on single whitespace characters. "1 2 3 4" gives four tokens, but a doubled space
		// gives five, which fails the count check.
		String[] tokens = text.trim().split("\\s");

		if (tokens.length != 4) {
			throw new NumberFormatException("Expected four fields, got "
					+ tokens.length);
		}

		double x0 = DatatypeConverter.parseDouble(tokens[0]);
		double x1 = DatatypeConverter.parseDouble(tokens[1]);
		double x2 = DatatypeConverter.parseDouble(tokens[2]);
		double x3 = DatatypeConverter.parseDouble(tokens[3]);

		return new Double4(x0, x1, x2, x3);
	}

	static int[] parseIndices4(String text) {

		String[] tokens = text.trim().split("\\s");

		if (tokens.length != 4) {
			throw new NumberFormatException("Expected four fields, got "
					+ tokens.length);
		}

		int x0 = parseIndex(tokens[0]);
		int x1 = parseIndex(tokens[1]);
		int x2 = parseIndex(tokens[2]);
		int x3 = parseIndex(tokens[3]);

		return new int[]{x0, x1, x2, x3};
	}

	static int[] parseIndices2(String text) {

		String[] tokens = text.trim().split("\\s");

		if (tokens.length != 2) {
			throw new NumberFormatException("Expected two fields, got "
					+ tokens.length);
		}

		int x0 = parseIndex(tokens[0]);
		int x1 = parseIndex(tokens[1]);

		return new int[]{x0, x1};
	}

	/**
	 * Parses as a long first, so a value outside 32 bits gets a clear message. For example,
	 * 3000000000 is rejected, while -1 passes and later means absent.
	 */
	static int parseIndex(String text) {
		long val = DatatypeConverter.parseLong(text);
		if (!(val >= Integer.MIN_VALUE && val <= Integer.MAX_VALUE)) {
			throw new NumberFormatException(
					"Index too big - only 32-bit signed integers are supported.");
		}
		return (int) val;
	}

	/**
	 * The newest vertex sits at position size - 1. A g element is reached only inside a vertex
	 * element, so this is the vertex it describes, and its geometry needs no deferred link.
	 */
	private static VertexHandle lastVertex(Triangulation t) {
		return getVertex(t, t.vertices().size() - 1);
	}

	private static CellHandle lastCell(Triangulation t) {
		return getCell(t, t.cells().size() - 1);
	}

	private static void actionNewComponent(Context ctx) {
		String id = ctx.reader.getAttributeValue(
				null, Tags.id.toString());
		LinksFromComponent links = new LinksFromComponent();
		// currTriangID is still -1 here, so a missing id attribute gives currXmlID -1. The ID from
		// the new handle is what buildLinks later looks up.
		links.currXmlID = id != null ? parseIndex(id) : links.currTriangID;
		links.currTriangID = ctx.triangulation.addNewComponent().getID();
		ctx.links.addLast(links);
	}

	private static void actionNewVertex(Context ctx) {
		String id = ctx.reader.getAttributeValue(
				null, Tags.id.toString());
		LinksFromVertex links = new LinksFromVertex();
		links.currXmlID = id != null ? parseIndex(id) : links.currTriangID;
		links.currTriangID = ctx.triangulation.addNewVertex().getID();
		ctx.links.addLast(links);
	}

	private static void actionNewCell(Context ctx) {
		String id = ctx.reader.getAttributeValue(
				null, Tags.id.toString());
		LinksFromCell links = new LinksFromCell();
		links.currXmlID = id != null ? parseIndex(id) : links.currTriangID;
		links.currTriangID = ctx.triangulation.addNewCell().getID();
		ctx.links.addLast(links);
	}

	private static void actionSetComponentBB(Context ctx) throws Exception {

		LinksFromComponent links = Links.fromComponent(ctx);

		// Expects exactly two indices, which become hierarchy vertices 0 and 1.
		int[] tmp = parseIndices2(ctx.reader.getElementText());
		links.vaID = tmp[0];
		links.vbID = tmp[1];
	}

	private static void actionSetComponentCell(Context ctx) throws Exception {
		Links.fromComponent(ctx).cellID
				= parseIndex(ctx.reader.getElementText());
	}

	private static void actionSetComponentParent(Context ctx)
			throws Exception {
		Links.fromComponent(ctx).parentID
				= parseIndex(ctx.reader.getElementText());
	}

	private static void actionSetVertexGeometry(Context ctx)
			throws Exception {
		Triangulation t = ctx.triangulation;
		VertexHandle v = lastVertex(t);
		t.setGeometry(v, parseCoordinates4(ctx.reader.getElementText()));
	}

	private static void actionSetVertexRedundancyCause(Context ctx)
			throws Exception {
		Links.fromVertex(ctx).redundancyCause
				= parseIndex(ctx.reader.getElementText());
	}

	private static void actionSetVertexComponent(Context ctx)
			throws Exception {
		Links.fromVertex(ctx).componentID
				= parseIndex(ctx.reader.getElementText());
	}

	private static void actionSetVertexCell(Context ctx)
			throws Exception {
		Links.fromVertex(ctx).cellID
				= parseIndex(ctx.reader.getElementText());
	}

	private static void actionSetCellVertices(Context ctx)
			throws Exception {

		LinksFromCell links = Links.fromCell(ctx);

		// Four vertex indices, one for each cell slot 0 to 3. The neighbour element uses the same
		// format.
		int[] v = parseIndices4(ctx.reader.getElementText());
		links.v0 = v[0];
		links.v1 = v[1];
		links.v2 = v[2];
		links.v3 = v[3];
	}

	private static void actionSetCellNeighbors(Context ctx)
			throws Exception {

		LinksFromCell links = Links.fromCell(ctx);

		int[] n = parseIndices4(ctx.reader.getElementText());
		links.n0 = n[0];
		links.n1 = n[1];
		links.n2 = n[2];
		links.n3 = n[3];
	}

	private static void actionSetCellComponent(Context ctx)
			throws Exception {
		Links.fromCell(ctx).componentID
				= parseIndex(ctx.reader.getElementText());
	}

	private static void actionSetCellGeometry(Context ctx) throws Exception {
		Triangulation t = ctx.triangulation;
		CellHandle c = lastCell(t);
		t.setGeometry(c, parseCoordinates4(ctx.reader.getElementText()));
	}

	/**
	 * -1 maps to null, and any other value is passed unchanged to get. References are therefore
	 * positions in the triangulation's lists, not values of the id attribute.
	 */
	private static VertexHandle getVertex(Triangulation t, int id) {
		return id != -1 ? t.vertices().get(id) : null;
	}

	private static CellHandle getCell(Triangulation t, int id) {
		return id != -1 ? t.cells().get(id) : null;
	}

	private static ComponentHandle getComponent(Triangulation t, int id) {
		return id != -1 ? t.components().get(id) : null;
	}

}
