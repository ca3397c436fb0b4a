package net.sf.ralnorex.structure;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.tuples.MutableDouble4;
import net.sf.ralnorex.util.Identification;
import net.sf.ralnorex.util.Vectors;

/**
 * Cell info holder which permits to update the component info during the traversal of the cells.
 */
public class ComponentInfo {

  /** Vertex ID which signals the point at infinity. */
  private final static int INFINITE_VERTEX_ID = 0;
  
  
  /** Corresponds to the null value of integer fields. */
  private static final int INVALID_ID = -1;
  
  
  private Cell mCell = null;
  
  private boolean mIsInfiniteComponent = false;
  
  private int mDegeneracy = 0;
  
  private final HashSet<Vertex> mFiniteVertices = new HashSet<Vertex>();
  
  private final HashSet<Vertex> mConvexHullVertices = new HashSet<Vertex>();
  
  /**
   * Read-only views of the live sets, so callers see vertices added by later updates.
   */
  private final Iterable<Vertex> mUnmodFiniteVertices = Collections.unmodifiableSet(mFiniteVertices);

  private final Iterable<Vertex> mUnmodConvexHullVertices = Collections.unmodifiableSet(mConvexHullVertices);

  public ComponentInfo() { }
  
  /**
   * Updates with the information of the given cell. During the update the degeneracy of the current component
   * is updated and the finite and convex hull vertex sets are filled.
   * 
   * @param cell the cell to update with
   */
  public void update(Cell cell) {
    
    // Only the first cell passed in is kept; later updates never replace it.
    if (mCell == null) {
      assert cell != null;
      mCell = cell;
    }
    
    int[] cellVertices = {
        Identification.identify(cell.getVertex(0)),
        Identification.identify(cell.getVertex(1)),
        Identification.identify(cell.getVertex(2)),
        Identification.identify(cell.getVertex(3))
    };

    // Id 0 is the infinite vertex. A cell touching it lies on the convex hull, and the component
    // stays marked infinite from then on.
    boolean isConvexHull = contains(cellVertices, INFINITE_VERTEX_ID);
    if (isConvexHull) {
      mIsInfiniteComponent = true;
    }
    
    int degeneracy = 0;
    for (int i = 0; i < cellVertices.length; i++) {
      int v_i = cellVertices[i];
      // The infinite vertex is neither counted nor stored; -1 slots count toward degeneracy and
      // are not stored either.
      if (v_i == INFINITE_VERTEX_ID) continue;
      if (v_i == INVALID_ID) { degeneracy++; continue; }  // count the number of invalid vertices
      
      Vertex v = cell.getVertex(i);
      mFiniteVertices.add(v);
      
      if (isConvexHull) {
        mConvexHullVertices.add(v);
      }
    }
    
    // Keeps the largest degeneracy of any single cell seen, not a sum across cells.
    mDegeneracy = mDegeneracy > degeneracy ? mDegeneracy : degeneracy;
  }

  public boolean isInfinite() {
    return mIsInfiniteComponent;
  }
  
  public int getDegeneracy() {
    return mDegeneracy;
  }
  
  public Cell getCell() {
    return mCell;
  }
  
  
  /**
   * Let vertex A be the one with the highest weight (ties broken by the higher ID). Vertex B is the finite
   * vertex which maximizes |AV| + w(A) + w(V), the distance ignoring the weight coordinate. For components
   * with infinite vertices (unbounded) only A is considered, ignoring B vertex which is assigned value 0
   * (pointer to infinite point).
   *  
   * @return an array of IDs of vertices A and B (with respect to the definitions above)
   */
  public int[] findBigBrothers() {
    
    final boolean isInfinite = isInfinite();
    
    
    // Find A vertex (search in respectively infinite or finite vertex collection) 
    Iterator<Vertex> it = (isInfinite ? mConvexHullVertices : mFiniteVertices).iterator();
    // An empty vertex set yields {-1, -1}.
    if (it.hasNext() == false) {  // isEmpty
      return new int[] {
          INVALID_ID,
          INVALID_ID
      };
    }
    Vertex bbA = it.next();
    double bbA_w = bbA.getGeometry().x3();
    int bbA_id = bbA.getID();
    assert !Double.isInfinite(bbA_w) && !Double.isNaN(bbA_w) && bbA_id != INFINITE_VERTEX_ID && bbA_id != INVALID_ID;
    while(it.hasNext()) {
      Vertex v = it.next();
      double v_w = v.getGeometry().x3();
      int v_id = v.getID();
      
      assert !Double.isInfinite(v_w) && !Double.isNaN(v_w) && v_id != INFINITE_VERTEX_ID && v_id != INVALID_ID;
      
      // On equal weight the higher id wins, so the result does not depend on HashSet iteration
      // order.
      if (v_w > bbA_w || (v_w == bbA_w && v_id > bbA_id)) {
        bbA = v;
        bbA_w = v_w;
        bbA_id = v_id;
      }
    }
    
    // Unbounded components pair A with the infinite vertex id 0, and B is not searched.
    if (isInfinite) {
      return new int[] {
          bbA_id, 
          INFINITE_VERTEX_ID
      };
    }
    
    
    // Find B for vertex A (search in finite vertex collection)
    int bbB_id = INVALID_ID;
    Double4 bbA_g = bbA.getGeometry();
    MutableDouble4 tmp = new MutableDouble4();
    // A itself is also visited and scores 2*w(A). For A=(0,0,0) with w=1 and V=(3,4,0) with w=2,
    // the score is 5+1+2=8.
    double maxD = Double.NEGATIVE_INFINITY;
    for (Vertex v : mFiniteVertices) {
      int v_id = v.getID();
      Double4 v_g = v.getGeometry();
      Vectors.sub(bbA_g, v_g, tmp);
      // Clearing the weight coordinate makes the norm use x, y, z only.
      tmp.x3(0);
      double thisD = Vectors.norm(tmp) + (bbA_w + v_g.x3());

      if (thisD > maxD || (thisD == maxD && v_id > bbB_id)) {
        maxD = thisD;
        bbB_id = v_id;
      }
    }
    
    return new int[] {
        bbA_id, 
        bbB_id
    };
  }
  
  
  public Iterable<Vertex> getFiniteVertices() {
    return mUnmodFiniteVertices;
  }

  public Iterable<Vertex> getConvexHullVertices() {
    return mUnmodConvexHullVertices;
  }
  
  /**
   * Examines whether the given array contains the given value.
   * 
   * @param array the array to check
   * @param value the value to check
   * 
   * @return <code>true</code> if the array contains the value, <code>false</code> otherwise
   */
  private static boolean contains(int[] array, int value) {
    // Unrolled check for the usual four-slot case; other lengths fall back to the loop.
    if (array.length == 4) {
      return 
          array[0] == value ||
          array[1] == value ||
          array[2] == value ||
          array[3] == value;
    } else {  // generic
      for (int i = 0; i < array.length; i++) {
        if (array[i] == value) { return true; }
      }
      return false;
    }
  }
  

}
