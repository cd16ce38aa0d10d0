/*
 * Command-line tool that reads and changes node labels on datanodes and label expressions on HDFS
 * paths. main hands the arguments to ToolRunner, and run picks a command object from COMMANDS by
 * the first argument, then passes it the configuration and the remaining arguments as a mutable
 * list. Each command pops its options from that list and checks their count and values. It then
 * works through a NodeLabelFileSystem wrapped around a DistributedFileSystem or a PathData's file
 * system, or asks NodeLabelManager directly. Results go to standard output and problems to
 * standard error; status is 0 on success, usually 1 for bad arguments and 2 when an operation
 * throws.
 */
package org.apache.hadoop.hdfs.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.shell.PathData;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.NodeLabelFileSystem;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.blockmanagement.NodeLabelManager;
import org.apache.hadoop.tools.TableListing;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.spark_project.guava.base.Preconditions;

/**
 * NodeLabelAdmin is a tool to administrate label operations on HDFS
 *
 */
public class NodeLabelAdmin extends Configured implements Tool {

    // NodeLabel-related commands
    private static final AdminHelper.Command[] COMMANDS = {
            new GetDefaultLabelsCommand(),
            new ListNodeLabelsCommand(),
            new ListNodesForLabelCommand(),
            new SetLabelExpression(),
            new ListLabelExpression(),
            new ClearLabelExpression()
    };

    /**
     * The configuration given here is what getConf hands each command in run; ToolRunner may add
     * generic options to it first.
     */
    public NodeLabelAdmin(Configuration conf) {
        super(conf);
    }

    /**
     * Main method that runs the tool for given arguments.
     */
    public static void main(String argsArray[]) throws Exception {
        // ToolRunner moves generic options such as -D or -fs into the configuration before run
        // sees the rest, and the value run returns becomes the process exit status.
        NodeLabelAdmin admin = new NodeLabelAdmin(new Configuration());
        int res = ToolRunner.run(admin, argsArray);
        System.exit(res);
    }

    /**
     * Prints usage for every command to standard error in the order given, then the help command's
     * entry. longUsage selects each command's full description; otherwise each gets its one-line
     * form indented by ten spaces. A null commands array fails the precondition with
     * NullPointerException.
     */
    private static void printUsage(boolean longUsage, AdminHelper.Command[] commands) {
        Preconditions.checkNotNull(commands);
        System.err.println("Usage: hdfs nodelabel [COMMAND]");
        AdminHelper.HelpCommand helpCommand = new AdminHelper.HelpCommand(commands);
        for (AdminHelper.Command command : commands) {
            if (longUsage) {
                System.err.print(command.getLongUsage());
            } else {
                System.err.print("          " + command.getShortUsage());
            }
        }
        System.err.print(longUsage ?
                helpCommand.getLongUsage() :
                ("          " + helpCommand.getShortUsage()));
        System.err.println();
    }

    @Override
    public int run(String[] args) throws Exception {
        // With no command name at all, prints the short usage and Hadoop's generic option help,
        // then returns status 1.
        if (args.length == 0) {
            printUsage(false, COMMANDS);
            ToolRunner.printGenericCommandUsage(System.err);
            return 1;
        }
        // Resolves the first argument against the names in COMMANDS; null means no command
        // matched.
        AdminHelper.Command command = AdminHelper.determineCommand(args[0], COMMANDS);
        if (command == null) {
            System.err.println("Can't understand command '" + args[0] + "'");
            // Adds a hint when the argument lacks a leading dash, since every command name here
            // starts with one, e.g. "listNodeLabels" instead of "-listNodeLabels".
            if (!args[0].startsWith("-")) {
                System.err.println("Command names must start with dashes.");
            }
            printUsage(false, COMMANDS);
            ToolRunner.printGenericCommandUsage(System.err);
            return 1;
        }
        // The arguments after the command name are copied into a LinkedList because commands
        // remove options from it with popOptionWithArgument. A fixed-size Arrays.asList view would
        // reject those removals with UnsupportedOperationException.
        List<String> argsList = new LinkedList<String>();
        argsList.addAll(Arrays.asList(args).subList(1, args.length));
        // An IllegalArgumentException from a command, such as popOptionWithArgument finding an
        // option with no value after it, becomes a printed message and status 1. Other exceptions
        // propagate out of run.
        try {
            return command.run(getConf(), argsList);
        } catch (IllegalArgumentException e) {
            System.err.println(AdminHelper.prettifyException(e));
            return 1;
        }
    }

    /**
     * Null-safe, case-insensitive comparison from commons-lang. Two nulls count as equal and a
     * single null never matches, so an address the datanode lacks simply fails to match.
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        return StringUtils.equalsIgnoreCase(str1, str2);
    }

    /**
     * Prints the default labels NodeLabelManager reports for one host without contacting the file
     * system. The hostname is the only argument and takes no option flag.
     */
    private static class GetDefaultLabelsCommand implements AdminHelper.Command {
        @Override
        public String getName() {
            return "-getDefaultLabels";
        }

        @Override
        public String getShortUsage() {
            return "[" + getName() + " <hostname>\n";
        }

        @Override
        public String getLongUsage() {
            TableListing listing = AdminHelper.getOptionDescriptionListing();
            listing.addRow("<hostname>", "The node to get default labels");
            return getShortUsage() + "\n" +
                    "List all the default labels of the specified node.\n\n" +
                    listing.toString();
        }

        @Override
        public int run(Configuration conf, List<String> args) throws IOException {
            // Exactly one non-blank argument is required; no argument, two arguments or "  " all
            // print the long usage and return 1.
            if (args == null || args.size() != 1 || StringUtils.isBlank(args.get(0))) {
                System.err.println("Please specify the node for listing labels.\n" +
                        "Usage: " + getLongUsage());
                return 1;
            }

            String hostname = args.get(0);
            // The set is joined with single spaces on one line in its iteration order, e.g. {a, b}
            // prints "a b"; an empty set prints an empty line.
            Set<String> defaultLabels = NodeLabelManager.getDefaultLabels(hostname);
            String defaultLabelsStr = StringUtils.join(defaultLabels, ' ');
            System.out.println(defaultLabelsStr);
            return 0;
        }

        private void printNodeLabels(String node, List<String> labels) {
            if (null == labels || 0 == labels.size()) {
                System.out.println("No label in " + node);
            } else {
                Collections.sort(labels);
                System.out.println(node + " labelNum = " + labels.size() + ":");
                StringBuilder sb = new StringBuilder();
                for (String label : labels) {
                    sb.append("\t").append(label).append("\n");
                }
                System.out.println(sb.substring(0, sb.length() - 1));
            }
        }
    }

    /**
     * Lists labels for every datanode, or for one node named by its hostname, IP or any of its
     * service addresses.
     */
    private static class ListNodeLabelsCommand implements AdminHelper.Command {

        @Override
        public String getName() {
            return "-listNodeLabels";
        }

        @Override
        public String getShortUsage() {
            return "[" + getName() + " [-node <hostname|IP|address>]]\n";
        }

        @Override
        public String getLongUsage() {
            TableListing listing = AdminHelper.getOptionDescriptionListing();
            listing.addRow("<hostname|IP|address>", "The node to get labels");
            return getShortUsage() + "\n" +
                    "List all the labels of the specified node or " +
                    "all nodes.\n\n" +
                    listing.toString();
        }

        @Override
        public int run(Configuration conf, List<String> args) throws IOException {
            // Takes either no arguments, meaning all nodes, or exactly two, meant as "-node
            // <value>"; one or three arguments print usage and return 1.
            if (!(0 == args.size() || 2 == args.size())) {
                System.err.println("Please specify the node for listing labels or not specify the node for listing all the datanodes.\n" +
                        "Usage: " + getLongUsage());
                return 1;
            }
            String node;
            if (0 == args.size()) {
                node = null;
            } else {
                // If the two arguments are not "-node" followed by a value, the pop returns null
                // and the check below reports "Node format incorrect: null" with status 1.
                node = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-node", args);
                if (null == node || 0 == node.length()) {
                    System.err.println("Node format incorrect: " + node);
                    return 1;
                }
            }
            try {
                DistributedFileSystem dfs = AdminHelper.getDFS(conf);
                NodeLabelFileSystem nodeLabelFS = new NodeLabelFileSystem(dfs);
                if (null == node) {
                    // In all-node mode, the map from datanode name to its labels is printed with
                    // the nodes in sorted order, so the output order does not depend on the map.
                    Map<String, List<String>> nodeLabelJsonMap = nodeLabelFS.listNodeLabelInfo();
                    List<String> datanodes = new ArrayList<String>(nodeLabelJsonMap.keySet());
                    Collections.sort(datanodes);
                    for (String datanode : datanodes) {
                        printNodeLabels(datanode, nodeLabelJsonMap.get(datanode));
                    }
                } else {
                    // Only live datanodes are searched. The first one whose hostname, IP, HTTP or
                    // HTTPS info address, or transfer or IPC address in hostname or IP form equals
                    // the input, ignoring case, supplies its hostname as the lookup key. For
                    // example, an input equal to a node's IP-form IPC address "host:port" becomes
                    // that node's hostname. With no match, the input is passed on unchanged.
                    DatanodeInfo[] datanodes = nodeLabelFS.getDataNodeStats(HdfsConstants.DatanodeReportType.LIVE);
                    for (DatanodeInfo datanode : datanodes) {
                        if (equalsIgnoreCase(node, datanode.getHostName())
                                || equalsIgnoreCase(node, datanode.getIpAddr())
                                || equalsIgnoreCase(node, datanode.getInfoAddr())
                                || equalsIgnoreCase(node, datanode.getInfoSecureAddr())
                                || equalsIgnoreCase(node, datanode.getXferAddr(true))
                                || equalsIgnoreCase(node, datanode.getXferAddr(false))
                                || equalsIgnoreCase(node, datanode.getIpcAddr(true))
                                || equalsIgnoreCase(node, datanode.getIpcAddr(false))) {
                            node = datanode.getHostName();
                            break;
                        }
                    }
                    printNodeLabels(node, nodeLabelFS.listLabels4Node(node));
                }
                // Any failure while connecting, listing or reporting is printed and yields 2,
                // unlike argument errors, which yield 1.
                return 0;
            } catch (Exception e) {
                System.err.println(AdminHelper.prettifyException(e));
                return 2;
            }
        }

        /**
         * Sorts the list in place, which also reorders the list the caller holds, then prints a
         * header with the count and one tab-indented label per line. The last newline is cut
         * because println adds its own. For labels [ssd, gpu] on dn1 the output is "dn1 labelNum =
         * 2:", "\tgpu", "\tssd". A null or empty list prints "No label in" followed by the node.
         */
        private void printNodeLabels(String node, List<String> labels) {
            if (null == labels || 0 == labels.size()) {
                System.out.println("No label in " + node);
            } else {
                Collections.sort(labels);
                System.out.println(node + " labelNum = " + labels.size() + ":");
                StringBuilder sb = new StringBuilder();
                for (String label : labels) {
                    sb.append("\t").append(label).append("\n");
                }
                System.out.println(sb.substring(0, sb.length() - 1));
            }
        }
    }

    /**
     * Lists the datanodes that carry one label, given as "-label <name>".
     */
    private static class ListNodesForLabelCommand implements AdminHelper.Command {

        @Override
        public String getName() {
            return "-listNodesForLabel";
        }

        @Override
        public String getShortUsage() {
            return "[" + getName() + " -label <label_name>]\n";
        }

        @Override
        public String getLongUsage() {
            TableListing listing = AdminHelper.getOptionDescriptionListing();
            listing.addRow("<label_name>", "The label for getting datanodes");
            return getShortUsage() + "\n" +
                    "List all the datanodes of specified label.\n\n" +
                    listing.toString();
        }

        @Override
        public int run(Configuration conf, List<String> args) throws IOException {
            // Requires exactly two arguments. If they are not "-label" followed by a value, the
            // pop yields null and the blank check below rejects it with status 1.
            if (args.size() != 2) {
                System.err.println("Please specify the label for listing the datanodes.\n" +
                        "Usage: " + getLongUsage());
                return 1;
            }

            String label = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-label", args);
            if (StringUtils.isBlank(label)) {
                System.err.println("Label format incorrect: " + label);
                return 1;
            }

            try {
                DistributedFileSystem dfs = AdminHelper.getDFS(conf);
                NodeLabelFileSystem nodeLabelFS = new NodeLabelFileSystem(dfs);
                // Prints a count line, then the list in List.toString form with an extra blank
                // line, e.g. "\t[dn1, dn2]". An empty result prints a "No datanode found" message
                // and still returns 0.
                List<String> datanodes = nodeLabelFS.listNodes4Label(label);
                if (datanodes.isEmpty()) {
                    System.out.println("No datanode found for label: " + label + ".");
                } else {
                    System.out.println(label + " nodeNum = " + datanodes.size());
                    System.out.println("\t" + datanodes + "\n");
                }
                return 0;
            } catch (Exception e) {
                System.err.println(AdminHelper.prettifyException(e));
                return 2;
            }
        }
    }

    /**
     * Sets a label expression on one path given by -expression and -path, or on many paths read
     * from a local properties file given by -f.
     */
    private static class SetLabelExpression implements AdminHelper.Command {

        @Override
        public String getName() {
            return "-setLabelExpression";
        }

        @Override
        public String getShortUsage() {
            return "[" + getName() + " [-expression <label_expression> -path <path>] | [-f <local file name>]]\n";
        }

        @Override
        public String getLongUsage() {
            TableListing listing = AdminHelper.getOptionDescriptionListing();
            listing.addRow("<label_expression>", "The label expression of the path");
            listing.addRow("<path>", "The path for setting the label expression");
            listing.addRow("<local file name>", "The local file contains `key = value` " +
                    "entries, path is the key and label expression is the value");
            return getShortUsage() + "\n" +
                    "Set label expression of the specified path.\n\n" +
                    listing.toString();
        }

        /**
         * Reads key = value pairs with java.util.Properties, so comment lines, escapes and ':' or
         * '=' separators follow that format. Each key is a path and its value is the expression,
         * and a repeated key keeps only its last value. Keys that are blank after trimming are
         * reported and skipped. Each kept expression goes through LabelExpression.validate before
         * it is stored. If this method throws, run has not yet set any path.
         */
        Map<String, String> loadFromLocalFile(String localFile) throws IOException {
            Properties prop = new Properties();
            try (InputStream fis = new FileInputStream(new File(localFile))) {
                prop.load(fis);
            }

            // stringPropertyNames returns a set, so entries are processed in no fixed order.
            Set<String> keyList = prop.stringPropertyNames();
            Map<String, String> path2LabelExpression = new HashMap<String, String>();
            for (String path : keyList) {
                path = path.trim();
                if (0 == path.length()) {
                    System.err.println("Path format is incorrect: " + path);
                    continue;
                }
                String labelExpression = prop.getProperty(path);
                // The word "strict" standing on its own is cut out and "[fallback=NONE]" is
                // appended, e.g. "a&&b strict" becomes "a&&b [fallback=NONE]"; a label name that
                // contains it stays as it is.
                if (labelExpression != null && labelExpression.matches("(.*\\s)?strict(\\s.*)?")) {
                    labelExpression = labelExpression.replaceAll("(?<!\\S)strict(?!\\S)", "");
                    labelExpression += "[fallback=NONE]";
                }
                LabelExpression.validate(labelExpression);
                path2LabelExpression.put(path, labelExpression);
            }
            return path2LabelExpression;
        }

        @Override
        public int run(Configuration conf, List<String> args) {
            boolean isFail;
            try {
                // The argument count picks the mode: four means -expression and -path, two means
                // -f with a file, and any other count prints usage and returns 1.
                if (2 != args.size()) {
                    if (4 != args.size()) {
                        System.err.println("Please specify label and path for setting the label of the path.\n" +
                                "Usage: " + getLongUsage());
                        return 1;
                    }
                    // The two options may come in either order because each pop searches the whole
                    // list; a missing option yields null and status 1.
                    String labelExpression = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-expression", args);
                    if (null == labelExpression || 0 == labelExpression.length()) {
                        System.err.println("Label expression format incorrect: " + labelExpression);
                        return 1;
                    }

                    String path = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-path", args);
                    if (null == path || 0 == path.length()) {
                        System.err.println("Path format incorrect:" + path);
                        return 1;
                    }
                    // PathData resolves the string to a Path and its FileSystem using conf, and
                    // the label wrapper is built over that file system rather than over the
                    // default one.
                    PathData pathData = new PathData(path, conf);
                    new NodeLabelFileSystem(pathData.fs).
                            setLabelExpression(pathData.path, labelExpression);
                    System.out.println("Set label expression " + labelExpression
                            + " on " + path);
                    return 0;
                }
                // In two-argument mode the pair must be "-f" and a file name; otherwise the pop
                // returns null and usage is printed with status 1.
                String localFile = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-f", args);
                if (null == localFile || 0 == localFile.length()) {
                    System.err.println("Local file is unspecified\n" + getLongUsage());
                    return 1;
                }
                // isFail records whether any single path failed. The loop keeps going after an
                // IOException on one entry so the rest are still set, and the final status is 1 if
                // any entry failed and 0 otherwise. For three entries where only the second throws
                // an IOException, the first and third are set, the error is printed and the
                // command returns 1.
                isFail = false;
                Map<String, String> path2LabelExpression = loadFromLocalFile(localFile);
                for (Map.Entry<String, String> entry : path2LabelExpression.entrySet()) {
                    String path = entry.getKey();
                    String labelExpression = entry.getValue();
                    try {
                        PathData pathData = new PathData(path, conf);
                        new NodeLabelFileSystem(pathData.fs).
                                setLabelExpression(pathData.path, labelExpression);
                    } catch (IOException e) {
                        System.err.println(AdminHelper.prettifyException(e));
                        isFail = true;
                        continue;
                    }
                    System.out.println("Set label expression " + labelExpression
                            + " on " + path);
                }
            } catch (Exception e) {
                // Errors outside the per-entry handling, such as an unreadable local file or a
                // non-IO exception from a set call, end the command with status 2. Entries already
                // processed stay set.
                System.err.println(AdminHelper.prettifyException(e));
                return 2;
            }
            return isFail ? 1 : 0;
        }
    }

    /**
     * Prints the label expression of one path given as "-path <path>"; a blank or null result is
     * reported as unspecified rather than as an error.
     */
    private static class ListLabelExpression implements AdminHelper.Command {

        @Override
        public String getName() {
            return "-listLabelExpression";
        }

        @Override
        public String getShortUsage() {
            return "[" + getName() + " -path <path>]\n";
        }

        @Override
        public String getLongUsage() {
            TableListing listing = AdminHelper.getOptionDescriptionListing();
            listing.addRow("<path>", "The path for getting the label expression");
            return getShortUsage() + "\n" +
                    "List label expression of the specified path.\n\n" +
                    listing.toString();
        }

        @Override
        public int run(Configuration conf, List<String> args) throws IOException {
            if (args.size() != 2) {
                System.err.println("Please specify the path for listing the label expression.\n" +
                        "Usage: " + getLongUsage());
                return 1;
            }
            // If the two arguments are not "-path" followed by a value, the pop yields null and
            // the command returns 1.
            String path = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-path", args);
            if (null == path || 0 == path.length()) {
                System.err.println("Path format incorrect:" + path);
                return 1;
            }
            // Failures while resolving the path or reading its expression are printed and return
            // 2.
            try {
                PathData pathData = new PathData(path, conf);
                String labelExpression = new NodeLabelFileSystem(pathData.fs).getLabelExpression(pathData.path);
                if (StringUtils.isBlank(labelExpression)) {
                    System.out.println("The label expression of " + path + " is unspecified");
                } else {
                    System.out.println("The label expression of " + path + ": " + labelExpression);
                }
                return 0;
            } catch (Exception e) {
                System.err.println(AdminHelper.prettifyException(e));
                return 2;
            }
        }
    }

    /**
     * Removes the label expression from one path given by -path, or from every path listed one per
     * line in a local file given by -f.
     */
    private static class ClearLabelExpression implements AdminHelper.Command {

        @Override
        public String getName() {
            return "-clearLabelExpression";
        }

        @Override
        public String getShortUsage() {
            return "[" + getName() + "[ -path <path>] | [-f <local file name>]]\n";
        }

        @Override
        public String getLongUsage() {
            TableListing listing = AdminHelper.getOptionDescriptionListing();
            listing.addRow("<path>", "The path for cleaning the label expression");
            listing.addRow("<local file name>", "The local file contains the list of files/directories for which the label expression needs to be cleared");
            return getShortUsage() + "\n" +
                    "Clean label expression of the specified path.\n\n" +
                    listing.toString();
        }

        @Override
        public int run(Configuration conf, List<String> args) throws IOException {
            // Requires exactly two arguments. Both pops run, so at most one of path and localFile
            // is set, and when neither option is present the final branch prints usage.
            if (args.size() != 2) {
                System.err.println("Please specify the path or local file for clearing the label expression\n" +
                        "Usage: " + getLongUsage());
                return 1;
            }
            String path = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-path", args);
            String localFile = org.apache.hadoop.util.StringUtils.popOptionWithArgument("-f", args);
            try {
                if (path != null) {
                    if (path.isEmpty()) {
                        System.err.println("Path is empty");
                        return 1;
                    }
                    return clearLabelExpression(path, conf);
                } else if (localFile != null) {
                    if (localFile.isEmpty()) {
                        System.err.println("Localfile path is empty");
                        return 1;
                    }
                    // -1 marks that no non-blank line has been seen yet. Lines are trimmed and
                    // blank ones skipped, and each path is cleared in file order. The first
                    // failure stops the loop and returns 2, leaving later paths unchanged. A file
                    // with "/a", "", "/b" clears both paths and returns 0; a file of only blank
                    // lines returns 1.
                    int returnValue = -1;
                    try (BufferedReader br = new BufferedReader(new FileReader(localFile))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            line = line.trim();
                            if (!line.isEmpty()) {
                                returnValue = clearLabelExpression(line, conf);
                                if (returnValue != 0) {
                                    return returnValue;
                                }
                            }
                        }
                        if (returnValue != -1) {
                            return returnValue;
                        } else {
                            System.err.println("All lines in the " + localFile + " are empty");
                            return 1;
                        }
                    }
                } else {
                    System.err.println("Please specify the path for clearing the label expression\n"
                            + "Usage: " + getLongUsage());
                    return 1;
                }
            } catch (Exception e) {
                // Errors opening or reading the local file are printed and give status 2.
                System.err.println(AdminHelper.prettifyException(e));
                return 2;
            }
        }

        /**
         * Clears one path and turns any exception into a printed message and status 2, so callers
         * only ever see 0 or 2.
         */
        private int clearLabelExpression(String path, Configuration conf) {
            try {
                PathData pathData = new PathData(path, conf);
                new NodeLabelFileSystem(pathData.fs).clearLabelExpression(pathData.path);
            } catch (Exception e) {
                System.err.println(AdminHelper.prettifyException(e));
                return 2;
            }
            return 0;
        }
    }
}
