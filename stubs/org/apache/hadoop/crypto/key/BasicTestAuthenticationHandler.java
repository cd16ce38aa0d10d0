package org.apache.hadoop.crypto.key;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.security.authentication.server.AuthenticationHandler;
import org.apache.hadoop.security.authentication.server.AuthenticationToken;

/**
 * Stand-in for the KMS server's HTTP Basic authentication (a host part): the one user and password
 * of hadoop.kms.authentication.basic.{user,password}.
 */
public class BasicTestAuthenticationHandler implements AuthenticationHandler {
  private String user;
  private String expected;

  @Override
  public String getType() {
    return "basic";
  }

  @Override
  public void init(Properties config) {
    user = config.getProperty("basic.user");
    expected = "Basic " + Base64.getEncoder().encodeToString(
        (user + ":" + config.getProperty("basic.password")).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void destroy() {
  }

  @Override
  public boolean managementOperation(AuthenticationToken token, HttpServletRequest request,
      HttpServletResponse response) {
    return true;
  }

  @Override
  public AuthenticationToken authenticate(HttpServletRequest request, HttpServletResponse response)
      throws java.io.IOException {
    if (expected.equals(request.getHeader("Authorization"))) {
      return new AuthenticationToken(user, user, getType());
    }
    response.setHeader("WWW-Authenticate", "Basic realm=\"kms\"");
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    return null;
  }
}
