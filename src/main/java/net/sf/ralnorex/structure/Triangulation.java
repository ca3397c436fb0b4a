/*
 * Stores a three-dimensional triangulation as three lists of vertices, cells and components, where
 * each element's ID is kept equal to its list index. It exposes that data through
 * TriangulationData as Array2D views that read the lists live. Handles are resolved to elements by
 * index. Every setter goes through modify, so the unmodifiable subclass, which shares the same
 * lists, can refuse the change. createTriangulation validates a TriangulationData, creates all
 * vertices and cells, links them, and flood-fills neighbouring cells into components. It then
 * calls finishLinks to fill back-references. removeInfinity leaves null slots that compact later
 * removes while renumbering IDs; sortCells reorders cells and renumbers them.
 */
package net.sf.ralnorex.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.ralnorex.arrays.AbstractDoubleArray2D;
import net.sf.ralnorex.arrays.AbstractIntArray2D;
import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.JoinArray2D;
import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.Identification;

public class Triangulation implements TriangulationData {
	/**
	 * Number of vertex slots and neighbour slots per cell; the slot loops, the comparator and the
	 * array widths all use it.
	 */
	private static final int SLOTS_COUNT = 4;
	/**
	 * Number of hierarchy vertices each component holds.
	 */
	private static final int HV_COUNT = 2;
	/**
	 * Index at which removeInfinity and the derived cell weights expect the infinite vertex; no
	 * other index is checked.
	 */
	private static final int INF_VERTEX_ID = 0;
	
	private final Factory mFactory;
	private final ArrayList<Vertex> mVertexList;
	private final ArrayList<Cell> mCellList;
	private final ArrayList<Component> mComponentList;
	/**
	 * Read-only views returned to callers; being views, they reflect later additions, removals and
	 * reorderings of the backing lists.
	 */
	private final List<Vertex> mUVertexList;
	private final List<Cell> mUCellList;
	private final List<Component> mUComponentList;

	public Triangulation() {
		this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Takes the lists without copying, so UnmodifiableImpl can wrap exactly the same data as the
	 * instance it came from.
	 */
	private Triangulation(ArrayList<Vertex> vertices, ArrayList<Cell> cells, ArrayList<Component> components) {
		mVertexList = vertices;
		mCellList = cells;
		mComponentList = components;
		mUVertexList = Collections.unmodifiableList(vertices);
		mUCellList = Collections.unmodifiableList(cells);
		mUComponentList = Collections.unmodifiableList(components);
		// Every instance uses the default factory; no constructor takes another one.
		mFactory = Factory.DEFAULT;
	}
	
	public List<Component> components() {
		return mUComponentList;
	}

	public List<Cell> cells() {
		return mUCellList;
	}

	public List<Vertex> vertices() {
		return mUVertexList;
	}
	
	public Vertex addNewVertex() {
		return addElement(mVertexList, mFactory.createVertex());
	}

	public Cell addNewCell() {
		return addElement(mCellList, mFactory.createCell());
	}
	
	public Component addNewComponent() {
		return addElement(mComponentList, mFactory.createComponent());
	}

	/**
	 * The new ID is the current list size, so the element's ID equals the index it lands at; the
	 * third vertex added gets ID 2. On an unmodifiable instance the factory has already built the
	 * element before this throws, and the element is simply dropped.
	 */
	private <T extends IdentifiableElement> T addElement(ArrayList<T> list, T element) {
		if (!isModifiable())
			throw new UnsupportedOperationException();
		element.setID(list.size());
		list.add(element);
		return element;
	}

	/**
	 * Width is four slots; the length passed in is ignored because length() follows the live cell
	 * count. Each entry is the ID Identification.identify gives for the vertex in that slot.
	 */
	private final Array2D cellToVertex = new AbstractIntArray2D(0, SLOTS_COUNT) {
		@Override
		public int length() {
			return Triangulation.this.cells().size();
		}

		@Override
		protected int get(int index, int component) {
			checkRange(index, component);
			return Identification.identify(Triangulation.this.cells().get(index).getVertex(component));
		}
	};
	
	/**
	 * Same layout as cellToVertex, but each entry identifies the neighbouring cell across that
	 * slot.
	 */
	private final Array2D cellToCell = new AbstractIntArray2D(0, SLOTS_COUNT) {
		@Override
		public int length() {
			return Triangulation.this.cells().size();
		}

		@Override
		protected int get(int index, int component) {
			checkRange(index, component);
			return Identification.identify(Triangulation.this.cells().get(index).getNeighbor(component));
		}
	};
	
	/**
	 * Columns 0 to 2 of a cell's Double4 geometry hold its position.
	 */
	private final Array2D cellToPosition = new AbstractDoubleArray2D(0, 3) {
		@Override
		public int length() {
			return Triangulation.this.cells().size();
		}

		@Override
		protected double get(int index, int component) {
			checkRange(index, component);
			return Triangulation.this.cells().get(index).getGeometry().get(component);
		}
	};
	
	/**
	 * Column 3 of the geometry holds the weight, so the component argument, checked to be 0, is
	 * not used to select a column.
	 */
	private final Array2D cellToWeight = new AbstractDoubleArray2D(0, 1) {
		@Override
		public int length() {
			return Triangulation.this.cells().size();
		}

		@Override
		protected double get(int index, int component) {
			checkRange(index, component);
			return Triangulation.this.cells().get(index).getGeometry().get(3);
		}
	};
	
	/**
	 * Vertex counterpart of cellToPosition, reading the first three geometry columns.
	 */
	private final Array2D vertexToPosition = new AbstractDoubleArray2D(0, 3) {
		@Override
		public int length() {
			return Triangulation.this.vertices().size();
		}

		@Override
		protected double get(int index, int component) {
			checkRange(index, component);
			return Triangulation.this.vertices().get(index).getGeometry().get(component);
		}
	};
	
	/**
	 * Reads geometry column 3, the vertex weight, in the same way as cellToWeight.
	 */
	private final Array2D vertexToWeight = new AbstractDoubleArray2D(0, 1) {
		@Override
		public int length() {
			return Triangulation.this.vertices().size();
		}

		@Override
		protected double get(int index, int component) {
			checkRange(index, component);
			return Triangulation.this.vertices().get(index).getGeometry().get(3);
		}
	};
	
	/**
	 * One column that identifies the vertex recorded as the cause of this vertex's redundancy.
	 */
	private final Array2D vertexToRedundancyCause = new AbstractIntArray2D(0, 1) {
		@Override
		public int length() {
			return Triangulation.this.vertices().size();
		}

		@Override
		protected int get(int index, int component) {
			checkRange(index, component);
			return Identification.identify(Triangulation.this.vertices().get(index).getRedundancyCause());
		}
	};

	/**
	 * Fixed at 3, matching the four cell slots and the three position columns.
	 */
	@Override
	public int dimension() {
		return 3;
	}

	@Override
	public int countCells() {
		return cells().size();
	}

	@Override
	public int countVertices() {
		return vertices().size();
	}

	@Override
	public Array2D cellVertices() {
		return cellToVertex;
	}

	@Override
	public Array2D cellNeighbors() {
		return cellToCell;
	}

	@Override
	public Array2D cellPositions() {
		return cellToPosition;
	}

	@Override
	public Array2D cellWeights() {
		return cellToWeight;
	}

	@Override
	public Array2D vertexPositions() {
		return vertexToPosition;
	}

	@Override
	public Array2D vertexWeights() {
		return vertexToWeight;
	}

	@Override
	public Array2D vertexRedundancyCause() {
		return vertexToRedundancyCause;
	}

	/**
	 * Shares the original's lists, so changes made through the original stay visible here.
	 * addElement, compact, sortCells and removeInfinity throw through isModifiable, and every
	 * setter throws through modify before touching anything.
	 */
	private static class UnmodifiableImpl extends Triangulation {
		UnmodifiableImpl(Triangulation other) {
			super(other.mVertexList, other.mCellList, other.mComponentList);
		}
		
		@Override
		protected boolean isModifiable() {
			return false;
		}
		
		/**
		 * Returns itself, so repeated calls never stack wrappers.
		 */
		@Override
		public Triangulation unmodifiable() {
			return this;
		}
		
		@Override
		protected Vertex modify(VertexHandle h) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		protected Cell modify(CellHandle h) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		protected Component modify(ComponentHandle h) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Each setter resolves its target with modify and its argument with fetch, so a null argument
	 * handle stores null. The target handle must not be null, because modify then yields null and
	 * the call dereferences it.
	 */
	public void setGeometry(VertexHandle v, Double4 g) {
		modify(v).setGeometry(g);
	}
	
	public void setCell(VertexHandle v, CellHandle c) {
		modify(v).setCell(fetch(c));
	}

	public void setGeometry(CellHandle c, Double4 g) {
		modify(c).setGeometry(g);
	}
	
	/**
	 * Only this cell's slot is set; the neighbour's slot pointing back is not updated here.
	 */
	public void setNeighbor(CellHandle c, int slot, CellHandle n) {
		modify(c).setNeighbor(slot, fetch(n));
	}

	public void setVertex(CellHandle c, int slot, VertexHandle v) {
		modify(c).setVertex(slot, fetch(v));
	}

	public void setOrientation(CellHandle c, int value) {
		modify(c).setOrientation(value);
	}
	
	public void setRedundancyCause(VertexHandle redundant, VertexHandle cause) {
		modify(redundant).setRedundancyCause(fetch(cause));
	}
	
	public void setHierarchyVertex(ComponentHandle h, int slot, VertexHandle v) {
		modify(h).setHierarchyVertex(slot, fetch(v));
	}
	
	public void setCell(ComponentHandle h, CellHandle c) {
		modify(h).setCell(fetch(c));
	}
	
	/**
	 * Parent and child must both resolve; a null child is passed on to addChild as null.
	 */
	public void addChild(ComponentHandle parent, ComponentHandle child) {
		modify(parent).addChild(fetch(child));
	}
	
	public void setMainCompnent(VertexHandle h, ComponentHandle main) {
		modify(h).setMainComponent(fetch(main));
	}

	public void setComponent(CellHandle cell, ComponentHandle comp) {
		modify(cell).setComponent(fetch(comp));
	}
	
	/**
	 * Builds a new wrapper on every call; all the wrappers share this instance's lists.
	 */
	public Triangulation unmodifiable() {
		return new UnmodifiableImpl(this);
	}

	/**
	 * The handle's ID is used directly as an index into this triangulation's list, so a handle
	 * from another triangulation resolves to whatever element sits at that index. An ID of -1 or a
	 * null handle yields null. After removeInfinity, a slot may itself hold null.
	 */
	private Vertex fetch(VertexHandle h) {
		int id = h != null ? h.getID() : -1;
		return id != -1 ? mVertexList.get(id) : null;
	}

	private Cell fetch(CellHandle h) {
		int id = h != null ? h.getID() : -1;
		return id != -1 ? mCellList.get(id) : null;
	}
	
	private Component fetch(ComponentHandle h) {
		int id = h != null ? h.getID() : -1;
		return id != -1 ? mComponentList.get(id) : null;
	}

	/**
	 * Resolves the handle to the modifiable vertex of this triangulation.
	 * Unmodifiable instances throw an UnsupportedOperationException.
	 *
	 * @param h a handle, may be null.
	 * @return the vertex represented by <code>h</code>, or null if <code>h</code> is null.
	 */
	protected Vertex modify(VertexHandle h) {
		return fetch(h);
	}

	/**
	 * Resolves the handle to the modifiable cell of this triangulation.
	 * Unmodifiable instances throw an UnsupportedOperationException.
	 *
	 * @param h a handle, may be null.
	 * @return the cell represented by <code>h</code>, or null if <code>h</code> is null.
	 */
	protected Cell modify(CellHandle h) {
		return fetch(h);
	}

	/**
	 * Resolves the handle to the modifiable component of this triangulation.
	 * Unmodifiable instances throw an UnsupportedOperationException.
	 *
	 * @param h a handle, may be null.
	 * @return the component represented by <code>h</code>, or null if <code>h</code> is null.
	 */
	protected Component modify(ComponentHandle h) {
		return fetch(h);		
	}

	/**
	 * Checked by the bulk mutators; the subclass overrides it to false.
	 */
	protected boolean isModifiable() {
		return true;
	}
	
	/**
	 * Removes the null slots left by removeInfinity from all three lists and renumbers the
	 * survivors. Elements reference each other as objects, so only the IDs change.
	 */
	public void compact() {
		if (!isModifiable())
			throw new UnsupportedOperationException();
		compact(mVertexList);
		compact(mCellList);
		compact(mComponentList);
	}

	/**
	 * Stable in-place compaction: each non-null element moves down to the next free index. For [A,
	 * null, B], B moves to index 1 and gets ID 1, then the tail is cut to size 2.
	 */
	private <T extends IdentifiableElement> void compact(ArrayList<T> elements) {
		int n = elements.size();
		int dst_i = 0;
		for (int src_i = 0; src_i < n; src_i++) {
			T src = elements.get(src_i);
			if (src != null) { // copy
				// dst_i only grows when an element is kept, so it can never pass src_i.
				assert dst_i <= src_i;
				if (dst_i != src_i) {
					src.setID(dst_i);
					elements.set(dst_i, src);
				}
				dst_i++;
			}
		}
		// Removing from the end means no element is shifted during the cleanup.
		for (int i = n-1; i >= dst_i; i--) {
			elements.remove(i);
		}
		elements.trimToSize();
	}
	
	/**
	 * The default order puts null cells last, then compares the four vertex IDs in slot order.
	 * Next, null geometry goes last, and finally the raw bit patterns of the four geometry values
	 * are compared. The bit comparison gives a deterministic order that is not numeric order for
	 * negative values; for example, -1.0 sorts before -2.0.
	 */
	public void sortCells() {
		sortCells((a, b) -> {
			if (a == b)
				return 0;
			if (a == null)
				return 1;
			if (b == null)
				return -1;
			int a0 = Identification.identify(a.getVertex(0));
			int b0 = Identification.identify(b.getVertex(0));
			int a1 = Identification.identify(a.getVertex(1));
			int b1 = Identification.identify(b.getVertex(1));
			int a2 = Identification.identify(a.getVertex(2));
			int b2 = Identification.identify(b.getVertex(2));
			int a3 = Identification.identify(a.getVertex(3));
			int b3 = Identification.identify(b.getVertex(3));
			if (a0 != b0)
				return a0 < b0 ? -1 : 1;
			if (a1 != b1)
				return a1 < b1 ? -1 : 1;
			if (a2 != b2)
				return a2 < b2 ? -1 : 1;
			if (a3 != b3)
				return a3 < b3 ? -1 : 1;

			Double4 ag = a.getGeometry();
			Double4 bg = b.getGeometry();
			if (ag == bg)
				return 0;
			if (ag == null)
				return 1;
			if (bg == null)
				return -1;

			long ag0 = Double.doubleToLongBits(ag.x0());
			long ag1 = Double.doubleToLongBits(ag.x1());
			long ag2 = Double.doubleToLongBits(ag.x2());
			long ag3 = Double.doubleToLongBits(ag.x3());
			long bg0 = Double.doubleToLongBits(bg.x0());
			long bg1 = Double.doubleToLongBits(bg.x1());
			long bg2 = Double.doubleToLongBits(bg.x2());
			long bg3 = Double.doubleToLongBits(bg.x3());
			if (ag0 != bg0)
				return ag0 < bg0 ? -1 : 1;
			if (ag1 != bg1)
				return ag1 < bg1 ? -1 : 1;
			if (ag2 != bg2)
				return ag2 < bg2 ? -1 : 1;
			if (ag3 != bg3)
				return ag3 < bg3 ? -1 : 1;
			return 0;
		});
	}

	/**
	 * After sorting, each non-null cell gets its new index as its ID, which keeps ID equal to
	 * index. If the list still holds nulls, the comparator must accept them.
	 */
	public void sortCells(Comparator<? super Cell> cmp) {
		if (!isModifiable())
			throw new UnsupportedOperationException();
		Collections.sort(mCellList, cmp);
		for (int i = 0; i < mCellList.size(); i++) {
			Cell c = mCellList.get(i);
			if (c != null)
				c.setID(i);
		}
	}

	/**
	 * Acts only when index 0 holds a vertex that isInfinite accepts. It nulls that slot, unlinks
	 * every cell using the vertex, and clears component hierarchy slots that refer to it. The null
	 * slots remain until compact is called.
	 */
	public void removeInfinity() {
		if (!isModifiable())
			throw new UnsupportedOperationException();
		List<Vertex> vlist = mVertexList;
		if (vlist.isEmpty())
			return;
		int vid = INF_VERTEX_ID;
		Vertex v = vlist.get(vid);
		if (!isInfinite(v))
			return;
		vlist.set(vid, null);
		
		// unlink only calls set on this list, which leaves its structure unchanged, so the
		// for-each loop continues safely.
		for (Cell c: mCellList) {
			for (int s = 0; s < SLOTS_COUNT; s++) {
				if (c.getVertex(s) == v) {
					unlink(c);
					// One matching slot is enough; the break avoids unlinking the same cell twice.
					break;
				}
			}
		}
		for (Component k: mComponentList) {
			for (int s = 0; s < HV_COUNT; s++) {
				if (k.getHierarchyVertex(s) == v)
					k.setHierarchyVertex(s, null);
			}
		}
	}
	
	/**
	 * Nulls the cell's list slot and clears every neighbour slot and vertex cell reference that
	 * points back at it. The cell keeps its own neighbour pointers, so the replacement search
	 * below can still walk them.
	 */
	private void unlink(Cell c) {
		mCellList.set(c.getID(), null);
		for (int s = 0; s < SLOTS_COUNT; s++) {
			Cell n = c.getNeighbor(s);
			if (n != null) {
				for (int ns = 0; ns < SLOTS_COUNT; ns++) {
					if (n.getNeighbor(ns) == c)
						n.setNeighbor(ns, null);
				}
			}
			Vertex v = c.getVertex(s);
			if (v != null && v.getCell() == c)
				v.setCell(null);
		}
		Component k = c.getComponent();
		// When the removed cell anchored its component, the anchor moves to the neighbour in the
		// highest slot that is still in the list. If no such neighbour exists, the anchor becomes
		// null.
		if (k != null && k.getCell() == c) {
			Cell c2 = null;
			for (int s = 0; s < SLOTS_COUNT; s++) {
				Cell t = c.getNeighbor(s);
				if (t != null && mCellList.get(t.getID()) != null)
					c2 = t;
			}
			k.setCell(c2);
		}
	}
	
	/**
	 * The infinite vertex is recognised by ID 0, NaN in all three position columns and a weight of
	 * positive infinity.
	 */
	private static boolean isInfinite(Vertex v) {
		if (v == null || v.getID() != INF_VERTEX_ID)
			return false;
		Double4 g = v.getGeometry();
		return Double.isNaN(g.x0()) && Double.isNaN(g.x1()) && Double.isNaN(g.x2()) && 
				Double.POSITIVE_INFINITY == g.x3();
	}
	
	/**
	 * Needs an array at least four columns wide, which the joined position and weight arrays
	 * provide.
	 */
	private static Double4 toDouble4(Array2D a, int i) {
		return new Double4(a.getDouble(i, 0), a.getDouble(i, 1), a.getDouble(i, 2), a.getDouble(i, 3));
	}
	
	private static void checkComponents(Array2D a, int expectedComponents) {
		if (a == null)
			throw new NullPointerException("Null array");
		if (a.components() != expectedComponents)
			throw new IllegalArgumentException("Wrong number of components: " + a.components());
	}
	
	/**
	 * First, hierarchy vertices without a main component are given the first component that has no
	 * hierarchy vertices. Second, each component claims the cells Queries.findCells returns for it
	 * and gives cell-less vertices one of those cells. It then moves its anchor to the last of
	 * those cells that holds both of its hierarchy vertices. Third, each child is registered with
	 * its parent.
	 */
	public void finishLinks() {
		Component root = components().stream().filter(c -> c.getHierarchyVertex(0) == null && c.getHierarchyVertex(1) == null).findFirst().orElse(null);
		if (root != null) {
			for (Component k: components()) {
				for (int i = 0; i < HV_COUNT; i++) {
					Vertex hv = k.getHierarchyVertex(i);
					if (hv != null && hv.getMainComponent() == null) {
						assert k != root;
						setMainCompnent(hv, root);
					}
				}
			}
		}
		for (Component k: components()) {
			Vertex hv0 = k.getHierarchyVertex(0);
			Vertex hv1 = k.getHierarchyVertex(1);
			Cell initialCell = k.getCell();
			Queries q = new Queries();
			for (Cell c: q.findCells(k)) {
				setComponent(c, k);
				int numHV = 0;
				for (int s = 0; s < SLOTS_COUNT; s++) {
					Vertex v = c.getVertex(s);
					// Only non-null vertices are compared, so a null hierarchy vertex never
					// matches a null slot. A component with no hierarchy vertices therefore keeps
					// its current anchor.
					if (v != null) {
						if (v == hv0 || v == hv1)
							numHV++;
						else if (v.getCell() == null)
							setCell(v, c);
					}
				}
				if (numHV == HV_COUNT)
					initialCell = c;
			}
			if (k.getCell() != initialCell)
				setCell(k, initialCell);
		}
		for (Component child: components()) {
			Component parent = child.getParent();
			if (parent != null)
				addChild(parent, child);
		}
	}
	
	/**
	 * The initial cell must have a valid ID. findBigBrothers must return at least two vertex IDs,
	 * with -1 meaning none, and these become hierarchy slots 0 and 1. For bb = {5, -1}, slot 0
	 * holds vertex 5 and slot 1 is null. Every other finite vertex gets this component as its main
	 * component, overwriting any earlier assignment.
	 */
	public Component addNewComponent(ComponentInfo info) {
		Cell initialCell = info.getCell();
		if (Identification.identify(initialCell) == -1)
			throw new IllegalArgumentException("Wrong initial cell: " + initialCell);
		Component comp = addNewComponent();
		setCell(comp, initialCell);
		int[] bb = info.findBigBrothers();
		VertexHandle bb0 = bb[0] != -1 ? vertices().get(bb[0]) : null;
		VertexHandle bb1 = bb[1] != -1 ? vertices().get(bb[1]) : null;
		setHierarchyVertex(comp, 0, bb0);
		setHierarchyVertex(comp, 1, bb1);
		for (Vertex v: info.getFiniteVertices()) {
			int id = v.getID();
			if (bb[0] != id && bb[1] != id) 
				setMainCompnent(vertices().get(id), comp);
		}
		return comp;
	}
	
	/**
	 * Creates an empty Triangulation and fills it with the data from the TriangulationData
	 * @param tb an instance of the TriangulationData, may be null
	 * @return the new instance of the Triangulation or null, if the input parameter is null
	 * @throws IllegalArgumentException if the provided tb is inconsistent or unsupported
	 */
	public static Triangulation createTriangulation(TriangulationData tb) {
		// Array widths are checked before anything is built, so a malformed input fails before any
		// element exists.
		if (tb == null)
			return null;
		if (tb.dimension() != 3)
			throw new IllegalArgumentException("Unsupported dimension: " + tb.dimension());
		checkComponents(tb.cellVertices(), SLOTS_COUNT);
		checkComponents(tb.cellNeighbors(), SLOTS_COUNT);
		checkComponents(tb.cellPositions(), 3);
		checkComponents(tb.vertexPositions(), 3);
		checkComponents(tb.vertexRedundancyCause(), 1);
		
		// Having cell weights without vertex weights is rejected; having neither makes every
		// vertex weight 0.
		Array2D vertexWeights = tb.vertexWeights();
		Array2D cellWeights = tb.cellWeights();
		if (vertexWeights != null)
			checkComponents(tb.vertexWeights(), 1);
		else if (cellWeights != null)
			throw new IllegalArgumentException("Vertex weights are not set but cell weights are");
		else // missing vertex weights default to zero
			vertexWeights = new AbstractDoubleArray2D(tb.countVertices(), 1) {
				@Override
				protected double get(int index, int component) {
					checkRange(index, component);
					return 0.0;
				}
			};
		
		// A derived cell weight is the smallest value of distance from the cell position to a
		// vertex position minus that vertex's weight. For example, a cell at (0,0,0) and a vertex
		// at (3,4,0) with weight 1 give 5 - 1 = 4.
		if (cellWeights != null)
			checkComponents(cellWeights, 1);
		else // missing cell weights are derived from the cell vertices
			cellWeights = new AbstractDoubleArray2D(tb.countCells(), 1) {
				@Override
				protected double get(int cID, int component) {
					checkRange(cID, component);
					boolean inf = false;
					boolean deg = false;
					
					Array2D cv = tb.cellVertices();
					Array2D vp = tb.vertexPositions();
					Array2D vw = tb.vertexWeights();
					
					double minDist = Double.POSITIVE_INFINITY;
					for (int slot = 0; slot < cv.components(); ++slot) {
						int vID = cv.getInt(cID, slot);
						// Both flags accumulate, so once vertex 0 or an empty slot is seen, the
						// remaining slots are skipped; an infinite vertex takes precedence over an
						// empty slot.
						inf |= vID == INF_VERTEX_ID;
						deg |= vID == -1;
						if (deg || inf)
							continue;
						double awDist = 0;
						for (int xi = 0; xi < vp.components(); ++xi) {
							double x = (tb.cellPositions().getDouble(cID, xi) - vp.getDouble(vID, xi));
							awDist += x * x;
						}
						// A missing vertex-weight array counts as weight 0, matching the zero
						// default above.
						awDist = Math.sqrt(awDist) - (vw != null ? vw.getDouble(vID, 0) : 0.0);
						if (awDist < minDist)
							minDist = awDist;
					}
					if (inf)
						return Double.POSITIVE_INFINITY;
					if (deg)
						return Double.NaN;
					// NaN distances never pass the less-than test, so NaN coordinates leave
					// minDist infinite and lead to the exception.
					if (Double.isFinite(minDist))
						return minDist;
					throw new ArithmeticException("Could not compute the weight of the cell with ID " + cID);
				}
			};
		// All vertices and cells are created before any links are set, because redundancy causes
		// and neighbours can refer to higher IDs.
		Triangulation t = new Triangulation();
		for (int i = 0; i < tb.countVertices(); i++) {
			t.addNewVertex();
		}

		for (int i = 0; i < tb.countCells(); i++) {
			t.addNewCell();
		}

		Array2D vg = new JoinArray2D(tb.vertexPositions(), vertexWeights);

		for (int i = 0; i < tb.countVertices(); i++) {
			VertexHandle h = t.vertices().get(i);
			int rc = tb.vertexRedundancyCause().getInt(i, 0);
			t.setGeometry(h, toDouble4(vg, i));
			t.setRedundancyCause(h, rc != -1 ? t.vertices().get(rc) : null);
		}

		Array2D cg = new JoinArray2D(tb.cellPositions(), cellWeights);

		for (int i = 0; i < tb.countCells(); i++) {
			CellHandle ch = t.cells().get(i);
			t.setGeometry(ch, toDouble4(cg, i));
			for (int slot = 0; slot < SLOTS_COUNT; slot++) {
				int v = tb.cellVertices().getInt(i, slot);
				int n = tb.cellNeighbors().getInt(i, slot);
				t.setVertex(ch, slot, v != -1 ? t.vertices().get(v) : null);
				t.setNeighbor(ch, slot, n != -1 ? t.cells().get(n) : null);
			}
		}
		
		// This first component gets no cell or hierarchy vertices here. finishLinks takes the
		// first component whose two hierarchy vertices are null as its root.
		t.addNewComponent();
		// flood-fill over cell neighbors to collect each connected component
		boolean[] markedCells = new boolean[t.cells().size()];
		// markedCells is indexed by cell ID, which is valid because IDs equal indices in a freshly
		// built triangulation.
		for (Cell start: t.cells()) {
			if (markedCells[start.getID()])
				continue;
			
			ComponentInfo info = new ComponentInfo();
			List<Cell> stack = new ArrayList<>();
			// add always returns true, so one statement both pushes the cell and marks it. Marking
			// at push time means no cell enters the stack twice.
			markedCells[start.getID()] = stack.add(start);
			while (true) {
				// Popping from the end makes this a depth-first walk; it ends when the stack is
				// empty.
				Cell c = stack.remove(stack.size() - 1);
				info.update(c);
				for (int slot = 0; slot < SLOTS_COUNT; ++slot) {
					Cell cn = c.getNeighbor(slot);
					if (cn != null && !markedCells[cn.getID()])
						markedCells[cn.getID()] = stack.add(cn);
				}
				if (stack.isEmpty())
					break;
			}
			
			// One component per connected group of cells, with infinite and degenerated cells
			// included.
			t.addNewComponent(info);
		}
		
		// Must run after all components exist, because it derives main components, cell anchors
		// and parent-child links from them.
		t.finishLinks();
		return t;
	}
}
