package com.huawei.hadoop.oi.colocation;

/**
 * Constants for Colocation.
 */
public final class ColocationConstants {

  /**
   * Quorum servers information.
   */
  public static final String ZK_QUORUM_KEY =
      "oi.dfs.colocation.zookeeper.quorum";

  /**
   * ACL of the parent znode.
   */
  public static final String ZK_PARENT_ZNODE_ACL_KEY =
      "oi.dfs.colocation.zookeeper.parent-znode.acl";

  /**
   * Parent znode to put entries under.
   */
  public static final String ZK_PARENT_ZNODE_KEY =
      "oi.dfs.colocation.zookeeper.parent-znode";

  /**
   * Default parent znode.
   */
  public static final String ZK_PARENT_ZNODE_DEFAULT= "/hadoop";

  /**
   * Znode for update/read colocation information.
   */
  public static final String ZK_COLOCATION_ZNODE= "colocationDetails";

  /**
   * Default split char for path.
   */
  public static final String PATH_SEPARATOR = "/";

  /**
   * zk connection settings.
   */
  static final String ZK_SESSION_TIMEOUT_KEY =
      "oi.dfs.colocation.zookeeper.session-timeout.ms";
  static final int ZK_SESSION_TIMEOUT_DEFAULT = 20000;
  /**
   * Lower bound for the configured session timeout; used with the factor below by code in this
   * package.
   */
  static final int ZK_SESSION_TIMEOUT_MIN = 50;
  static final int ZK_SESSION_TIMEOUT_FACTOR = 2;

  /**
   * datanode list from one da.
   */
  static final String ZK_DA_LIST_KEY = "DA Details: ";

  /**
   * meta version of hdfs colocation format.
   */
  static final String CURRENT_META_VERSION = "1";
  /**
   * Stored alongside CURRENT_META_VERSION so readers can check the metadata format before parsing
   * it.
   */
  static final String VERSION_KEY = "ColocationMetadataFormatVersion";

  /**
   * common separators.
   */
  static final String LINE_SPLITTER = "\n";
  /**
   * Together with the line splitter, this splits stored entries into lines and then into fields.
   * Writers and readers must agree on both.
   */
  static final String TAB_SPLITTER = "\t";
  static final String SPACE = " ";
  static final String COMMA_SEPARATOR = ", ";
  /**
   * Locator ids are joined with ", ", the same separator as other lists. Changing either value
   * changes the stored format, so existing entries would no longer parse.
   */
  static final String LOCATOR_ID_SEPARATOR = COMMA_SEPARATOR;

  /**
   * Private constructor.
   */
  private ColocationConstants() {
  }
}
