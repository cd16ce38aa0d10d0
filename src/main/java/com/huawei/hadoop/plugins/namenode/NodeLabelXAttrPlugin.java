/*
 * Lets the NameNode's node-label placement policy read a path's label expression, taken from the
 * path's own inode or from its nearest ancestor that carries one. start finds the policy in the
 * NameNode's block manager and installs a lookup on it, and stop removes that lookup. Each lookup
 * call holds the namesystem read lock while it walks up the tree.
 */
package com.huawei.hadoop.plugins.namenode;

import com.huawei.hadoop.plugins.AbstractServicePlugin;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeLabel;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.hdfs.server.namenode.INode;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.namenode.XAttrStorage;
import org.apache.hadoop.hdfs.server.namenode.snapshot.Snapshot;

/**
 * Hands the node-label placement policy the label expression of the path it places blocks for,
 * inherited from the nearest ancestor: the stock NameNode passes no xattrs to placement.
 */
public class NodeLabelXAttrPlugin extends AbstractServicePlugin {
    /**
     * Policy served, when the NameNode runs node-label placement
     */
    private BlockPlacementPolicyWithNodeLabel policy;

    /**
     * start casts its argument to NameNode, so the plugin must only be attached to that service.
     */
    @Override
    public Class getServiceClass() {
        return NameNode.class;
    }

    @Override
    public void start(Object service) {
        final FSNamesystem namesystem = ((NameNode) service).getNamesystem();
        BlockPlacementPolicy placementPolicy = namesystem.getBlockManager().getBlockPlacementPolicy();
        // With any other policy nothing is installed and policy stays null, which makes stop do
        // nothing.
        if (placementPolicy instanceof BlockPlacementPolicyWithNodeLabel) {
            policy = (BlockPlacementPolicyWithNodeLabel) placementPolicy;
            policy.setXAttrLookup(src -> readLabelExpression(namesystem, src));
        }
    }

    /**
     * Returns a one-entry map holding the label xattr. It returns null when no inode up to the
     * root has the xattr, when the path yields no inode, or when the read throws IOException.
     */
    private static Map<String, XAttr> readLabelExpression(FSNamesystem namesystem, String src) {
        // Block placement runs outside the namesystem lock.
        namesystem.readLock();
        try {
            for (INode inode = namesystem.getFSDirectory().getINode(src); inode != null;
                    inode = inode.getParent()) {
                XAttr xAttr = XAttrStorage.readINodeXAttrByPrefixedName(inode, Snapshot.CURRENT_STATE_ID,
                        LabelExpression.LABEL_EXPRESSION_XATTR_NAME);
                if (xAttr != null) {
                    return Collections.singletonMap(LabelExpression.LABEL_EXPRESSION_XATTR_NAME, xAttr);
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The unlock sits in finally so that every return, the error path included, releases
            // the lock.
            namesystem.readUnlock();
        }
    }

    @Override
    public void stop() {
        if (policy != null) {
            policy.setXAttrLookup(null);
        }
    }

    @Override
    public void close() {
    }
}
