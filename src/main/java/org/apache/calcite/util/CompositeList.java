package org.apache.calcite.util;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

import org.spark_project.guava.collect.ImmutableList;

/**
 * Implementation of {@link List} which concatenates several child
 * {@link List} objects.
 *
 * <p>It is immutable.</p>
 */
public class CompositeList<T> extends AbstractList<T> {
  private final ImmutableList<List<T>> lists;

  /**
   * Internal constructor; creates a CompositeList; does not copy the array.
   *
   * @param lists Child lists
   */
  private CompositeList(ImmutableList<List<T>> lists){
    this.lists = lists;
  }

  /** Returns a CompositeList of an array of children. The children are not
   * copied. */
  @SafeVarargs
  public static <T> CompositeList<T> of(List<? extends T>... lists){
    //noinspection unchecked
    return new CompositeList<T>( (ImmutableList) ImmutableList.copyOf( lists ) );
  }

  /** Creates a CompositeList, copying its children. */
  public static <T> CompositeList<T> ofCopy(Iterable<List<T>> lists){
    // Copies the list of children, not the children themselves. ImmutableList.copyOf rejects null
    // children.
    final ImmutableList<List<T>> list = ImmutableList.copyOf( lists );
    return new CompositeList<T>( list );
  }

  /** Returns a CompositeList with no children. */
  public static <T> List<T> of(){
    return ImmutableList.of();
  }

  /** Returns a CompositeList with one child. The child is not copied. */
  public static <T> List<T> of(List<T> list0){
    // The single child is returned as is, so the result is not a CompositeList.
    return list0;
  }

  /** Returns a CompositeList with two children. */
  public static <T> CompositeList<T> of(List<? extends T> list0, List<? extends T> list1){
    //noinspection unchecked
    return new CompositeList<T>( (ImmutableList) ImmutableList.of( list0, list1 ) );
  }

  /** Returns a CompositeList with three children. */
  public static <T> CompositeList<T> of(List<? extends T> list0, List<? extends T> list1, List<? extends T> list2){
    //noinspection unchecked
    return new CompositeList<T>( (ImmutableList) ImmutableList.of( list0, list1, list2 ) );
  }

  @Override
  public T get(int index){
    // Subtracts each child's size until the index falls inside a child. For example, with sizes
    // [2, 3], index 3 becomes index 1 of the second child.
    for ( List<? extends T> list : lists ) {
      final int nextIndex = index - list.size();
      if (nextIndex < 0) {
        return list.get( index );
      }
      index = nextIndex;
    }
    // Reached when the index is at least the total size, or when there are no children. A negative
    // index is passed to the first child instead.
    throw new IndexOutOfBoundsException();
  }

  @Override
  public int size(){
    // Recomputed on every call, not cached; cost grows with the number of children.
    int n = 0;
    for ( List<? extends T> list : lists ) {
      n += list.size();
    }
    return n;
  }
}
