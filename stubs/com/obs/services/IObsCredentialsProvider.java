/*
 * Stand-in for the object store SDK's credentials provider interface.
 */
package com.obs.services;

import com.obs.services.model.ISecurityKey;

public interface IObsCredentialsProvider {
    void setSecurityKey(ISecurityKey securityKey);

    ISecurityKey getSecurityKey();
}
