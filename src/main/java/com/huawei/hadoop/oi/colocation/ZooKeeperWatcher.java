/*
 * Connection watcher whose one-shot latch is released by the first SyncConnected event;
 * waitForConnection blocks on it up to the timeout times ZK_SESSION_TIMEOUT_FACTOR milliseconds
 * and throws CONNECTIONLOSS if it never arrives. The latch never resets, so each instance serves
 * one client. Node events and other states are only logged.
 */
package com.huawei.hadoop.oi.colocation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watch the ZooKeeper 
 *
 */
public class ZooKeeperWatcher implements Watcher {

	private final static Logger LOG = LoggerFactory.getLogger(ZooKeeperWatcher.class);

	private final CountDownLatch clientConnectLatch = new CountDownLatch(1);

	ZooKeeperWatcher() {
	}

	public CountDownLatch getClientConnectLatch() {
		return clientConnectLatch;
	}

	// Disconnected and expired states are only logged.
	@Override
	public void process(WatchedEvent event) {
		// Events with a type other than None concern znodes, not the session, and are only logged.
		if (event.getType() != Watcher.Event.EventType.None) {
			LOG.debug("Recieved event: {}, path: {} from ZooKeeper server", event.getType(), event.getPath());
			return;
		}

		LOG.debug("Recieved event.getState() from ZooKeeper server");
		switch (event.getState()) {
		case SyncConnected:
			clientConnectLatch.countDown();
			break;
		case Disconnected:
			LOG.error("Ignoring Disconnected event from ZooKeeper server");
			break;
		case Expired :
			LOG.error("ZooKeeper client connection to the ZooKeeper server has expired!");
		default:
			break;
		}
	}


	public void waitForConnection(long zkTimeout) throws InterruptedException, KeeperException {		

		// await returns false on timeout, and that case is reported as a connection-loss
		// KeeperException.
		if (!clientConnectLatch.await(zkTimeout * ColocationConstants.ZK_SESSION_TIMEOUT_FACTOR, TimeUnit.MILLISECONDS)) {
			throw KeeperException.create(KeeperException.Code.CONNECTIONLOSS);
		}
	} 
}
