package com.huawei.mrs;

/**
 * What the ECS metadata service tells of the cluster: the IAM address, the user domain and the
 * cluster agency.
 */
public class EcsMeta {
    /**
     * Immutable: every field is final and set once by the constructor.
     */
    private final String iamUrl;
    private final String userDomainName;
    private final String userDomainId;
    private final String agencyName;

    /**
     * No checks here; ECSMetaHolder passes the four strings read from the metadata JSON.
     */
    public EcsMeta(String iamUrl, String userDomainName, String userDomainId, String agencyName) {
        this.iamUrl = iamUrl;
        this.userDomainName = userDomainName;
        this.userDomainId = userDomainId;
        this.agencyName = agencyName;
    }

    public String getIamUrl() {
        return iamUrl;
    }

    public String getUserDomainName() {
        return userDomainName;
    }

    public String getUserDomainId() {
        return userDomainId;
    }

    public String getAgencyName() {
        return agencyName;
    }
}
