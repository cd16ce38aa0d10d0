package org.apache.hadoop.crypto.key.auth;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers no challenge: the request fails with the server's 401.
 */
public class NoneAuthenticator extends AbstractAuthenticator {
  @Override
  public Request authenticate(Route route, Response response) {
    // Returning null tells OkHttp not to retry, so the 401 reaches the caller.
    return null;
  }
}
