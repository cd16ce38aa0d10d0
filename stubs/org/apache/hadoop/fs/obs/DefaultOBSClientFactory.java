/*
 * Stand-in for the object store connector's default client factory: a client on fs.obs.endpoint.
 */
package org.apache.hadoop.fs.obs;

import com.obs.services.ObsClient;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;

public class DefaultOBSClientFactory implements OBSClientFactory {
    public DefaultOBSClientFactory() {
    }

    @Override
    public ObsClient createObsClient(URI name, Configuration conf) throws IOException {
        return new ObsClient(conf.get("fs.obs.endpoint"));
    }
}
