/*
 * Lists the PCI-info structure's Java field names. DsmlField copies them in declaration order, so
 * reordering the constants changes the struct layout JNA uses.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

public enum DsmlPciField {
    DEVICEID("deviceid"),
    VENDERID("venderid"),
    SUBVENDERID("subvenderid"),
    SUBDEVICEID("subdeviceid"),
    BFD_DEVICEID("bdfDeviceid"),
    BDF_BUSID("bdfBusid"),
    BDF_FUNCID("bdfFuncid");

    String value;
    DsmlPciField(String value) {
        this.value = value;
    }

    String value() {
        return this.value;
    }
}
