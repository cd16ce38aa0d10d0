/*
 * Lets configuration name a single user for running containers: setConf reads that user, and
 * getRunAsUser swaps it in for the requested user before the parent executor decides.
 */
package org.apache.hadoop.yarn.server.nodemanager;

import org.apache.hadoop.conf.Configuration;

public class EnhancedLinuxContainerExecutor extends LinuxContainerExecutor {
  protected static final String YARN_NODEMANAGER_LINUX_CONTAINER_EXECUTOR_USER_KEY =
      "yarn.nodemanager.linux-container-executor.user";
  private String containerExecutorUser;

  // read the user all containers are run as, if configured
  @Override
  public void setConf(Configuration conf) {
    super.setConf(conf);
    this.containerExecutorUser =
        conf.get(YARN_NODEMANAGER_LINUX_CONTAINER_EXECUTOR_USER_KEY);
  }

  @Override
  String getRunAsUser(String user) {
    // When the key is unset, the requested user passes through unchanged.
    if (containerExecutorUser != null) {
      user = containerExecutorUser;
    }
    return super.getRunAsUser(user);
  }

}
