/*
 * Static helpers that prepare the colocation root in ZooKeeper and build ACL lists.
 * createRootZNodes first creates the configured parent path, including any missing ancestors, and
 * then creates the colocation znode beneath it. Ancestors are created by a recursive asynchronous
 * create that walks up the path on NONODE, wrapped in a latch so callers see a blocking call. The
 * ACL helpers choose ACLs from Hadoop security mode and configuration, and fall back to full world
 * access when a parsed list is empty.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZKUtil {
	
	private final static Logger LOG = LoggerFactory.getLogger(ZKUtil.class);
	
	private ZKUtil(){
	}
	
	/**
	 * Returns the colocation root path that ZKColocationMetaStore builds all group paths on. An
	 * existing parent path is not an error, so several processes can start at once.
	 */
	public static String createRootZNodes(ZooKeeper zkClient, String parentzNode, List<ACL> zkAcls) throws IOException{
		String zNode = null;
		if (!StringUtils.equals(parentzNode, ColocationConstants.PATH_SEPARATOR)) {
			try {
				ZKUtil.createFullPathOptimistic(zkClient, parentzNode,
						"".getBytes(StandardCharsets.UTF_8), zkAcls,
						CreateMode.PERSISTENT);
			} catch (InterruptedException e) {
				LOG.error("InterruptedException while creating parent znode!", e);
				throw new IOException("Exception while creating zookeeper znode", e);
			} catch (KeeperException.NodeExistsException e) {
				LOG.debug("KeeperException.NodeExistsException while creating parent znode: {}, ignoring as node exists", parentzNode, e);
			}catch (KeeperException e) {
				LOG.error("KeeperException while creating parent znode!", e);
				throw new IOException("Exception while creating zookeeper znode", e);
			}
			zNode = new StringBuilder().append(parentzNode).append(ColocationConstants.PATH_SEPARATOR)
					.append(ColocationConstants.ZK_COLOCATION_ZNODE).toString();
		} else {
			// When the parent equals PATH_SEPARATOR, the name is appended directly so the
			// separator is not doubled.
			zNode = parentzNode+ColocationConstants.ZK_COLOCATION_ZNODE;
		}		
		createZNode(zkClient,zNode,ColocationConstants.CURRENT_META_VERSION, zkAcls);
		LOG.info("ZooKeeper colocation znode : {}. Will publish colocation details under this znode hierarchy.",zNode);	
		return zNode;

	}
	
	private static void createZNode(ZooKeeper zkClient, String zNode, String data,List<ACL> zkAcls) throws IOException {
		try {
			// The exists check skips the create in the common case; a node created by another
			// process between the check and the create is caught below.
			if (null == zkClient.exists(zNode, false)) {
				zkClient.create(zNode, data.getBytes(StandardCharsets.UTF_8), zkAcls, CreateMode.PERSISTENT);
			}
		} catch (KeeperException.NodeExistsException e) {
			LOG.debug("Ignoring NodeExistsException while creating parent znode, considering both NN starts simulatenously", e);
		} catch (InterruptedException e) {
			LOG.error("InterruptedException while creating parent znode!", e);
			throw new IOException("Exception while creating zookeeper znode", e);
		} catch (KeeperException e) {
			LOG.error(" KeeperException while creating parent znode!", e);
			throw new IOException("Exception while creating zookeeper znode", e);
		}	
	}
	
	private static void createFullPathOptimistic(ZooKeeper zkc, String path,
			byte[] data, List<ACL> acl, CreateMode createMode)
					throws KeeperException, InterruptedException {

		// Makes the asynchronous chain blocking: the final callback stores the result code and
		// releases the latch. The AtomicInteger carries the code from the ZooKeeper callback
		// thread to this waiting thread.
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicInteger rc = new AtomicInteger(KeeperException.Code.OK.intValue());

		asyncCreateFullPathOptimistic(zkc, path, data, acl, createMode,
				new AsyncCallback.StringCallback() {

			@Override
			public void processResult(int rc2, String path,
					Object ctx, String name) {
				rc.set(rc2);
				latch.countDown();
			}
		} , null);
		latch.await();
		// Turns any code other than OK into a KeeperException, so an existing path surfaces as
		// NodeExistsException, which createRootZNodes ignores.
		if (rc.get() != KeeperException.Code.OK.intValue()) {
			throw KeeperException.create(KeeperException.Code.get(rc.get()));
		}
	}

	private static void asyncCreateFullPathOptimistic(final ZooKeeper zk,
			final String originalPath, final byte[] data, final List<ACL> acl,
			final CreateMode createMode, final AsyncCallback.StringCallback callback, final Object ctx) {

		zk.create(originalPath, data, acl, createMode,
				new AsyncCallback.StringCallback() {

			@Override
			public void processResult(int rc, String path, Object ctx, String name) {
				// Any result other than NONODE, success included, is final and goes straight to
				// the caller's callback.
				if (rc != KeeperException.Code.NONODE.intValue()) {
					callback.processResult(rc, path, ctx, name);
					return;
				}

				// The parent is found with java.io.File; for a top-level path its parent becomes
				// "/". Creating "/" reports NODEEXISTS, which the check below accepts.
				String parent = new File(originalPath).getParent();
				if (parent != null) {
					// file separator may need to be changed based on the platform.
					// e.g escaping for windows dir. Eg for c:\1\2\3 - we should pass c:/1/2/3 
					// only as a parameter
					parent = parent.replace("\\", "/");
				} else {
					parent = "/";
				}

				// Missing ancestors are created as PERSISTENT with empty data whatever createMode
				// the caller asked for. For /a/b/c with nothing present: c fails, b fails, a is
				// created, then b is retried and created, then c.
				asyncCreateFullPathOptimistic(zk, parent, new byte[0], acl,
						CreateMode.PERSISTENT, new AsyncCallback.StringCallback() {

					@Override
					public void processResult(int rc,
							String path, Object ctx,
							String name) {
						// NODEEXISTS counts as success here, because another client may have
						// created the same ancestor in the meantime.
						if (rc != KeeperException.Code.OK.intValue()
								&& rc != KeeperException.Code.NODEEXISTS.intValue()) {
							callback.processResult(rc, path, ctx,
									name);
							return;
						}
						// succeeded in creating the parent, now
						// create the original path
						asyncCreateFullPathOptimistic(zk, originalPath,
								data, acl, createMode, callback, ctx);
					}

				} , ctx);
			}

		} , ctx);

	}
	
	/**
	 * Get the Default ACL's for parent Znode
	 * @param conf
	 * @return List of ACL's
	 * @throws IOException
	 */
	public static List<ACL> getDefaultACL(Configuration conf) throws IOException{
		// With security off this returns full access for anyone. With security on and no ACL
		// configured, it returns full access for the authenticated creator plus read access for
		// anyone. A configured ACL string that parses to an empty list falls back to full access
		// for anyone.
		List<ACL> perms = new ArrayList<ACL>();	
		if (!UserGroupInformation.isSecurityEnabled()) 
			perms.add(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.ANYONE_ID_UNSAFE));
		else{
			String aclConf = conf.get(ColocationConstants.ZK_PARENT_ZNODE_ACL_KEY);
			if (aclConf == null){	        	
				perms.add(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
				perms.add(new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE));
			} else {	
				perms = org.apache.hadoop.util.ZKUtil.parseACLs(aclConf);
				if (perms.isEmpty()) 
					perms.add(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.ANYONE_ID_UNSAFE));
			}  
		}		
		return perms;
	}
	
	/**
	 * Same empty-list fallback as getDefaultACL; the list returned by the Hadoop parser is changed
	 * in place and returned.
	 */
	public static List<ACL> parseACLs(String aclsStr){		
		List<ACL> zkAcls = org.apache.hadoop.util.ZKUtil.parseACLs(aclsStr);	
		if (zkAcls.isEmpty()) {
			zkAcls.add(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.ANYONE_ID_UNSAFE));
			return zkAcls;
		}
		return zkAcls;
	}

}
