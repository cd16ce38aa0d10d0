package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * compress
 */
public class LZCOutputStream extends OutputStream {

    /**
     * output stream
     */
    private OutputStream out;

    /**
     * buffer
     */
    private int buffer;

    /**
     * offset
     */
    private int offset;

    /**
     * size
     */
    private int size;

    /**
     * hash
     */
    private LZCHash hash;

    /**
     * w code
     */
    private int wCode;

    /**
     * mask size
     */
    private int maskSize;

    /**
     * construct function
     * 
     * @param output output
     */
    public LZCOutputStream(OutputStream output) {
        this.out = output;
        // A negative wCode means no pending prefix, so end writes no code for empty input.
        this.wCode = -1;
        this.maskSize = Constants.MASK_SIZE;
    }

    /**
     * compress
     * 
     * @param in in
     * @param out out
     * @throws IOException IOException
     */
    public static void compress(InputStream in, OutputStream out) throws IOException {
        LZCOutputStream lzwOut = new LZCOutputStream(out);
        // Bytes are read from the input in chunks of this size, and each chunk is passed to the
        // stream's write.
        byte[] buffer = new byte[Constants.ENTRY_SIZE];

        int bytesRead = -1;
        while ((bytesRead = in.read(buffer)) >= 0) {
            lzwOut.write(buffer, 0, bytesRead);
        }
        lzwOut.flush();
        lzwOut.end();
    }

    /**
     * write buffer
     * 
     * @param left left
     * @throws IOException IOException
     */
    private void writeBuffer(int left) throws IOException {
        // Emits whole low-order bytes until no more than left bits stay pending; left 0 flushes
        // the partial final byte as well.
        while (offset > left) {
            out.write((byte) buffer);
            size++;
            buffer >>>= Constants.OFFSET_STEP;
            offset -= Constants.OFFSET_STEP;
        }
    }

    /**
     * write code
     * 
     * @param code code
     * @param numBits numBits
     * @throws IOException IOException
     */
    private void writeCode(int code, int numBits) throws IOException {
        int mask = (1 << numBits) - 1;
        // Codes are packed least significant bit first above the bits already pending; the mask
        // drops any bits above numBits.
        buffer |= (mask & code) << offset;
        offset += numBits;
        writeBuffer(Constants.OFFSET_STEP);
    }

    /**
     * write header
     * 
     * @throws IOException IOException
     */
    private void writeHeader() throws IOException {
        out.write(Constants.HEAD_1);
        out.write(Constants.HEAD_2);
        out.write(Constants.HEAD_3);
    }

    /**
     * compress
     * 
     * @param code int
     * @throws IOException IOException
     */
    private void compress(int code) throws IOException {
        // use hash table instead of LZCDict
        int wkCode = hash.putOrGet(wCode, (byte) code);
        // A non-negative result means wCode followed by this byte is already known, so the match
        // grows and nothing is written yet.
        if (wkCode >= 0) {
            wCode = wkCode;
        } else {
            // The match cannot be extended, so its code goes out at the current width before the
            // new byte starts a new match.
            writeCode(wCode, maskSize);
            if (wkCode != Constants.SKIP_CODE) {
                // Widens codes once the table outgrows the current bit width; 512 entries at 9
                // bits, for example, moves to 10 bits.
                if (hash.size() > (1 << maskSize)) {
                    maskSize++;
                }
            }
            wCode = code;
        }
        // With the table full and the current match a single byte, the clear code is sent and both
        // sides restart at 9 bits.
        if ((wCode < Constants.MAX_CODE) && (hash.size() >= Constants.HASH_SIZE)) {
            writeCode(Constants.MAX_CODE, maskSize);
            hash.reset();
            maskSize = Constants.MASK_SIZE;
        }
    }

    /**
     * write the remaining code and bits
     * 
     * @throws IOException IOException
     */
    public void end() throws IOException {
        // With no byte ever written, only the header goes out, so the output is still a valid
        // stream.
        if (hash == null) {
            writeHeader();
        }
        if (wCode >= 0) {
            writeCode(wCode, maskSize);
        }
        writeBuffer(0);
        out.flush();
    }

    @Override
    public void write(int b) throws IOException {
        if (hash == null) {
            writeHeader();
            // The header and table are created lazily on the first byte so a stream that is never
            // written needs no table.
            this.hash = new LZCHash(Constants.HASH_SIZE);
        }
        compress(b & Constants.READ_MASK);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

}
