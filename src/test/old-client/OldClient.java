/*
 * A stand-alone program that connects to the RM at args[0] with a YarnClient and submits one app
 * whose AM command is "true". It then polls the app's report until it reaches a final state or the
 * polling limit runs out, and prints its name, tags and state and every app the RM lists. Last it
 * queries the history service at args[1] with an AHSClient for its app count. Both addresses must
 * be given, or the argument lookup throws.
 */
import java.util.Collections;
import java.util.EnumSet;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.AHSClient;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

/**
 * A 2.8.5 YarnClient against a current RM: submits old-client-app tagged old, polls its report to
 * a final state, lists the apps, then asks the history server for its apps.
 * Run: java -cp "$(cat target/old-client-classpath.txt)" OldClient.java rm-host:port ahs-host:port
 */
public class OldClient {
  public static void main(String[] args) throws Exception {
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RM_ADDRESS, args[0]);
    // AHSClient reads the history server address from this key.
    conf.set(YarnConfiguration.TIMELINE_SERVICE_ADDRESS, args[1]);
    YarnClient client = YarnClient.createYarnClient();
    client.init(conf);
    client.start();
    ApplicationSubmissionContext context =
        client.createApplication().getApplicationSubmissionContext();
    ApplicationId appId = context.getApplicationId();
    context.setApplicationName("old-client-app");
    context.setApplicationTags(Collections.singleton("old"));
    // A single attempt means one failed AM ends the app instead of being retried.
    context.setMaxAppAttempts(1);
    context.setResource(Resource.newInstance(128, 1));
    context.setAMContainerSpec(ContainerLaunchContext.newInstance(null, null,
        Collections.singletonList("true"), null, null, null));
    client.submitApplication(context);
    System.out.println("submitted " + appId);
    ApplicationReport report = client.getApplicationReport(appId);
    EnumSet<YarnApplicationState> finalStates = EnumSet.of(YarnApplicationState.FINISHED,
        YarnApplicationState.FAILED, YarnApplicationState.KILLED);
    // At most 600 polls at 100 ms, about 60 s. If no final state comes by then, the report printed
    // next shows whatever state was last reported.
    for (int i = 0; i < 600 && !finalStates.contains(report.getYarnApplicationState()); i++) {
      Thread.sleep(100);
      report = client.getApplicationReport(appId);
    }
    System.out.println("report name=" + report.getName() + " tags="
        + report.getApplicationTags() + " state=" + report.getYarnApplicationState());
    for (ApplicationReport listed : client.getApplications()) {
      System.out.println("listed " + listed.getApplicationId() + " " + listed.getName());
    }
    // The YarnClient is stopped before the history client starts; the two share only conf.
    client.stop();
    AHSClient history = AHSClient.createAHSClient();
    history.init(conf);
    history.start();
    System.out.println("history apps=" + history.getApplications().size());
    history.stop();
  }
}
