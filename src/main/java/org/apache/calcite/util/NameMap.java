/*
 * Holds a sorted map from names to values, keyed by NameSet.COMPARATOR, and answers lookups either
 * by exact key or across the case variants of a name. Instances built by immutableCopyOf wrap an
 * ImmutableSortedMap, so put and remove on them throw UnsupportedOperationException.
 */
package org.apache.calcite.util;

import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.spark_project.guava.collect.ImmutableSortedMap;

/** Map of names to values, with case-insensitive option. */
public class NameMap<V> {
  private final NavigableMap<String, V> map;

  private NameMap(NavigableMap<String, V> map){
    this.map = map;
    assert this.map.comparator() == NameSet.COMPARATOR;
  }

  public NameMap(){
    this( new TreeMap<String, V>( NameSet.COMPARATOR ) );
  }

  public static <V> NameMap immutableCopyOf(Map<String, V> names){
    return new NameMap<V>( ImmutableSortedMap.copyOf( names, NameSet.COMPARATOR ) );
  }

  public void put(String name, V v){
    map.put( name, v );
  }

  public NavigableMap<String, V> range(String name, boolean caseSensitive){
    if (caseSensitive) {
      if (map.containsKey( name )) {
        return ImmutableSortedMap.of( name, map.get( name ) );
      }
      return ImmutableSortedMap.of();
    }

    // Case-insensitive lookup returns the live sub-map of keys from the all-upper-case form to the
    // all-lower-case form of name, both inclusive, using Locale.ROOT; e.g. "Emp" spans "EMP" to
    // "emp".
    final String ceilingKey = name.toUpperCase( Locale.ROOT );
    final String floorKey = name.toLowerCase( Locale.ROOT );
    return map.subMap( ceilingKey, true, floorKey, true );
  }

  /**
   * Returns whether this map contains a given name in a given case-sensitivity.
   */
  public boolean containsKey(String name, boolean caseSensitive){
    return !range( name, caseSensitive ).isEmpty();
  }

  public NavigableMap<String, V> map(){
    return map;
  }

  public V remove(String key){
    return map.remove( key );
  }
}
