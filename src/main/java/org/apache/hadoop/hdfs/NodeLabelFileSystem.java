/*
 * Adds node-label operations to the HDFS client. A label expression is stored as an extended
 * attribute on a path and read back by walking up the parents until one is found. The
 * datanode-to-labels map is fetched over HTTP from the active namenode's JMX servlet. initialize
 * must run first: it checks the hdfs scheme and builds the connection factory that httpGet uses.
 * listLabels4Node and listNodes4Label both call listNodeLabelInfo, so each call makes a fresh HTTP
 * request.
 */
package org.apache.hadoop.hdfs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeLabel;
import org.apache.hadoop.hdfs.web.URLConnectionFactory;
import org.spark_project.guava.base.Preconditions;

/**
 * File NodeLabel Api for HDFS
 */
public class NodeLabelFileSystem extends DistributedFileSystem {
  private static final String LABEL_EXP_XATTR_NAME = LabelExpression.
      LABEL_EXPRESSION_XATTR_NAME;
  private static final char LINE_SEPARATOR = '\n';
  /**
   * Appended to the active namenode's HTTP info address; the first bean in the response must carry
   * LABELS_FOR_DATANODES.
   */
  private static final String JMX_SUFFIX =
      "/jmx?qry=Hadoop:service=NameNode,name=NodeLabelInfo";
  private static final String BEANS = "beans";
  private static final String LABELS_FOR_DATANODES = "LabelsForDatanodes";
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Set only in initializeInternal, so the listing methods need initialize to have run.
   */
  private URLConnectionFactory connectionFactory;

  public NodeLabelFileSystem() {
  }

  /**
   * Only the URI and configuration are taken from fs; fs itself is not kept.
   */
  public NodeLabelFileSystem(FileSystem fs) throws IOException {
    initializeInternal(fs.getUri(), fs.getConf());
  }

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    initializeInternal(uri, conf);
  }

  private void initializeInternal(URI uri, Configuration conf) throws
      IOException {
    // Any scheme other than hdfs (case ignored) throws IllegalStateException before the parent
    // initializes.
    Preconditions.checkState(HdfsConstants.HDFS_URI_SCHEME.equalsIgnoreCase(uri.getScheme()),
        "Please make sure fs.defaultFS starts with 'hdfs://', now it is '%s'.",
        uri.getScheme());
    super.initialize(uri, conf);
    connectionFactory = URLConnectionFactory.
        newDefaultURLConnectionFactory(conf);
  }

  /**
   * Set configuration to use NodeLabelFileSystem instead of
   * DistributedFileSystem.
   */
  public static void setNodeLabelConf(Configuration conf) {
    // FileSystem lookups for hdfs URIs on this configuration then create this class.
    conf.set("fs.hdfs.impl", NodeLabelFileSystem.class.getName());
  }

  public void setLabelExpression(Path path, String labelExpression)
      throws IOException {
    // check if it is "strict", a word of its own
    if (labelExpression != null && labelExpression.matches("(.*\\s)?strict(\\s.*)?")) {
      labelExpression = labelExpression.replaceAll("(?<!\\S)strict(?!\\S)", "");
      labelExpression = labelExpression + "[fallback=NONE]";
    }
    LabelExpression expression = new LabelExpression(labelExpression);
    // CREATE together with REPLACE lets one call both add a new attribute and overwrite an
    // existing one.
    super.setXAttr(path, LABEL_EXP_XATTR_NAME, expression.toBytes(),
        EnumSet.of(XAttrSetFlag.CREATE, XAttrSetFlag.REPLACE));
  }

  /**
   * @return null if label expression not set, else return the label expression
   * set to the path
   */
  public String getLabelExpression(Path path) throws IOException {
    // The closest path with the attribute wins, e.g. /a/b/c with no value of its own returns the
    // value on /a/b. Null comes back only when the root has none either, and each level costs one
    // getXAttrs call.
    while (true) {
      Map<String, byte[]> xAttrs = super.getXAttrs(path);
      byte[] xAttr = xAttrs.get(LABEL_EXP_XATTR_NAME);
      if (xAttr != null) {
        return new String(xAttr, StandardCharsets.UTF_8);
      }
      if (path.isRoot()) {
        return null;
      }
      path = path.getParent();
    }
  }


  public void clearLabelExpression(Path path) throws IOException {
    Map<String, byte[]> xAttrs = super.getXAttrs(path);
    // Only the path's own attribute is removed; a value on a parent still applies through
    // getLabelExpression.
    if (xAttrs.containsKey(LABEL_EXP_XATTR_NAME)) {
      super.removeXAttr(path, LABEL_EXP_XATTR_NAME);
    } else {
      LOG.info(path + " has no a specific label expression.");
    }
  }

  /**
   * Get the http response.
   */
  private String httpGet(String url) throws IOException {
    URLConnection connection = connectionFactory.openConnection(new URL(url));
    InputStream stream = null;
    BufferedReader input = null;
    try {
      stream = connection.getInputStream();
      input = new BufferedReader(new InputStreamReader(stream,
          StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      // readLine strips line endings, so a '\n' is appended after each line and the result always
      // ends with one when the body is non-empty.
      while ((line = input.readLine()) != null) {
        sb.append(line);
        sb.append(LINE_SEPARATOR);
      }
      return sb.toString();
    } finally {
      // Runs even when reading throws; closeQuietly skips nulls and ignores close errors.
      IOUtils.closeQuietly(input);
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * List node HTTP addresses and corresponding node labels that the node has.
   *
   * @return node name and its labels
   * @throws IOException
   */
  public Map<String, List<String>> listNodeLabelInfo() throws IOException {
    Configuration conf = getConf();
    // Resolves the currently active namenode and picks the HTTP or HTTPS info server according to
    // conf.
    URI namenodeAddress = DFSUtil.getInfoServer(HAUtil.getAddressOfActive
        (this), conf, DFSUtil.getHttpClientScheme(conf));
    String nodeLabelJmx = namenodeAddress.toString() + JMX_SUFFIX;
    String jsonStr = httpGet(nodeLabelJmx);
    Map<String, List<Map<String, String>>> jsonMap = MAPPER.readValue(jsonStr,
        Map.class);
    List<Map<String, String>> jsonList = jsonMap.get(BEANS);
    // A missing or empty beans list, or a first bean without the attribute, is reported as
    // NodeLabelDisableException.
    if (jsonList == null || jsonList.isEmpty() || jsonList.get(0) == null ||
        !jsonList.get(0).containsKey
            (LABELS_FOR_DATANODES)) {
      throw new NodeLabelDisableException("Failed to find the nodelabel info " +
          "in " + nodeLabelJmx + ". Please choose " +
          BlockPlacementPolicyWithNodeLabel.class.getSimpleName() +
          " as NameNode BlockPlacementPolicy.");
    }
    // The attribute value is itself a JSON string, so it is parsed a second time into node name to
    // label list.
    String nodeLabelJsonStr = jsonList.get(0).get(LABELS_FOR_DATANODES);
    return MAPPER.readValue(nodeLabelJsonStr, Map.class);
  }

  /**
   * List labels that the node has
   *
   * @return labels that the node has
   */
  public List<String> listLabels4Node(String node) throws IOException {
    // Blank names and unknown nodes both throw IllegalArgumentException.
    Preconditions.checkArgument(StringUtils.isNotBlank(node));
    Map<String, List<String>> nodeLabelJsonMap = listNodeLabelInfo();
    List<String> labels = nodeLabelJsonMap.get(node);
    Preconditions.checkArgument(labels != null, "Node %s does not exist.",
        node);
    return labels;
  }

  /**
   * List nodes under label
   *
   * @return nodes under label
   * @throws IOException
   */
  public List<String> listNodes4Label(String label) throws IOException {
    Preconditions.checkArgument(StringUtils.isNotBlank(label));
    Map<String, List<String>> nodeLabelJsonMap = listNodeLabelInfo();
    // The set drops duplicate names; the returned order follows the HashSet, not the JMX response.
    Set<String> nodes = new HashSet<>();
    for (Map.Entry<String, List<String>> entry : nodeLabelJsonMap.entrySet()) {
      if (entry.getValue().contains(label)) {
        nodes.add(entry.getKey());
      }
    }
    return new ArrayList<>(nodes);
  }

}
