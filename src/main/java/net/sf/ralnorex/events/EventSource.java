/*
 * Registers, unregisters and notifies listeners of one event type; add and remove report success.
 */
package net.sf.ralnorex.events;

import java.util.EventObject;

public interface EventSource<E extends EventObject> {

  boolean addListener(EventListener<E> listener);
  boolean removeListener(EventListener<E> listener);
  
  void notifyListeners(E event);
  
}
