package com.huawei.hadoop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;

/**
 * A temporary directory put on the thread context class loader, where tests write the site files
 * (core-site.xml, hdfs-site.xml) that the project's code reads from its class path.
 */
public final class SiteFiles implements AutoCloseable {
  private final File dir;
  private final ClassLoader saved;

  public SiteFiles() throws IOException {
    dir = Files.createTempDirectory("site").toFile();
    saved = Thread.currentThread().getContextClassLoader();
    // The previous loader is the parent, so everything else still resolves. Configurations created
    // on this thread afterwards find site files here.
    Thread.currentThread().setContextClassLoader(
        new URLClassLoader(new URL[] {dir.toURI().toURL()}, saved));
  }

  /** Writes the given entries as {@code name} (e.g. "hdfs-site.xml"), replacing an older file. */
  public void write(String name, String... keysAndValues) throws IOException {
    // Without defaults, only the given entries are written.
    Configuration conf = new Configuration(false);
    // Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      conf.set(keysAndValues[i], keysAndValues[i + 1]);
    }
    try (OutputStream out = new FileOutputStream(new File(dir, name))) {
      conf.writeXml(out);
    }
  }

  /** The directory on the class path, for files that are not site files. */
  public File getDir() {
    return dir;
  }

  @Override
  public void close() {
    // Restores only the current thread's loader, so close on the thread that created this.
    Thread.currentThread().setContextClassLoader(saved);
  }
}
