/*
 * Stand-in for the object store connector's client factory hook (fs.obs.client.factory.impl).
 */
package org.apache.hadoop.fs.obs;

import com.obs.services.ObsClient;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;

public interface OBSClientFactory {
    ObsClient createObsClient(URI name, Configuration conf) throws IOException;
}
