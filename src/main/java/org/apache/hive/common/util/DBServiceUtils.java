/*
 * Opens JDBC connections to the metastore database from a HiveConf. createJDBCCOnnection reads the
 * user and URL, gets the password through getDBServicePasswd, then calls setSaslProperties to add
 * SSL settings before connecting. Passwords and store passwords may be stored encrypted and are
 * then decoded with EncryptDecryptUtil when the matching decode flag is true. SSL settings are
 * written into the JVM-wide system properties, so they hold for every SSL connection the process
 * makes afterwards.
 */
package org.apache.hive.common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBServiceUtils {

    private final static Logger LOG = LoggerFactory.getLogger(DBServiceUtils.class);

    /**
     * Wait of 5,000 ms before the single retry in createJDBCCOnnection.
     */
    private final static long JDBC_RETRY_SLEEP_TIME = 5*1000;

    // Settings that HiveConf.ConfVars of hive-common 3.1.3 lacks
    public static final String METASTORE_RDB_SSL_ENABLED = "hive.metastore.rdb.ssl.enabled";
    public static final String METASTORE_RDB_CERT_TRUSTSTORE_PATH = "hive.metastore.rdb.cert.truststore.path";
    public static final String METASTORE_RDB_CERT_KEYSTORE_PATH = "hive.metastore.rdb.cert.keystore.path";
    public static final String METASTORE_RDB_DECODE_ENABLE = "hive.metastore.rdb.decode.enable";
    public static final String METASTORE_RDB_TRUST_STORE_PASSWORD = "hive.metastore.rdb.truststore.password";
    public static final String METASTORE_RDB_KEY_STORE_PASSWORD = "hive.metastore.rdb.keystore.password";
    public static final String METASTORE_CONNECTION_DECODE_ENABLE = "hive.metastore.connection.decode.enable";

    // create a JDBC connection from HiveConf
    public static Connection createJDBCCOnnection(HiveConf conf) throws SQLException {

        if (null == conf) {
            LOG.error("The input conf is null.");
            throw new SQLException("The input conf is null.");
        }
        String userName = conf.getVar(HiveConf.ConfVars.METASTORE_CONNECTION_USER_NAME);
        String url = HiveConf.getVar(conf, HiveConf.ConfVars.METASTORECONNECTURLKEY);
        String password = getDBServicePasswd(conf);
        // A null here comes from a null conf or an unset password key, and is turned into an
        // SQLException so the caller sees one failure type.
        if (null == password) {
            LOG.error("Failed to get dbservice password.");
            throw new SQLException("Failed to get dbservice password.");
        }
        Properties props = new Properties();
        props.setProperty("user", userName);
        props.setProperty("password", password);
        // Must run before getConnection so the ssl flag is in props and the javax.net.ssl
        // properties are already set.
        setSaslProperties(props ,conf);
        try {
            return DriverManager.getConnection(url, props);
        } catch (Exception ex) {
            LOG.warn("Create connection failed and retry after " + JDBC_RETRY_SLEEP_TIME + " milliseconds.", ex);
            try {
                Thread.sleep(JDBC_RETRY_SLEEP_TIME);
            } catch (InterruptedException e) {
                // The retry still runs; the interrupt is kept for the caller.
                Thread.currentThread().interrupt();
            }
            // Only one retry: if this second attempt fails its SQLException goes to the caller.
            return DriverManager.getConnection(url, props);
        }
    }

    public static void setSaslProperties(Properties props , Configuration conf) {
        // SSL is off unless the flag is set; then props and system properties are left untouched.
        boolean sslEnabled = conf.getBoolean(METASTORE_RDB_SSL_ENABLED, false);
        if(sslEnabled){
            Properties systemProps = System.getProperties();
            // Unset store paths become empty strings, not nulls.
            systemProps.put("javax.net.ssl.trustStore", conf.get(METASTORE_RDB_CERT_TRUSTSTORE_PATH, ""));
            systemProps.put("javax.net.ssl.keyStore", conf.get(METASTORE_RDB_CERT_KEYSTORE_PATH, ""));
            String trustStorePassword;
            String keyStorePassword;
            if (conf.getBoolean(METASTORE_RDB_DECODE_ENABLE, false)) {
                trustStorePassword = EncryptDecryptUtil.decrypt(conf.get(METASTORE_RDB_TRUST_STORE_PASSWORD, ""));
                keyStorePassword = EncryptDecryptUtil.decrypt(conf.get(METASTORE_RDB_KEY_STORE_PASSWORD, ""));
            } else {
                trustStorePassword = conf.get(METASTORE_RDB_TRUST_STORE_PASSWORD, "");
                keyStorePassword = conf.get(METASTORE_RDB_KEY_STORE_PASSWORD, "");
            }
            systemProps.put("javax.net.ssl.trustStorePassword", trustStorePassword);
            systemProps.put("javax.net.ssl.keyStorePassword", keyStorePassword);
            // props may be null; then only the system properties are changed and no ssl flag is
            // added.
            System.setProperties(systemProps);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //Ignore.
            }
            if (null != props) {
                props.setProperty("ssl", "true");
            }
        }
    }

    /**
     * Returns the metastore password from conf, decrypted first when the connection decode flag is
     * true; null for a null conf or when the password key is absent.
     */
    public static String getDBServicePasswd(Configuration conf) {
        if (null == conf) {
            LOG.error("The input conf is null.");
            return null;
        }

        if (conf.getBoolean(METASTORE_CONNECTION_DECODE_ENABLE, false)) {
            return EncryptDecryptUtil.decrypt(conf.get(HiveConf.ConfVars.METASTOREPWD.varname));
        } else {
            return conf.get(HiveConf.ConfVars.METASTOREPWD.varname);
        }
    }
}
