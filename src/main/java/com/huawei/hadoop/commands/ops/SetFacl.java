package com.huawei.hadoop.commands.ops;

import com.huawei.hadoop.commands.Operator;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.spark_project.guava.collect.Lists;

/**
 * <pre>
 * Sets Access Control Lists (ACLs) of files and directories recursively.
 * Usage: [-b |-k -m|-x &lt;acl_spec&gt; &lt;path&gt;]|[--set &lt;acl_spec&gt; &lt;path&gt;]
 *
 * Options:
 *   -b :Remove all but the base ACL entries. The entries for user, group and others are retained for compatibility with permission bits.
 *   -k :Remove the default ACL.
 *   -m :Modify ACL. New entries are added to the ACL, and existing entries are retained.
 *   -x :Remove specified ACL entries. Other ACL entries are retained.
 *   --set :Fully replace the ACL, discarding all existing entries. The &lt;acl_spec&gt; must include entries for user, group, and others for compatibility with permission bits.
 *   &lt;acl_spec&gt;:Comma separated list of ACL entries.
 *   &lt;path&gt;:File or directory to modify.
 * </pre>
 *
 * See org.apache.hadoop.fs.shell.AclCommands;
 */
public class SetFacl extends Operator {

  private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
  private static final int ARGS_LEN_1 = 1;
  private static final int ARGS_LEN_2 = 2;
  private String command;
  private int nonPathArgumentsLength;
  private List<AclEntry> aclEntries;

  private List<AclEntry> accessAclEntries;


  @Override
  public String getDescription() {
    return "[{-b|-k} {-m|-x <acl_spec>} <path>...]|[--set <acl_spec> <path>...] : " +
        "Sets Access Control Lists (ACLs) of files and directories recursively." + LINE_SEPARATOR +
        "\t\t-b          Remove all but the base ACL entries. The entries for user, group   " + LINE_SEPARATOR +
        "\t\t            and others are retained for compatibility with permission bits.    " + LINE_SEPARATOR +
        "\t\t-k          Remove the default ACL.                                            " + LINE_SEPARATOR +
        "\t\t-m          Modify ACL. New entries are added to the ACL, and existing entries " + LINE_SEPARATOR +
        "\t\t            are retained.                                                      " + LINE_SEPARATOR +
        "\t\t-x          Remove specified ACL entries. Other ACL entries are retained.      " + LINE_SEPARATOR +
        "\t\t--set       Fully replace the ACL, discarding all existing entries. The        " + LINE_SEPARATOR +
        "\t\t            <acl_spec> must include entries for user, group, and others for    " + LINE_SEPARATOR +
        "\t\t            compatibility with permission bits.                                " + LINE_SEPARATOR +
        "\t\t<acl_spec>  Comma separated list of ACL entries.                               " + LINE_SEPARATOR +
        "\t\t<path>      File or directory to modify.                                       ";
  }

  @Override
  public int getNonPathArgumentsLength(String[] args) {
    // Stores the sub-command for later steps, so this must run before parseNonPathArguments and
    // work.
    command = args[0];
    switch (command) {
      case "-b":
      case "-k":
        nonPathArgumentsLength = ARGS_LEN_1;
        break;
      case "-m":
      case "-x":
      case "--set":
        nonPathArgumentsLength = ARGS_LEN_2;
        break;
      default:
        // An empty array throws ArrayIndexOutOfBoundsException above, before this check.
        throw new IllegalArgumentException("Unsupport argument: " + args[0]);
    }


    return nonPathArgumentsLength;
  }

  @Override
  public void parseNonPathArguments(String[] args) {
    if (nonPathArgumentsLength == ARGS_LEN_1) {
      return;
    }

    // With "-x" only names are given, so the spec is parsed without permissions.
    boolean enableSpec = !StringUtils.equals(command, "-x");
    aclEntries = AclEntry.parseAclSpec(args[1], enableSpec);
    // An empty spec is rejected for -m, -x and --set.
    if (aclEntries.isEmpty()) {
      throw new IllegalArgumentException("Missing <acl_spec> entry.");
    }

    // Files get only access-scope entries, because default ACL entries apply only to directories.
    accessAclEntries = Lists.newArrayList();
    for (AclEntry entry : aclEntries) {
      if (entry.getScope() == AclEntryScope.ACCESS) {
        accessAclEntries.add(entry);
      }
    }
  }

  private List<AclEntry> getAclEntries(FileStatus status) {
    // Directories receive the full list, including default-scope entries.
    return status.isDirectory()
        ? aclEntries : accessAclEntries;
  }

  @Override
  public void work(FileSystem fs, FileStatus status) throws IOException {
    List<AclEntry> entries = null;
    // -b and -k take no spec, so entries stays null for them.
    if (nonPathArgumentsLength != ARGS_LEN_1) {
      entries = getAclEntries(status);
      // A file with only default entries in the spec is skipped rather than sent an empty list.
      if (entries.isEmpty()) {
        return;
      }
    }

    // Do the operation
    Path path = status.getPath();
    switch (command) {
      case "-b":
        fs.removeAcl(path);
        break;
      case "-k":
        fs.removeDefaultAcl(path);
        break;
      case "-m":
        fs.modifyAclEntries(path, entries);
        break;
      case "-x":
        fs.removeAclEntries(path, entries);
        break;
      case "--set":
        fs.setAcl(path, entries);
        break;
      default:
        // getNonPathArgumentsLength has checked the command.
        throw new IllegalStateException("Should not be here");
    }

  }
}
