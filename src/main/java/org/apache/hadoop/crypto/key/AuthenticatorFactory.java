/*
 * Chooses and builds the okhttp authenticator for KMS proxy calls from configuration. A class
 * named under the customized-auth key wins; only when that key is absent is the auth type read and
 * mapped to NoneAuthenticator or BasicAuthenticator.
 */
package org.apache.hadoop.crypto.key;

import okhttp3.Authenticator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.auth.AbstractAuthenticator;
import org.apache.hadoop.crypto.key.auth.BasicAuthenticator;
import org.apache.hadoop.crypto.key.auth.NoneAuthenticator;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory method to construct authenticator.
 */
public class AuthenticatorFactory{
  private static final Logger LOG = LoggerFactory.getLogger( AuthenticatorFactory.class );

  private AuthenticatorFactory(){
  }

  public static Authenticator getAuthenticator(Configuration conf){
    Class<? extends AbstractAuthenticator> authClass = conf.getClass(
            KMSProxyConfigKeys.HADOOP_KMS_PROXY_CUSTOMIZED_AUTH_CLASS, null,
            AbstractAuthenticator.class );
    if (authClass == null) {
      String authType = conf.get( KMSProxyConfigKeys.HADOOP_KMS_PROXY_AUTH_TYPE_KEY );
      // Matching is exact and case-sensitive against "None" and "Basic"; any other value, or none,
      // throws IllegalArgumentException.
      switch(String.valueOf(authType)) {
        case Constants.NONE_AUTH:
          authClass = NoneAuthenticator.class;
          break;
        case Constants.BASIC_AUTH:
          authClass = BasicAuthenticator.class;
          break;
        default:
          throw new IllegalArgumentException( "Unsupported auth type: " + authType );
      }
    }
    LOG.info( "Auth class is {}", authClass.getName() );
    // ReflectionUtils creates the instance through its no-argument constructor and hands it the
    // configuration if it is Configurable; init() then runs before the authenticator is returned,
    // so setup that needs configuration values belongs there.
    AbstractAuthenticator authenticator = ReflectionUtils.newInstance( authClass, conf );
    authenticator.init();
    return authenticator;
  }
}
