package org.apache.hadoop.crypto.key.auth;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.hadoop.crypto.key.Constants;
import org.apache.hadoop.crypto.key.KMSProxyConfigKeys;

/**
 * Answers a challenge once with HTTP Basic credentials from the configuration.
 */
public class BasicAuthenticator extends AbstractAuthenticator {
  /**
   * Set by init; authenticate before init throws a NullPointerException.
   */
  private String credential;

  @Override
  public void init() {
    // A missing username or password becomes an empty string, not null.
    credential = Credentials.basic(
        getConf().get(KMSProxyConfigKeys.HADOOP_KMS_PROXY_AUTH_BASIC_USERNAME_KEY, ""),
        getConf().get(KMSProxyConfigKeys.HADOOP_KMS_PROXY_AUTH_BASIC_PASSWORD_KEY, ""));
  }

  @Override
  public Request authenticate(Route route, Response response) {
    // Already tried with these credentials: give up instead of looping on a wrong password.
    if (credential.equals(response.request().header(Constants.AUTHORIZATION_HEADER))) {
      return null;
    }
    // Repeats the rejected request with the Basic header added or replaced.
    return response.request().newBuilder().header(Constants.AUTHORIZATION_HEADER, credential).build();
  }
}
