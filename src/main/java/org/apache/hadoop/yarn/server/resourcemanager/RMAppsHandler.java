package org.apache.hadoop.yarn.server.resourcemanager;

/**
 * Holds the ResourceManager whose applications a handler manages.
 */
public class RMAppsHandler {

  /**
   * Null until setRM is called.
   */
  private ResourceManager rm;

  public void setRM(ResourceManager rm) {
    this.rm = rm;
  }

  public ResourceManager getRM() {
    return rm;
  }
}
