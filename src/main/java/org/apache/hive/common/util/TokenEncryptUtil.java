/*
 * Detects where the code is running and passes table passwords to jobs through Hadoop credentials.
 * addToCredentialsIfRequired stores a password under the table name: encrypted with the HDFS
 * delegation token when security is on, encrypted with the encoded form of an empty RDB-kind token
 * when rdb.table.secretkey is set, or left as is otherwise. extractSecretToken reads such an entry
 * back by its kind. In the secure case the HDFS token is also stored under TEZ_SECRET_PERFIX plus
 * the table name, so a reader can recover the key. RDBToken is static state written by both
 * RDB-token paths.
 */
package org.apache.hive.common.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;

public class TokenEncryptUtil {
  public static String SECRET_KEY = ".secret.key";
  public static String RDB_SECRET_KEY = ".qubit.sql.dbcp.password.decrypt";
  public static String HIVE_RDB_SECRET_KEY = ".hive.sql.dbcp.password.decrypt";
  private static String RDBToken = "";
  public static String TEZ_SECRET_PERFIX = "tez_secret_perfix_";

  public static boolean isMapJoinThread() {
    boolean isMapJoin = false;
    // Walks the current call stack; any frame whose class name contains MapredLocalTask marks a
    // map-join local task.
    StackTraceElement[] stacks = (new Throwable()).getStackTrace();

    for (StackTraceElement ste : stacks) {
      if(ste.getClassName().contains("MapredLocalTask")) {
        isMapJoin = true;
        break;
      }
    }

    return isMapJoin;
  }

  public static boolean isInHiveServer(){
    String threadName = Thread.currentThread().getName();
    // Decided from the thread name only, plus the map-join stack check.
    return threadName.contains("HiveServer2-Handler-Pool") || threadName.contains("HiveServer2-Background-Pool")
            || isMapJoinThread();
  }

  public static boolean isInTezChild(){
    String threadName = Thread.currentThread().getName();
    return threadName.equalsIgnoreCase("TezChild");
  }

  public static SparkConf getSparkEnvConf() {
    return SparkEnv.get().conf();
  }

  public static void addToSparkConf(Properties allProps, String secret, String tableName, String decrypted) {
    if (UserGroupInformation.isSecurityEnabled()) {
      // Key is spark. plus the table name, e.g. spark.orders; encrypted with secret only when
      // Kerberos security is enabled.
      allProps.put("spark." + tableName, EncryptDecryptUtil.encrypt(decrypted, secret));
    } else {
      allProps.put("spark." + tableName, decrypted);
    }
  }

  public static String extractHDFSToken(Credentials credentials, String hdfsServices) throws IOException {
    String hdfsToken = "";
    String nameServices = hdfsServices.split("//")[1];
    Iterator<Token<? extends TokenIdentifier>> iterator = credentials.getAllTokens().iterator();

    while (iterator.hasNext()) {
      Token<? extends TokenIdentifier> token = iterator.next();
      if (!"HDFS_DELEGATION_TOKEN".equals(token.getKind().toString())) continue;

      // The part after the first colon, e.g. hacluster from ha-hdfs:hacluster; a service without a
      // colon throws ArrayIndexOutOfBoundsException.
      String tokenServices = token.getService().toString().split(":")[1];
      // An HA token names "ha-hdfs:<nameservice>", a non-HA one "<host>:<port>".
      if (nameServices.equals(tokenServices) || nameServices.equals(token.getService().toString())) {
        hdfsToken = token.encodeToUrlString();
        break;
      }
    }

    // Empty string when no HDFS delegation token matches.
    return hdfsToken;
  }

  /**
   * The credentials argument is not read; the result is the encoded form of a new token whose only
   * set field is its kind.
   */
  public static String extracRDBToken(Credentials credentials) throws IOException {
    Token token = new Token();
    token.setKind(new Text("NORMAL_RDB_DELEGATION_TOKEN"));
    RDBToken = token.encodeToUrlString();
    return RDBToken;
  }

  /**
   * The kind doubles as the alias, so a second call with the same kind replaces the earlier token;
   * the secret travels in the service field.
   */
  public static void addToCredentials(Credentials credentials, String secretTokenKind, String secretKey) {
    Token token = new Token();
    token.setKind(new Text(secretTokenKind));
    token.setService(new Text(secretKey));
    credentials.addToken(new Text(secretTokenKind), token);
  }

  public static void addToCredentialsIfRequired(JobConf jobConf, String tableName, String decrypted) throws IOException {
    String tokenEncryptedPwd = "";
    if (UserGroupInformation.isSecurityEnabled()) {
      //Get hdfs delegation token from user HDFS credentials
      String hdfsToken = extractHDFSToken(jobConf.getCredentials(), jobConf.get(FileSystem.FS_DEFAULT_NAME_KEY));

      //Encrypt DB password with hdfsToken
      tokenEncryptedPwd = EncryptDecryptUtil.encrypt(decrypted, hdfsToken);
      if (tokenEncryptedPwd == null){
        throw new IOException("Encrypt hdfsToken Failed.");
      }

      //Add hdfs delegation token to credentials with TEZ_SECRET_PERFIX + tableName
      addToCredentials(jobConf.getCredentials(), TEZ_SECRET_PERFIX + tableName, hdfsToken);
    }else if(jobConf.getBoolean("rdb.table.secretkey",false)) {
      Token token = new Token();
      token.setKind(new Text("NORMAL_RDB_DELEGATION_TOKEN"));
      RDBToken = token.encodeToUrlString();
      tokenEncryptedPwd = EncryptDecryptUtil.encrypt(decrypted, RDBToken);
    } else {
      tokenEncryptedPwd = decrypted;
    }
    //Add tokenEncryptedPwd to credentials with tableName
    addToCredentials(jobConf.getCredentials(), tableName, tokenEncryptedPwd);
  }

  /**
   * Returns the service of the first token whose kind matches, or an empty string if none does;
   * pairs with addToCredentials.
   */
  public static String extractSecretToken(Credentials credentials, String secretTokenKind) throws IOException {
    String secretKey = "";
    Iterator<Token<? extends TokenIdentifier>> iterator = credentials.getAllTokens().iterator();

    while (iterator.hasNext()) {
      Token<? extends TokenIdentifier> token = iterator.next();
      if (secretTokenKind.equals(token.getKind().toString())) {
        secretKey = token.getService().toString();
        break;
      }
    }

    return secretKey;
  }
}
