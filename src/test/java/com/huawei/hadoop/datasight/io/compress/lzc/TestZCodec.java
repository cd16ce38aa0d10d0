/*
 * Checks that ZCodec writes and reads the same .Z bytes as the external compress, uncompress and
 * gzip programs, by piping data through those processes with run and comparing the result with the
 * codec's encode and decode helpers. All input comes from text, which is seeded so that the
 * external program and the codec see identical bytes and a reader can regenerate the expected
 * values. The same codec is also driven through FsShell -text, through RECORD and BLOCK
 * SequenceFiles, through LZCStream's one-shot calls, with empty input, and through CodecPool.
 */
package com.huawei.hadoop.datasight.io.compress.lzc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Test;

/**
 * ZCodec against Unix compress(1) (Debian ncompress) and through Hadoop's FsShell and
 * SequenceFile.
 */
public class TestZCodec {
  private final Configuration conf = new Configuration();
  /**
   * ReflectionUtils.newInstance passes conf to the codec when it is Configurable, so the codec
   * sees the same conf that a test later changes.
   */
  private final ZCodec codec = ReflectionUtils.newInstance(ZCodec.class, conf);

  /** Text of random words: enough repeats to compress, enough variety to fill the table. */
  private static byte[] text(int size, long seed) {
    // A fixed seed yields the same bytes on every call; the SequenceFile test relies on this to
    // rebuild each expected value from text(500, i).
    Random random = new Random(seed);
    StringBuilder sb = new StringBuilder();
    while (sb.length() < size) {
      // nextInt(8) gives 0 to 7, so each word has 1 to 8 lowercase letters.
      int len = 1 + random.nextInt(8);
      for (int i = 0; i < len; i++) {
        sb.append((char) ('a' + random.nextInt(26)));
      }
      // About one separator in twelve is a newline, so the text has lines as well as spaces.
      sb.append(random.nextInt(12) == 0 ? '\n' : ' ');
    }
    // The loop can overshoot by up to a word and a separator, so the result is cut to exactly
    // size; US-ASCII keeps one byte per char.
    return sb.substring(0, size).getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] run(byte[] input, String... command) throws Exception {
    // Standard error is inherited rather than piped, so nothing has to drain it.
    Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Input is written on its own thread while this thread reads standard output; writing
    // everything first could block once the pipe fills, because the process may wait for its
    // output to be read.
    Thread feeder = new Thread(() -> {
      try {
        p.getOutputStream().write(input);
        p.getOutputStream().close();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    feeder.start();
    // Reading stops at end of stream, which comes when the process closes its standard output.
    byte[] out = IOUtils.readFullyToByteArray(new java.io.DataInputStream(p.getInputStream()));
    feeder.join();
    p.waitFor();
    return out;
  }

  private byte[] encode(byte[] data) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CompressionOutputStream out = codec.createOutputStream(bytes);
    out.write(data);
    // Close finishes the compressed stream, so the bytes are read only after it;
    // ByteArrayOutputStream stays readable after close.
    out.close();
    return bytes.toByteArray();
  }

  private byte[] decode(byte[] z) throws Exception {
    try (InputStream in = codec.createInputStream(new ByteArrayInputStream(z))) {
      return IOUtils.readFullyToByteArray(new java.io.DataInputStream(in));
    }
  }

  @Test
  public void testFsShellTextOfCompressFile() throws Exception {
    // 5 << 20 is 5,242,880 bytes, compressed by the external program rather than the codec.
    byte[] data = text(5 << 20, 1);
    File z = new File(Files.createTempDirectory("z").toFile(), "x.Z");
    Files.write(z.toPath(), run(data, "compress", "-c"));
    // Set before FsShell is built, so the shell's codec lookup for the .Z file finds ZCodec.
    conf.set("io.compression.codecs", ZCodec.class.getName());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // -text prints to System.out, which is captured here and restored in finally even if the shell
    // throws.
    System.setOut(new PrintStream(out, true));
    int rc;
    try {
      rc = new FsShell(conf).run(new String[] {"-text", z.toURI().toString()});
    } finally {
      System.setOut(old);
    }
    assertEquals(0, rc);
    assertArrayEquals(data, out.toByteArray());
  }

  @Test
  public void testCodecOutputMatchesCompress() throws Exception {
    // 60 * 1024 is 61,440 bytes; the codec's output must equal the program's output byte for byte.
    byte[] small = text(60 * 1024, 2);
    assertArrayEquals(run(small, "compress", "-c"), encode(small));
    // finish, then close, as the codec contract has it: the same stream, nothing added by close.
    ByteArrayOutputStream finished = new ByteArrayOutputStream();
    CompressionOutputStream out = codec.createOutputStream(finished);
    out.write(small);
    out.finish();
    out.close();
    assertArrayEquals(run(small, "compress", "-c"), finished.toByteArray());

    // 3 << 20 is 3,145,728 bytes, decoded three ways: by uncompress, by gzip -d and by the codec
    // itself.
    byte[] big = text(3 << 20, 3);
    byte[] z = encode(big);
    assertArrayEquals(big, run(z, "uncompress", "-c"));
    assertArrayEquals(big, run(z, "gzip", "-dc"));
    assertArrayEquals(big, decode(z));

    // LZCStream, the one-shot form, agrees with the streams.
    ByteArrayOutputStream oneShot = new ByteArrayOutputStream();
    LZCStream.compress(new ByteArrayInputStream(big), oneShot);
    assertArrayEquals(z, oneShot.toByteArray());
    ByteArrayOutputStream back = new ByteArrayOutputStream();
    LZCStream.uncompress(new ByteArrayInputStream(run(big, "compress", "-c")), back);
    assertArrayEquals(big, back.toByteArray());
  }

  @Test
  public void testEmptyStreams() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing a stream that was never written to must emit nothing at all.
    codec.createOutputStream(bytes).close();
    assertEquals(0, bytes.size());
    assertEquals(0, decode(new byte[0]).length);
    // Whatever the program emits for empty input must also decode to zero bytes.
    assertEquals(0, decode(run(new byte[0], "compress", "-c")).length);
  }

  @Test
  public void testSequenceFilesAndCodecPool() throws Exception {
    FileSystem fs = FileSystem.getLocal(conf);
    Path dir = new Path(Files.createTempDirectory("seq").toUri());
    // Both types are covered: RECORD compresses each value alone, while BLOCK compresses batches
    // of keys and values.
    for (SequenceFile.CompressionType type : new SequenceFile.CompressionType[] {
        SequenceFile.CompressionType.RECORD, SequenceFile.CompressionType.BLOCK}) {
      Path file = new Path(dir, type.name());
      try (SequenceFile.Writer writer = SequenceFile.createWriter(conf,
          SequenceFile.Writer.file(file), SequenceFile.Writer.keyClass(Text.class),
          SequenceFile.Writer.valueClass(Text.class),
          SequenceFile.Writer.compression(type, codec))) {
        // 200 records, with keys k0 to k199 and values rebuilt later from the same seeds.
        for (int i = 0; i < 200; i++) {
          writer.append(new Text("k" + i), new Text(new String(text(500, i), StandardCharsets.US_ASCII)));
        }
      }
      try (SequenceFile.Reader reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(file))) {
        Text key = new Text();
        Text value = new Text();
        int i = 0;
        while (reader.next(key, value)) {
          assertEquals("k" + i, key.toString());
          assertEquals(new String(text(500, i), StandardCharsets.US_ASCII), value.toString());
          i++;
        }
        // The type name serves as the message, so a failure shows which compression type lost
        // records.
        assertEquals(type.name(), 200, i);
      }
    }
    assertTrue(fs.delete(dir, true));

    // The pool must hand out the codec's dummy compressor and decompressor classes, and each is
    // returned afterwards.
    Compressor compressor = CodecPool.getCompressor(codec);
    assertTrue(compressor instanceof ZDummyCompressor);
    CodecPool.returnCompressor(compressor);
    Decompressor decompressor = CodecPool.getDecompressor(codec);
    assertTrue(decompressor instanceof ZDummyDecompressor);
    CodecPool.returnDecompressor(decompressor);
  }
}
