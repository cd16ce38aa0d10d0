/*
 * Plugs the LZW streams into Hadoop's CompressionCodec interface under the .Z extension. Both
 * stream wrappers build their inner stream lazily: a needsReset flag, set at creation and by
 * resetState and close, and on output also by finish, makes the next read or write create a fresh
 * LZCInputStream or LZCOutputStream. Each member of a stream therefore starts with new coding
 * state. The overloads that take a Compressor or Decompressor ignore it, and the dummy types
 * returned by createCompressor and createDecompressor are used by no stream here.
 */
package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;

/**
 * a codec to handle corresponding lzw compression
 */
public class ZCodec implements CompressionCodec {

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
        return new ZCompressionOutputStream(out);
    }

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor)
            throws IOException {
        // The given compressor is not used.
        return this.createOutputStream(out);
    }

    @Override
    public Class<? extends Compressor> getCompressorType() {
        return ZDummyCompressor.class;
    }

    @Override
    public Compressor createCompressor() {
        return new ZDummyCompressor();
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in) throws IOException {
        return new ZCompressionInputStream(in);
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor)
            throws IOException {
        return this.createInputStream(in);
    }

    @Override
    public Class<? extends Decompressor> getDecompressorType() {
        return ZDummyDecompressor.class;
    }

    @Override
    public Decompressor createDecompressor() {
        return new ZDummyDecompressor();
    }

    @Override
    public String getDefaultExtension() {
        return EXTENSION;
    }

    private static class ZCompressionInputStream extends CompressionInputStream {
        private LZCInputStream input;
        private boolean needsReset = true;

        ZCompressionInputStream(final InputStream compressedInput) throws IOException {
            super(compressedInput);
        }

        /**
         * Wraps the raw input in a BufferedInputStream and reads HEADER_LEN bytes after a mark: if
         * they spell HEADER they stay consumed, otherwise reset rewinds so the decoder sees them,
         * and on an empty stream nothing is rewound. A null underlying stream ends in an
         * IOException.
         */
        private BufferedInputStream readStreamHeader() throws IOException {
            BufferedInputStream bufferedIn = null;
            if (super.in != null) {
                bufferedIn = new BufferedInputStream(super.in);
                bufferedIn.mark(HEADER_LEN);
                final byte[] headerBytes = new byte[HEADER_LEN];
                final int actualRead = bufferedIn.read(headerBytes, 0, HEADER_LEN);
                if (actualRead != -1) {
                    final String header = new String(headerBytes, StandardCharsets.UTF_8);
                    if (header.compareTo(HEADER) != 0) {
                        bufferedIn.reset();
                    }
                }
            }
            if (bufferedIn == null) {
                throw new IOException("Failed to read Z stream.");
            }
            return bufferedIn;
        }

        @Override
        public void close() throws IOException {
            // input is null before the first read; then the underlying stream is closed directly.
            if (this.input != null) {
                this.input.close();
            } else {
                super.in.close();
            }
            this.needsReset = true;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            // The first read, or the first after resetState or close, parses the header and opens
            // a new decoder over the same underlying stream.
            if (this.needsReset) {
                this.internalReset();
            }
            return this.input.read(b, off, len);
        }

        private void internalReset() throws IOException {
            if (this.needsReset) {
                this.needsReset = false;
                // Header parsing must come first, since it decides whether the first byte reaches
                // the decoder.
                final BufferedInputStream bufferedIn = this.readStreamHeader();
                this.input = new LZCInputStream(bufferedIn);
            }
        }

        @Override
        public void resetState() throws IOException {
            // This only sets the flag; the new decoder is built by the next read.
            this.needsReset = true;
        }

        @Override
        public int read() throws IOException {
            if (this.needsReset) {
                this.internalReset();
            }
            return this.input.read();
        }
    }

    private static class ZCompressionOutputStream extends CompressionOutputStream {
        private LZCOutputStream output;
        private boolean needsReset = true;

        ZCompressionOutputStream(final OutputStream out) throws IOException {
            super(out);
        }

        @Override
        public void finish() throws IOException {
            // Writes the last pending code and bits; the stream stays open for the next member, and
            // a close that follows only closes it.
            if (this.output != null) {
                this.output.end();
                // Dropping the encoder makes the next write start a new one with a fresh header
                // and table, rather than continue this member.
                this.output = null;
            }
            this.needsReset = true;
        }

        private void internalReset() throws IOException {
            if (this.needsReset) {
                this.needsReset = false;
                // The new encoder writes its header with its first byte, and its table and bit
                // accumulator start empty.
                this.output = new LZCOutputStream(super.out);
            }
        }

        @Override
        public void resetState() throws IOException {
            this.needsReset = true;
        }

        @Override
        public void write(final int b) throws IOException {
            if (this.needsReset) {
                this.internalReset();
            }
            this.output.write(b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            if (this.needsReset) {
                this.internalReset();
            }
            // LZCOutputStream inherits the array write of OutputStream, which passes each byte
            // through write(int) to be encoded.
            this.output.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // output is null if nothing was written since the start or the last finish; then nothing,
            // not even a header, goes out.
            if (this.output != null) {
                // end writes the final code and leftover bits before close shuts the underlying
                // stream; the flush before it only flushes the underlying stream.
                this.output.flush();
                this.output.end();
                this.output.close();
            } else {
                super.out.close();
            }
            this.needsReset = true;
        }
    }

    private static final String EXTENSION = ".Z";
    private static final String HEADER = "Z";
    /**
     * HEADER_LEN follows from HEADER, so the number of bytes checked at the start of input stays
     * in step with that string.
     */
    private static final int HEADER_LEN = HEADER.length();
}
