/*
 * Generic one-argument mapping from a P value to an R result.
 */
package net.sf.ralnorex.util;

public interface Function<P, R> {
  R evaluate(P p);
}
