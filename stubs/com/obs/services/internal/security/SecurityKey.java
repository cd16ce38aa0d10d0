/*
 * Stand-in for the object store SDK's key holder.
 */
package com.obs.services.internal.security;

public class SecurityKey {
    private SecurityKeyBean bean;

    public SecurityKeyBean getBean() {
        return bean;
    }

    public void setBean(SecurityKeyBean bean) {
        this.bean = bean;
    }
}
