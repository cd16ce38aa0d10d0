package org.apache.hadoop.crypto.key.auth;

import okhttp3.Authenticator;

import org.apache.hadoop.conf.Configured;

/**
 * Base of the authenticators that the KMS proxy provider answers HTTP challenges with; made by
 * AuthenticatorFactory with the provider's configuration, then initialised.
 */
public abstract class AbstractAuthenticator extends Configured implements Authenticator {
  /**
   * Reads the settings this authenticator needs from getConf().
   */
  public void init() {
  }
}
