/*
 * Base for static-only translators; its constructor always throws.
 */
package org.apache.hadoop.yarn.proto.translate;

public class AbstractProtosTranslator {
  protected AbstractProtosTranslator() {
    throw new IllegalStateException("Can not new a instance");
  }
}
