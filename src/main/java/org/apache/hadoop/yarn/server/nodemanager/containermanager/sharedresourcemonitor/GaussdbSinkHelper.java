/*
 * Writes SQL statements to a database reached through the PostgreSQL JDBC driver, with connection
 * details read from a ZooKeeper node. putRecord is the entry point. Until the details are known,
 * each call only starts a ZooKeeper session and drops its statement. The watcher, running on the
 * ZooKeeper event thread, reads the node when told to, parses its key=value lines and sets the
 * fields and flag. Later calls open one JDBC connection lazily and run each statement on it. Any
 * SQLException calls flush, which closes both connections and clears the flag so the next call
 * starts again from ZooKeeper.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GaussdbSinkHelper {
  private static final Logger LOG =
      LoggerFactory.getLogger(GaussdbSinkHelper.class);

  private static final String ZK_QUORUM_KEY = "hadoop.registry.zk.quorum";

  private static final String GAUSSDB_SINK_ZK_NODE =
      "yarn.nodemanager.zk.batch-db-info-path";

  // zk node keys
  private static final String GAUSSDB_HOST =
      "nodemanager.sink.gaussdb.host";

  private static final String GAUSSDB_USERNAME =
      "nodemanager.sink.gaussdb.username";

  private static final String GAUSSDB_PW =
      "nodemanager.sink.gaussdb.password";

  private static final String GAUSSDB_DATABASE =
      "nodemanager.sink.gaussdb.database";

  private String dbHost;
  private String dbName;
  private String dbUser;
  private String dbPwd;

  private String zkQuorum;
  private String zkNode;

  private Connection dbConn;
  private ZooKeeper zkLocal = null;
  private boolean hasGetGaussDbInfo = false;
  private boolean gsJdbcLoaded = true;

  /**
   * If the driver class is missing, every later putRecord call returns at once; if quorum or node
   * path are unset, connectZk never connects.
   */
  GaussdbSinkHelper() {
    try {
      // Loading the class makes the driver available to DriverManager for the jdbc:postgresql URLs
      // built in parseConfiguration.
      Class.forName("org.postgresql.Driver");
    } catch (ClassNotFoundException cnfe) {
      gsJdbcLoaded = false;
      LOG.warn("GaussdbSink requires JDBC driver for gaussdb");
      return;
    }

    Configuration config = new YarnConfiguration();

    zkQuorum = config.get(ZK_QUORUM_KEY, null);
    zkNode = config.get(GAUSSDB_SINK_ZK_NODE, null);

    if ((zkQuorum == null) || zkQuorum.isEmpty()
        || (zkNode == null) || zkNode.isEmpty()) {
      LOG.warn("Can not get config for {}, {}",
          ZK_QUORUM_KEY,
          GAUSSDB_SINK_ZK_NODE);
      return;
    }

    LOG.info("Initializing zookeeper connection, zkQuorum={}, zkNode={}",
        zkQuorum,
        zkNode);
  }

  @SuppressFBWarnings(" ODR_OPEN_DATABASE_RESOURCE")
  synchronized void putRecord(String statement) {
    if (!gsJdbcLoaded) {
      return;
    }

    // The statement passed in is discarded, not queued, while the details are still unknown.
    if (!hasGetGaussDbInfo) {
      connectZk();
      return;
    }

    try {
      if (dbConn == null) {
        dbConn = DriverManager.getConnection(dbHost + dbName,
            dbUser,
            dbPwd);
      }

      try (Statement dbStatement = dbConn.createStatement()) {
        // executeUpdate returns the affected row count, so only exactly one row counts as
        // inserted; zero or several rows log a warning.
        if (dbStatement.executeUpdate(statement) == 1) {
          LOG.debug("metrics record inserted");
        } else {
          LOG.warn("metrics record is NOT inserted");
        }
      }
    } catch (SQLException ex) {
      LOG.warn(ex.getMessage());
      // The failing statement is not retried; after the reset, the next putRecord reconnects to
      // ZooKeeper and reads the details again.
      flush();
    }
  }

  private void connectZk() {
    // The guard keeps repeated putRecord calls made while waiting for the watcher from opening
    // extra sessions; after an IOException zkLocal stays null, so the next call tries again.
    if ((dbConn == null) && (zkLocal == null)
        && (zkQuorum != null) && (zkNode != null)) {
      try {
        LOG.info("Connect to zk, self thread:{}",
            Thread.currentThread().getId());
        // 60000 is the session timeout in milliseconds; the connection events reach nodeWatcher.
        zkLocal = new ZooKeeper(zkQuorum, 60000, nodeWatcher);
      } catch (IOException e) {
        LOG.warn("zookeeper connect failed, quorum={}", zkQuorum);
      }
    }
  }

  private synchronized void flush() {
    try {
      if (dbConn != null) {
        dbConn.close();
      }
      if (zkLocal != null) {
        zkLocal.close();
      }
    } catch (Exception e) {
      LOG.warn("Close db or zk connect error. message: {}", e.toString());
    }

    // The fields are cleared even when a close throws, so the next putRecord starts from a fresh
    // state.
    dbConn = null;
    zkLocal = null;
    hasGetGaussDbInfo = false;
    LOG.info("Flush connect, self thread:{}", Thread.currentThread().getId());
  }

  private Watcher nodeWatcher = new Watcher() {
    @Override
    public void process(WatchedEvent watchedEvent) {
      LOG.info("watch event :{}, self thread:{}",
              watchedEvent,
              Thread.currentThread().getId());

      // Any state other than these three is treated as a disconnect. It resets the connections
      // only while the database details are still unknown, so losing the session afterwards leaves
      // the JDBC connection in use.
      if ((watchedEvent.getState() != Event.KeeperState.SyncConnected)
              && (watchedEvent.getState() != Event.KeeperState.ConnectedReadOnly)
              && (watchedEvent.getState() != Event.KeeperState.SaslAuthenticated)) {
        if (!hasGetGaussDbInfo) {
          LOG.warn("watch event :{}, self thread:{}",
                  watchedEvent,
                  Thread.currentThread().getId());
          flush();
        }

        LOG.warn("zookeeper disconnect, state={}", watchedEvent.getState());

        return;
      }

      switch (watchedEvent.getType()) {
        // A None type marks a session state change; of these, only SaslAuthenticated leads to a
        // read of the node here.
        case None:
          if (watchedEvent.getState() == Event.KeeperState.SaslAuthenticated) {
            getConfig();
          }
          break;

        // A created or changed node is read again, so new details replace the old ones through
        // setDbInfo.
        case NodeDataChanged:
        case NodeCreated:
          getConfig();
          break;

        default:

          break;
      }
    }
  };

  private synchronized void getConfig() {
    try {
      // Passing the watcher to exists sets a new one-shot watch, and this happens even when the
      // node is absent, so a later NodeCreated or NodeDataChanged event still arrives.
      boolean exists = (zkLocal.exists(zkNode, nodeWatcher) != null);

      if (!exists) {
        LOG.debug("znode={} not exist", zkNode);
        return;
      }

      // No watch is set here, because the exists call above already covers changes to the node.
      byte[] bytes = zkLocal.getData(zkNode, false, null);
      parseConfiguration(bytes);
    } catch (InterruptedException | KeeperException e) {
      LOG.warn(e.getMessage(), e);
    }
  }

  private void parseConfiguration(byte[] bytes) {

    String host = null;
    String username = null;
    String pwd = null;
    String database = null;

    String config = new String(bytes, Charset.defaultCharset());
    // Each line is split on '\n'; the trim calls below also remove a trailing '\r' from the key
    // and value.
    String[] configLines = config.split("\n");

    for (String line : configLines) {
      // Splits at the first '=', so a value may contain '=' (base64 padding, URL options).
      int idx = line.indexOf('=');
      if (idx >= 0) {
        String key = line.substring(0, idx).trim();
        String value = line.substring(idx + 1).trim();

        // Unknown keys are ignored, and a repeated key keeps its last value.
        switch (key) {
          case GAUSSDB_HOST:
            host = String.format(Locale.ROOT, "jdbc:postgresql://%s/", value);
            break;
          case GAUSSDB_USERNAME:
            username = value;
            break;
          case GAUSSDB_PW:
            pwd = CrypterUtil.decrypt(value);
            break;
          case GAUSSDB_DATABASE:
            database = value;
            break;
          default:
            break;
        }
      }
    }

    // All four keys are required; otherwise the flag stays false and putRecord keeps discarding
    // statements until the node changes.
    if ((host == null) || (username == null) || (pwd == null)
        || (database == null)) {
      LOG.warn("parse config failed, config={}", config);
      return;
    }

    setDbInfo(host, database, username, pwd);
  }

  private void setDbInfo(String host, String database, String username,
                         String pwd) {
    dbHost = host;
    dbName = database;
    dbUser = username;
    dbPwd = pwd;
    // Set last so putRecord sees the flag only after the fields are filled.
    hasGetGaussDbInfo = true;

    // The password is left out of the log line.
    LOG.info("Get gaussdb sink url: {}; Gaussdb database: {}; "
            + "Gaussdb username: {}; ",
        dbHost, dbName, dbUser);
  }
}
