/*
 * Stand-in for the object store SDK's credential key.
 */
package com.obs.services.model;

public interface ISecurityKey {
    String getAccessKey();

    String getSecretKey();

    String getSecurityToken();
}
