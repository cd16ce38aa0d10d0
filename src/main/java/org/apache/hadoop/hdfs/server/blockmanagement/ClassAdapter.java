/*
 * Static helpers that let callers outside this package refresh a datanode's storages from storage
 * reports and build storage info objects. The private constructor throws, so the class is never
 * instantiated.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import org.apache.hadoop.hdfs.server.protocol.DatanodeStorage;
import org.apache.hadoop.hdfs.server.protocol.StorageReport;

/**
 * Exposes package-private block management operations.
 */
public class ClassAdapter {

  private ClassAdapter() {
    throw new IllegalStateException();
  }

  public static void updateStorage(DatanodeDescriptor dnd, StorageReport[] reports) {
    for (StorageReport r : reports) {
      dnd.updateStorage(r.getStorage());
    }
  }

  public static DatanodeStorageInfo getDatanodeStorageInfo(DatanodeDescriptor dn, DatanodeStorage s) {
    return new DatanodeStorageInfo(dn, s);
  }
}
