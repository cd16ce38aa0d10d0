/*
 * Placement rule that keeps the parent's user and group queue mapping but lets a submission from a
 * user with no groups go through. When the parent throws a YarnException, handleException sorts
 * it: the no-groups case is logged and getPlacementForApp returns null in place of a placement,
 * and any other exception is rethrown unchanged.
 */
package org.apache.hadoop.yarn.server.resourcemanager.placement;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.ResourceScheduler;
import org.spark_project.guava.annotations.VisibleForTesting;

/**
 * 自定义的类，当提交任务的用户找不到所属组时只记录警告日志并返回null，
 * 不会报错
 */
public class HWUserGroupMappingPlacementRule extends UserGroupMappingPlacementRule{

    private static final Log LOG = LogFactory.getLog(HWUserGroupMappingPlacementRule.class);

    public HWUserGroupMappingPlacementRule(boolean overrideWithQueueMappings,
                                           List<QueueMapping> newMappings,
                                           Groups groups) {
        super(overrideWithQueueMappings, newMappings, groups);
    }

    public HWUserGroupMappingPlacementRule() {
        // Starts with no mappings and no Groups source; whatever initialize in the parent does is
        // left to supply them.
        super(false, null, null);
    }

    @Override
    public boolean initialize(ResourceScheduler schedulerContext)
            throws IOException {
        return super.initialize(schedulerContext);
    }

    @Override
    public ApplicationPlacementContext getPlacementForApp(
            ApplicationSubmissionContext asc, String user)
            throws YarnException {
        try {
            return super.getPlacementForApp(asc, user);
        } catch (YarnException e) {
            // a user without groups is only logged; any other failure is rethrown
            handleException(e);
            // Only reached when handleException did not rethrow, so null means the no-groups case
            // was logged.
            return null;
        }
    }

    @VisibleForTesting
    protected void handleException(YarnException e) throws YarnException {
        // Matching is by a substring of the message text, so a change in the parent's wording
        // makes this case rethrow.
        if (e.getMessage().contains(" reason: No groups found for user")) {
            LOG.warn(e.getMessage());
        } else {
            throw e;
        }
    }
}
