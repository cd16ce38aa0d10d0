/*
 * Keeps colocation groups in ZooKeeper and picks the datanodes each group's locators map to. Each
 * group is a persistent znode under a colocation root, with one child znode per locator; a
 * locator's data holds a version line and a comma-joined list of datanode transfer addresses. To
 * create a group, every locator gets its datanodes from the live list, ordered with the help of a
 * node-to-locators map built from all stored groups plus the locators already chosen in the same
 * call. All znodes are then written in one atomic multi call. The read and delete methods rebuild
 * znode paths from the root and parse the same data format back. The ZooKeeper client is opened
 * lazily by connectZKClient, shared by all methods, and cleared by close.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Stores colocation group and locator metadata in ZooKeeper.
 *
 */
public class ZKColocationMetaStore {

	private final static Logger LOG = LoggerFactory.getLogger(ZKColocationMetaStore.class);

	/**
	 * The colocation root znode returned by ZKUtil.createRootZNodes: the configured parent path
	 * plus the colocation znode name, not the configured value itself.
	 */
	private final String parentzNode;
	private final String zkHostPort;
	private final int zkSessionTimeout;

	/**
	 * Created lazily by connectZKClient and set back to null by close, so an operation after close
	 * opens a new session.
	 */
	private ZooKeeper zkClient;
	private List<ACL> zkAcls;

	/**
	 * Reads the quorum, session timeout and parent path from the configuration, then connects and
	 * makes sure the root znodes exist before any other method can run.
	 */
	public ZKColocationMetaStore(Configuration conf) throws IOException {
		//Get the ZooKeeper quorum
		zkHostPort = conf.get(ColocationConstants.ZK_QUORUM_KEY);
		if(StringUtils.isBlank(zkHostPort))
			throw new IOException("ZooKeeper quorum connect string is missing, please configure it!");

		int sessionTimeout = conf.getInt(ColocationConstants.ZK_SESSION_TIMEOUT_KEY,
				ColocationConstants.ZK_SESSION_TIMEOUT_DEFAULT);
		// A value below the minimum is replaced by the default, not raised to the minimum.
		if (sessionTimeout < ColocationConstants.ZK_SESSION_TIMEOUT_MIN) // at least 50 millis
			sessionTimeout = ColocationConstants.ZK_SESSION_TIMEOUT_DEFAULT;

		zkSessionTimeout = sessionTimeout;

		LOG.debug("Set {} to {}", ColocationConstants.ZK_SESSION_TIMEOUT_KEY, zkSessionTimeout);

		String parentzNodeValue = conf.get(ColocationConstants.ZK_PARENT_ZNODE_KEY,
				ColocationConstants.ZK_PARENT_ZNODE_DEFAULT);
		// If connecting or creating the root znodes fails, the half-opened client is closed before
		// the error is rethrown, so no session is left open.
		try {
			connectZKClient();
			zkAcls = ZKUtil.getDefaultACL(conf);
			parentzNode = ZKUtil.createRootZNodes(zkClient, parentzNodeValue, zkAcls);
		} catch (IOException e) {
			close();
			throw e;
		}

	}


	/**
	 * zkClient is cleared in the finally block even when close is interrupted, so a later
	 * operation always builds a new client instead of reusing this one.
	 */
	public void close() throws IOException {
		try {
			if (null != zkClient)
				zkClient.close();
		} catch (InterruptedException e) {
			LOG.error("Exception when closing ZK client", e);
			throw new IOException("Exception when closing ZK client", e);
		} finally {
			zkClient = null;
		}
	}

	/**
	 * This method is responsible for creating the colocation group.
	 * @param groupId - Group ID specified while creating the file using favourite nodes
	 * @param locators - List of locator IDs
	 * @param defaultReplication -Default replication to be used, if number of nodes are less than replication throw IOException.	
	 * @param datanodes- List of live DataNodes.
	 * @return
	 * @throws IOException
	 */
	public Map<String, List<DatanodeInfo>> createColocationGroup(String groupId ,Set<String> locators ,short defaultReplication ,
			DatanodeInfo[] datanodes) throws IOException {
		// Maps each locator id to the DatanodeInfo objects chosen for it; this map is returned to
		// the caller only after the ZooKeeper write succeeds.
		Map<String,List<DatanodeInfo>> group = new HashMap<String,List<DatanodeInfo>>();
		// Locator id to chosen addresses for this call only; each later locator in the same call
		// sees these choices before they are written.
		Map<String,List<String>> onGoingGroupInfo = new HashMap<String,List<String>>();
		List<Op> opList = new ArrayList<Op>();		
		StringBuilder zPath = new StringBuilder();
		zPath.append(parentzNode);
		zPath.append(ColocationConstants.PATH_SEPARATOR);
		zPath.append(groupId);
		String zGrpPath = zPath.toString();		
		StringBuilder  zVersion = new StringBuilder();
		zVersion.append(ColocationConstants.VERSION_KEY).append(ColocationConstants.SPACE)
				.append(ColocationConstants.CURRENT_META_VERSION);
		// The group znode comes first in the op list because ZooKeeper needs a parent to exist
		// before the locator children inside the same multi.
		opList.add(Op.create(zGrpPath, zVersion.toString().getBytes(StandardCharsets.UTF_8), zkAcls, CreateMode.PERSISTENT));

		for(String lid : locators) {			
			if (StringUtils.isBlank(lid)) {
				throw new HadoopIllegalArgumentException(
						"locatorId cannot be null or empty to create group");				
			}
			// May throw IOException when too few usable datanodes exist; in that case nothing has
			// been written yet, because all writes happen in the multi below.
			List<String> locatorVsDns = chooseLocatorDatanodes(lid,  datanodes, defaultReplication, group,onGoingGroupInfo);		
			String locatorData = formatLocatorData(locatorVsDns);
			StringBuilder  zLocatorPath = new StringBuilder(zGrpPath);
			zLocatorPath.append(ColocationConstants.PATH_SEPARATOR);
			zLocatorPath.append(lid);
			String zkLocPath = zLocatorPath.toString();		
			opList.add(Op.create(zkLocPath, locatorData.getBytes(StandardCharsets.UTF_8), zkAcls, CreateMode.PERSISTENT));
		}
		// multi applies every create or none, so a failure such as an existing group id leaves no
		// partial group behind. An empty locator set creates only the group znode.
		try {
			connectZKClient();
			zkClient.multi(opList);
			return group;	
		} catch (KeeperException.NodeExistsException e) {
			LOG.error("Colocation Group with groupId '" +groupId + "' already present", e);
			throw new IOException("Colocation Group with groupId '" +groupId + "' already present", e);
		}
		catch (KeeperException e) {
			LOG.error("Exception when performing zookeeper operation!", e);
			throw new IOException("Exception when performing zookeeper operation!", e);
		} catch (InterruptedException e) {
			LOG.error("Exception when performing zookeeper operation!", e);
			throw new IOException("Exception when performing zookeeper operation!", e);
		} 
	}

	/**
	 * Delete the colocation group from Zookeeper	
	 * @param groupId - Group ID specified while creating the file using favourite nodes
	 * @throws IOException
	 */
	public void deleteColocationGroup(String groupId) throws IOException{
		// Deletes the locator children and then the group in one atomic multi, because ZooKeeper
		// refuses to delete a znode that still has children.
		StringBuilder zGrpPath = new StringBuilder();
		zGrpPath.append(parentzNode);
		zGrpPath.append(ColocationConstants.PATH_SEPARATOR);
		zGrpPath.append(groupId);
		connectZKClient();
		try {
			List<String> locators = zkClient.getChildren(zGrpPath.toString(), false);
			List<Op> opList = new ArrayList<Op>();		
			for(String lid : locators) {				
				StringBuilder zLeafPath = new StringBuilder(zGrpPath);
				zLeafPath.append(ColocationConstants.PATH_SEPARATOR);
				zLeafPath.append(lid);
				String zkLocatorPath = zLeafPath.toString();
				// Version -1 deletes whatever version is stored.
				opList.add(Op.delete(zkLocatorPath, -1));
			}
			// Added last so that, inside the multi, its children are already gone when the group
			// is deleted.
			opList.add(Op.delete(zGrpPath.toString(), -1));
			connectZKClient();
			// If a locator is added after getChildren, the group delete fails and the whole batch
			// is rolled back; this surfaces as the general KeeperException branch.
			zkClient.multi(opList);
		} catch (KeeperException.NoNodeException e) {
			LOG.error("Exception when performing zookeeper operation. No group exists with groupId : "+groupId, e);
			throw new IOException("No group exists with groupId : "+groupId);
		} catch (KeeperException e) {
			LOG.error("Exception when performing zookeeper operation!", e);
			throw new IOException("Exception when performing zookeeper operation!", e);
		} catch (InterruptedException e) {
			LOG.error("Exception when performing zookeeper operation!", e);
			throw new IOException("Exception when performing zookeeper operation!", e);
		} 
	}

	/**
	 *  Method used to get all the groupIDs under a Namespace with their creation time.
	 * @return
	 * @throws IOException
	 */
	public Map<String,Long> getAllLocatorGroups() throws IOException{
		Map<String,Long> groupsList = new HashMap<String,Long>();
		try {
			connectZKClient();
			List<String> grps = zkClient.getChildren(parentzNode, false);
			for(String grpId : grps) {				
				StringBuilder zGrpPath = new StringBuilder();
				zGrpPath.append(parentzNode);
				zGrpPath.append(ColocationConstants.PATH_SEPARATOR);
				zGrpPath.append(grpId);
				// exists returns null for a group deleted between the listing and this call, and
				// such a group is left out of the result.
				Stat grpStat = zkClient.exists(zGrpPath.toString(), false);
				if (grpStat != null) {
					long ctime = grpStat.getCtime();
					groupsList.put(grpId, ctime);
				}
			}
			return groupsList;
		}  catch (InterruptedException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} catch (KeeperException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} 
	}
	
	/**
	 *  Method used to get all the groupIDs under a Namespace.
	 * @return
	 * @throws IOException
	 */

	public List<String> getAllGroups()throws IOException{	
		// Returns the raw child names of the root, which are the group ids; unlike
		// getAllLocatorGroups it does not stat each one.
		StringBuilder zColocPath = new StringBuilder();
		zColocPath.append(parentzNode);
		try {
			connectZKClient();
			return zkClient.getChildren(zColocPath.toString(), false);
		}  catch (InterruptedException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} catch (KeeperException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} 
	}
	
	/**
	 * Method used to get the group details for a particular groupID based on the Namespace.
	 * @param groupId
	 * @return
	 * @throws IOException
	 */
	public Map<String,List<String>> getGroupInfo(String groupId) throws IOException{
		StringBuilder zGrpPath = new StringBuilder();
		zGrpPath.append(parentzNode);
		zGrpPath.append(ColocationConstants.PATH_SEPARATOR);
		zGrpPath.append(groupId);
		String grpPath = zGrpPath.toString();
		Map<String,List<String>> table = new HashMap<String,List<String>>();
		try {
			connectZKClient();
			//Wont throw NodeNotExistException.
			List<String> locators = getChildren(grpPath);			
			for(String lid : locators) {		
				StringBuilder zkLoactorPath = new StringBuilder();
				zkLoactorPath.append(grpPath);
				zkLoactorPath.append(ColocationConstants.PATH_SEPARATOR);
				zkLoactorPath.append(lid);
				// A missing group gives an empty map through getChildren, but a locator deleted
				// after the listing makes getData fail with NoNodeException, which becomes an
				// IOException below.
				List<String> locatorVsDn = getLocatorDatanodes(zkLoactorPath);
				table.put(lid, locatorVsDn);
			}			
			return table;
		}  catch (InterruptedException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} catch (KeeperException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} 

	}
	
	/**
	 * Returns the group's locator ids; a missing group gives an empty list rather than an error.
	 */
	public List<String> getGroupLocator(String groupId) throws IOException{
		StringBuilder zGrpPath = new StringBuilder();
		zGrpPath.append(parentzNode);
		zGrpPath.append(ColocationConstants.PATH_SEPARATOR);
		zGrpPath.append(groupId);
		String grpPath = zGrpPath.toString();
		try {
			connectZKClient();
			//Wont throw NodeNotExistException.
			return getChildren(grpPath);
		}	
		catch (InterruptedException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} catch (KeeperException e) {
			LOG.error("Exception while getting the all the colocator groups!", e);
			throw new IOException("Exception while getting the all the colocator groups!", e);
		} 

	}
	
	/**
	 * Method used to get the Locator details for a particular groupID and locatorID based on the Namespace.
	 * @param groupId
	 * @param locatorId
	 * @return
	 * @throws IOException
	 */

	public List<String> getNodesForLocator(String groupId ,String locatorId) throws IOException{
		StringBuilder zkLoactorPath = new StringBuilder();
		zkLoactorPath.append(parentzNode);
		zkLoactorPath.append(ColocationConstants.PATH_SEPARATOR);
		zkLoactorPath.append(groupId);
		zkLoactorPath.append(ColocationConstants.PATH_SEPARATOR);
		zkLoactorPath.append(locatorId);
		try {
			connectZKClient();
			return getLocatorDatanodes(zkLoactorPath);
		} catch (InterruptedException e) {
			LOG.error("Exception while getting the colocator details! ", e);
			throw new IOException("Exception while getting the colocator details!", e);
		}
		catch (KeeperException.NoNodeException e) {
			LOG.error("Group ID or locator ID does not exist. ", e);
			throw new IOException("Group ID or locator ID does not exist. ", e);
		} 
		catch (KeeperException e) {
			LOG.error("Exception while getting the colocator details! ", e);
			throw new IOException("Exception while getting the colocator details!", e);
		}
	}

	/**
	 * Opens the client only when none exists; in every other case it returns at once, so callers
	 * may invoke it before each operation.
	 */
	private void connectZKClient() throws IOException {
		if (null == zkClient) {
			// create ZK client to ZooKeeper
			ZooKeeperWatcher watcher = new ZooKeeperWatcher();
			zkClient = new ZooKeeper(zkHostPort, zkSessionTimeout,watcher);

			// wait for client to connect
			try {
				// Waits for the watcher's SyncConnected event, up to the session timeout times
				// ZK_SESSION_TIMEOUT_FACTOR.
				watcher.waitForConnection(zkSessionTimeout);
			} catch (InterruptedException e) {
				LOG.error("Exception when connecting to zookeeper", e);
				throw new IOException("Exception when connecting to zookeeper", e);
			} catch (KeeperException e) {
				LOG.error("Exception when connecting to zookeeper", e);
				throw new IOException("Exception when connecting to zookeeper", e);
			}			
		}
	}

	/*
	 * Returns the datanode address assigned for a locator
	 */
	private List<String> getLocatorDatanodes(StringBuilder zkLocatorPath) throws KeeperException, InterruptedException {
		// Parses the format written by formatLocatorData: it splits on LINE_SPLITTER, takes the
		// second line, splits that on TAB_SPLITTER, and splits the part after the tab on
		// COMMA_SEPARATOR.
		byte[] data = zkClient.getData(zkLocatorPath.toString(), false, null);
		String daDetails = new String(data, StandardCharsets.UTF_8);
		String[] daDetailsStr = StringUtils.splitByWholeSeparator(daDetails,  ColocationConstants.LINE_SPLITTER);	
		String[] dns = StringUtils.splitByWholeSeparator(daDetailsStr[1],  ColocationConstants.TAB_SPLITTER);
		// A locator stored with no datanodes has no tab after ZK_DA_LIST_KEY, so the split gives
		// one part and an empty list is returned.
		if(dns != null && dns.length >1){
			daDetailsStr = StringUtils.splitByWholeSeparator(dns[1],  ColocationConstants.COMMA_SEPARATOR);
			// Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
			return Arrays.asList(daDetailsStr);
		}
		return new ArrayList<String>();		
	}


	/**
	 * Picks up to defaultReplication non-decommissioned datanodes for one locator and records the
	 * choice in both group and onGoingGroupInfo. It rereads every stored group from ZooKeeper on
	 * each call.
	 */
	private List<String> chooseLocatorDatanodes(String lid,  DatanodeInfo[] dns, int defaultReplication, 
			Map<String, List<DatanodeInfo>> group,Map<String,List<String>> onGoingGroupInfo) throws IOException{
		int replicaSize = dns.length;
		// The first check rejects a request when even the full live list is shorter than the
		// replication factor, before any ZooKeeper reads.
		validateReplicationFactor(dns, defaultReplication, replicaSize);
		List<String> locatorVsDnNames = new ArrayList<String>(defaultReplication);
		List<DatanodeInfo> locatorVsDnInfo = new ArrayList<DatanodeInfo>(defaultReplication);
		// Datanode address to the locator ids that already use it, built from every stored group.
		Map<String,List<String>> nodeToLocatorsMap = getNodeToLocatorMap();	

		// Adds this call's earlier picks, so that locators of a group being created are counted
		// before the group is written.
		filterNodeToLocator(nodeToLocatorsMap, onGoingGroupInfo);

		List<DatanodeInfo> liveNodes = Arrays.asList(dns);
		// Arrays.asList is backed by dns, so this sort also reorders the caller's array in place.
		Collections.sort(liveNodes, new DataNodeComparator(nodeToLocatorsMap));

		for(DatanodeInfo eachDn : liveNodes) {
			if(eachDn.isDecommissioned() || eachDn.isDecommissionInProgress()) {
				LOG.info("Skipping decommissioned datanode : {}", eachDn);
				continue;
			}
			// Checked after the decommission skip, so skipped nodes never count toward the
			// replication factor.
			if(locatorVsDnNames.size() >= defaultReplication) {
				break;
			}
			locatorVsDnNames.add(eachDn.getXferAddrWithHostname());
			locatorVsDnInfo.add(eachDn);
		}
		replicaSize = locatorVsDnInfo.size();
		// The second check counts only usable nodes: with replication 3 and 4 live nodes of which
		// 2 are decommissioning, the first check passes (4 >= 3) but only 2 are chosen, so this
		// throws.
		validateReplicationFactor(dns, defaultReplication, replicaSize);
		group.put(lid, locatorVsDnInfo);		
		onGoingGroupInfo.put(lid, locatorVsDnNames);
		return locatorVsDnNames;
	}

	/**
	 * Throws when replicaSize is below defaultReplication; the message always reports the full
	 * live count dns.length.
	 */
	private void validateReplicationFactor(DatanodeInfo[] dns, int defaultReplication, int replicaSize) throws IOException {
		if(replicaSize < defaultReplication){
			String errMsg ="Insufficient number of datanodes for creating the datanodes. Default replication factor : "
					+ defaultReplication +". Only " + dns.length + " datanode(s) are LIVE";
			LOG.error(errMsg);
			throw new IOException(errMsg);
		}
	}

	/**
	 * Builds VERSION_KEY, SPACE, CURRENT_META_VERSION, LINE_SPLITTER and ZK_DA_LIST_KEY. When
	 * addresses a and b are given, it then adds TAB_SPLITTER followed by a, COMMA_SEPARATOR, b.
	 */
	private String formatLocatorData(List<String> locatorVsDns){
		StringBuilder locatorData = new StringBuilder(ColocationConstants.VERSION_KEY);
		locatorData.append(ColocationConstants.SPACE).append(ColocationConstants.CURRENT_META_VERSION)
				.append(ColocationConstants.LINE_SPLITTER).append(ColocationConstants.ZK_DA_LIST_KEY);
		if(locatorVsDns.size() >0){
			locatorData.append(ColocationConstants.TAB_SPLITTER);			
			String dns = StringUtils.join(locatorVsDns,  ColocationConstants.COMMA_SEPARATOR);
			locatorData.append(dns);
		}
		return locatorData.toString();
	}

	/**
	 * Turns a missing znode into an empty list, so callers treat a group deleted at the same time
	 * as having no locators.
	 */
	private List<String> getChildren(String grp) throws KeeperException, InterruptedException {
		List<String> children = new ArrayList<String>();
		try {
			children = zkClient.getChildren(grp, false);
		} catch (KeeperException.NoNodeException e) {
			LOG.debug("Ignore NoNodeException as considering simulataneous ops", e);
		}
		return children;
	}

	/**
	 * Builds a map from datanode address to locator ids across all groups by reading every group
	 * and locator znode.
	 */
	private Map<String, List<String>> getNodeToLocatorMap() throws IOException {
		Map<String, List<String>> nodeToLocatorMap = new HashMap<String, List<String>>();
		List<String> groups = getAllGroups();
		for(String groupId : groups) {
			Map<String, List<String>> groupInfo = getGroupInfo(groupId);
			filterNodeToLocator(nodeToLocatorMap, groupInfo);
		}
		return nodeToLocatorMap;
	}

	/**
	 * Merges groupInfo into nodeToLocatorMap rather than filtering it: each address gains the
	 * locator id once per appearance, so a locator id can repeat across groups.
	 */
	private void filterNodeToLocator(Map<String, List<String>> nodeToLocatorMap, Map<String, List<String>> groupInfo) {
		for(Map.Entry<String, List<String>> eachEntry : groupInfo.entrySet()) {
			String lid = eachEntry.getKey();
			for(String eachDN : eachEntry.getValue()) {
				List<String> locList = nodeToLocatorMap.get(eachDN);
				if(locList == null) {
					locList = new ArrayList<String>();
					nodeToLocatorMap.put(eachDN, locList);
				}
				locList.add(lid);
			}
		}
	}


	/**
	 * Replaces the ACL on the colocation root znode only; ZooKeeper ACLs are per node, so existing
	 * group and locator znodes keep theirs. Version -1 matches any version.
	 */
	public void setAcl(String aclsStr) throws KeeperException, InterruptedException {
		List<ACL> parseACLs = ZKUtil.parseACLs(aclsStr);
		zkClient.setACL(parentzNode, parseACLs, -1);
	}	
}
