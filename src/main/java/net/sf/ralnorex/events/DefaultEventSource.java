/*
 * Keeps a copy-on-write list of listeners for one event type and delivers each event to every
 * listener in turn. A RuntimeException from one listener does not stop delivery to the others. The
 * failures are linked into a chain that is thrown once the loop ends.
 */
package net.sf.ralnorex.events;

import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultEventSource<E extends EventObject> implements EventSource<E> {

  private static class ExceptionChainNode extends RuntimeException {

    private final ExceptionChainNode next;

    public ExceptionChainNode(Throwable t, ExceptionChainNode next) {
      super(t);
      this.next = next;
    }

    public ExceptionChainNode getNext() {
      return next;
    }
  }
  
  private final CopyOnWriteArrayList<EventListener<E>> mListeners
    = new CopyOnWriteArrayList<>();
  
  @Override
  public boolean addListener(EventListener<E> listener) {
    return mListeners.addIfAbsent(listener);
  }
  
  @Override
  public boolean removeListener(EventListener<E> listener) {
    return mListeners.remove(listener);
  }
  
  @Override
  public void notifyListeners(E event) {
    ExceptionChainNode head = null;
    for(EventListener<E> listener : mListeners) {
      try {
        listener.notify(event);
      } catch(RuntimeException e) {
        // Each new node wraps the caught exception and points to the node before it, so the thrown
        // head holds the last failure.
        head = new ExceptionChainNode(e, head); 
      }
    }
    if(head != null) {
      throw head;
    }
  }

  public static <E extends EventObject> DefaultEventSource<E> create() {
    return new DefaultEventSource<E>();
  }

}
