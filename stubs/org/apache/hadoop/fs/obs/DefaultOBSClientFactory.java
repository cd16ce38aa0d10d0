/*
 * Stand-in for the object store connector's default client factory: a client on fs.obs.endpoint,
 * with the credentials provider named by fs.obs.security.provider when one is set.
 */
package org.apache.hadoop.fs.obs;

import com.obs.services.IObsCredentialsProvider;
import com.obs.services.ObsClient;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;

public class DefaultOBSClientFactory implements OBSClientFactory {
    public DefaultOBSClientFactory() {
    }

    @Override
    public ObsClient createObsClient(URI name, Configuration conf) throws IOException {
        Class<? extends IObsCredentialsProvider> providerClass =
            conf.getClass("fs.obs.security.provider", null, IObsCredentialsProvider.class);
        if (providerClass == null) {
            // With no provider class set, this stub builds the client from the endpoint alone and
            // gives it no credentials, whereas the connector's factory reads access keys and
            // client settings from the configuration.
            return new ObsClient(conf.get("fs.obs.endpoint"));
        }
        return new ObsClient(createProvider(providerClass, name, conf), conf.get("fs.obs.endpoint"));
    }

    private static IObsCredentialsProvider createProvider(Class<? extends IObsCredentialsProvider> providerClass,
        URI name, Configuration conf) throws IOException {
        try {
            return providerClass.getConstructor(URI.class, Configuration.class).newInstance(name, conf);
        } catch (NoSuchMethodException e) {
            try {
                return providerClass.getConstructor(Configuration.class).newInstance(conf);
            } catch (NoSuchMethodException e2) {
                try {
                    return providerClass.getConstructor().newInstance();
                } catch (ReflectiveOperationException e3) {
                    throw new IOException("Cannot create " + providerClass, e3);
                }
            } catch (ReflectiveOperationException e2) {
                throw new IOException("Cannot create " + providerClass, e2);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + providerClass, e);
        }
    }
}
