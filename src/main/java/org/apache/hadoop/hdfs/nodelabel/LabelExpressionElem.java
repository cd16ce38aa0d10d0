/*
 * Marker interface with no methods, implemented by Label.
 */
package org.apache.hadoop.hdfs.nodelabel;

public interface LabelExpressionElem {

}
