package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The environment a container's shared-resource allocation wrote, kept in the NM state store so
 * the allocation can be rebuilt on recovery.
 */
public class SharedResource implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Declared as HashMap rather than Map so the field's own type is Serializable.
   */
  private final HashMap<String, String> env;

  public SharedResource(Map<String, String> env) {
    // Copies the map, so later changes by the caller don't reach the stored state. A null map
    // throws here.
    this.env = new HashMap<>(env);
  }

  public Map<String, String> getEnv() {
    return env;
  }
}
