package org.apache.calcite.util;

import java.util.ArrayList;
import java.util.List;

import org.spark_project.guava.primitives.Ints;

/**
 * Little utilities for helping out with ArrayList<Integer>.
 *
 * @deprecated use {@link org.apache.calcite.util.ImmutableIntList}.
 */
@Deprecated
public class IntList extends ArrayList<Integer> {
  /**
   * Converts this list of Integer objects to an int[] array.
   */
  public int[] toIntArray() {
    // Every element is unboxed, so a null entry throws NullPointerException.
    return Ints.toArray( this );
  }

  /**
   * Converts a list of Integer objects to an int[] array.
   *
   * @deprecated Use {@link Ints#toArray(java.util.Collection)}
   */
  @Deprecated
  public static int[] toArray(List<Integer> integers) {
    return Ints.toArray( integers );
  }

  /**
   * Converts an int[] array to a list of Integer objects.
   *
   * @deprecated Use {@link Ints#asList(int...)}
   */
  @Deprecated
  public static List<Integer> asList(int[] args) {
    // The returned list is backed by args, so later writes to the array show through it.
    return Ints.asList( args );
  }

  /**
   * Returns an immutable copy of this list.
   */
  public ImmutableIntList asImmutable() {
    // A snapshot: later changes to this list are not reflected in the result.
    return ImmutableIntList.copyOf( this );
  }
}
