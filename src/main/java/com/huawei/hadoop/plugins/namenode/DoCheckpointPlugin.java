package com.huawei.hadoop.plugins.namenode;

import com.huawei.hadoop.plugins.AbstractScheduledServicePlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.namenode.ha.StandbyCheckpointer;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support standby NN do checkpoint from shell script or other external tools.
 */
public class DoCheckpointPlugin extends AbstractScheduledServicePlugin {
    /**
     * Name of configuration key: Default fag file to mark time to do check point
     */
    public static final String DFS_DO_CHECKPOINT_FLAG_FILE_KEY = "dfs.do.checkpoint.flag.file";

    /**
     * Name of configuration key: Default in-process file to mark checkpoint is processing
     */
    public static final String DFS_DO_CHECKPOINT_INPROCESS_FILE_KEY = "dfs.do.checkpoint.inprocess.file";

    /**
     * Default fag file to mark time to do check point
     */
    private static final String DFS_DO_CHECKPOINT_FLAG_FILE_DEFAULT = "/tmp/nn-checkpoint.flag";

    /**
     * Default in-process file to mark checkpoint is processing
     */
    private static final String DFS_DO_CHECKPOINT_INPROCESS_FILE_DEFAULT = "/tmp/nn-checkpoint.inprocess";


    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(DoCheckpointPlugin.class);

    /**
     * Check point interval in milliseconds
     */
    private static final long PERIOD_WORK_INTERVAL_MS = 30 * 1000;


    /**
     * Wait this interval time for checkpoint
     */
    private static final long MIN_INTERVAL_BEFORE_LAST_CHECKPOINT_MS = 120 * 1000;

    /**
     * Multiplier of the checkpoint check period for the fsimage sending interval
     */
    private static final double MAX_SEND_FSIMAGE_COUNT = 1.5;

    /**
     * NameNode
     */
    private NameNode nn;

    /**
     * Namesystem
     */
    private FSNamesystem namesystem;

    /**
     * StandbyCheckpointer
     */
    private StandbyCheckpointer standbyCheckpointer;

    /**
     * Method for do check point
     */
    private Method doCheckpointMethod;

    /**
     * Flag file to mark check point is beginning
     */
    private File flagFile;

    /**
     * in-process file to mark check point is ing
     */
    private File inprocessFile;

    /**
     * The interval in for send fsimage to active nn
     */
    private long sendFsimageIntervalMs;

    @Override
    public Class getServiceClass() {
        return NameNode.class;
    }

    @Override
    public long getInitialDelayMs() {
        return PERIOD_WORK_INTERVAL_MS;
    }

    @Override
    public long getIntervalMs() {
        return PERIOD_WORK_INTERVAL_MS;
    }

    @Override
    public void start(Object service) {
        // Scheduling begins before the fields below are set; this is covered only because the
        // first run waits 30 seconds.
        super.start(service);
        this.nn = (NameNode) service;
        this.namesystem = nn.getNamesystem();

        Configuration conf = nn.getConf();
        // Get configuration
        String flagFilePath = conf.get(DFS_DO_CHECKPOINT_FLAG_FILE_KEY, DFS_DO_CHECKPOINT_FLAG_FILE_DEFAULT);
        this.flagFile = new File(flagFilePath);
        String inprocessFilePath = conf.get(DFS_DO_CHECKPOINT_INPROCESS_FILE_KEY,
                DFS_DO_CHECKPOINT_INPROCESS_FILE_DEFAULT);
        this.inprocessFile = new File(inprocessFilePath);
        long checkpointCheckPeriod = conf.getTimeDuration(DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_CHECK_PERIOD_KEY,
                DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_CHECK_PERIOD_DEFAULT, TimeUnit.SECONDS);
        // With the 60 s default the fsimage is sent when the last upload is over 90000 ms old.
        this.sendFsimageIntervalMs = (long) (checkpointCheckPeriod * 1000L * MAX_SEND_FSIMAGE_COUNT);

        // Clean flag file and in-process file
        FileUtils.deleteQuietly(flagFile);
        FileUtils.deleteQuietly(inprocessFile);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void work() throws Exception {
        // Check flag file
        // If not exists, skip
        if (!flagFile.exists()) {
            return;
        }

        // Delete flag file and in-process file
        FileUtils.deleteQuietly(flagFile);
        FileUtils.deleteQuietly(inprocessFile);

        // If nn is not standby or is in safe mode, skip
        if (!nn.isStandbyState() || nn.isInSafeMode()) {
            LOG.info("NN is not in StandbyState or NN is in SafeMode.");
            return;
        }

        // If the last check point is just finished, skip
        if (Time.now() - namesystem.getLastCheckpointTime() < MIN_INTERVAL_BEFORE_LAST_CHECKPOINT_MS) {
            LOG.info("NN did checkpoint just before, skip this time. LastCheckpointTime={}",
                    namesystem.getLastCheckpointTime());
            return;
        }

        // Do check point
        try {
            // Touch in-process file
            FileUtils.touch(inprocessFile);
            // Initialize standbyCheckpointer and doCheckpointMethod
            initStandbyCheckpointer();

            doCheckpoint();
        } finally {
            // Delete in-process file
            FileUtils.deleteQuietly(inprocessFile);
        }
    }

    /**
     * Initialize standbyCheckpointer and doCheckpointMethod
     *
     * @throws Exception if reflection fails
     */
    private void initStandbyCheckpointer() throws Exception {
        // The reflected handles are looked up once and cached; a missing field or method throws
        // here on every request.
        if (standbyCheckpointer == null) {
            Field field = FSNamesystem.class.getDeclaredField("standbyCheckpointer");
            field.setAccessible(true);
            standbyCheckpointer = (StandbyCheckpointer) field.get(namesystem);
        }

        if (doCheckpointMethod == null) {
            doCheckpointMethod = StandbyCheckpointer.class.getDeclaredMethod("doCheckpoint");
            doCheckpointMethod.setAccessible(true);
        }
    }

    /**
     * Do check point
     *
     * @throws Exception if the checkpoint fails
     */
    private void doCheckpoint() throws Exception {
        if (UserGroupInformation.isSecurityEnabled()) {
            // With Kerberos, the ticket is renewed before the checkpoint, which may upload to the
            // active NameNode.
            UserGroupInformation.getLoginUser().checkTGTAndReloginFromKeytab();
        }

        // The checkpoint runs as the login user so the upload uses the service credentials.
        UserGroupInformation.getLoginUser().doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
                doCheckpointMethod.invoke(standbyCheckpointer);
                return null;
            }
        });
    }
}
