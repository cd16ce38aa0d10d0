package org.apache.hadoop.fs.obs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * obs:// listings through OBSListing on the store stand-in, with a page size of 2.
 */
public class TestOBSListing {
  /**
   * Created once in setUp and only read by the tests.
   */
  private static File store;

  /** A bucket folder holding dir/{a,b,c,sub/x,old_$folder$}. */
  static File makeStore() throws Exception {
    File root = Files.createTempDirectory("obs").toFile();
    File dir = new File(root, "bucket/dir");
    assertTrue(new File(dir, "sub").mkdirs());
    for (String f : new String[] {"a", "b", "c", "sub/x"}) {
      Files.write(new File(dir, f).toPath(), f.getBytes(StandardCharsets.UTF_8));
    }
    // An empty object named old_$folder$; neither listing test expects it to appear.
    assertTrue(new File(dir, "old_$folder$").createNewFile());
    return root;
  }

  static Configuration conf(File root) {
    Configuration conf = new Configuration();
    conf.set("fs.obs.impl", OBSFileSystem.class.getName());
    conf.set("fs.obs.endpoint", root.getPath());
    // Page size 2 against five entries under dir means one page cannot hold the listing.
    conf.setInt("fs.obs.paging.maximum", 2);
    // Each FileSystem.get builds a fresh instance with this conf, so closing one in a test does
    // not affect another.
    conf.setBoolean("fs.obs.impl.disable.cache", true);
    return conf;
  }

  @BeforeClass
  public static void setUp() throws Exception {
    store = makeStore();
  }

  /**
   * Returns {exit code, stdout, stderr}. The original streams are restored in finally even if the
   * shell throws.
   */
  private static String[] shell(String... args) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    int rc;
    try {
      System.setOut(new PrintStream(bytes, true, "UTF-8"));
      System.setErr(new PrintStream(errBytes, true, "UTF-8"));
      rc = ToolRunner.run(conf(store), new FsShell(), args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String[] {String.valueOf(rc), bytes.toString("UTF-8"), errBytes.toString("UTF-8")};
  }

  @Test
  public void testLsShowsEachChildOnce() throws Exception {
    String[] ls = shell("-ls", "obs://bucket/dir");
    // stderr is the failure message, so a nonzero exit shows why.
    assertEquals(ls[2], "0", ls[0]);
    List<String> names = new ArrayList<>();
    for (String line : ls[1].split("\n")) {
      if (line.contains("obs://")) {
        names.add(line.substring(line.lastIndexOf('/') + 1));
        if (line.endsWith("/sub")) {
          // Directory lines in ls output start with the 'd' of the permission string.
          assertTrue(line, line.startsWith("d"));
        }
      }
    }
    // Sorted because the listing order is not part of what is checked.
    Collections.sort(names);
    assertEquals(Arrays.asList("a", "b", "c", "sub"), names);

    // A missing path must give a nonzero exit code and "No such file" on stderr.
    String[] missing = shell("-ls", "obs://bucket/missing");
    assertNotEquals("0", missing[0]);
    assertTrue(missing[2], missing[2].contains("No such file"));
  }

  @Test
  public void testListFilesRecursive() throws Exception {
    try (FileSystem fs = FileSystem.get(URI.create("obs://bucket/"), conf(store))) {
      TreeSet<String> files = new TreeSet<>();
      RemoteIterator<LocatedFileStatus> it = fs.listFiles(new Path("obs://bucket/dir"), true);
      while (it.hasNext()) {
        LocatedFileStatus status = it.next();
        assertTrue(status.isFile());
        files.add(status.getPath().toUri().getPath());
      }
      // Set equality proves that no directory and no old_$folder$ came back. The TreeSet would
      // hide a duplicate, though.
      assertEquals(new TreeSet<>(Arrays.asList("/dir/a", "/dir/b", "/dir/c", "/dir/sub/x")), files);
    }
  }
}
