/*
 * Compresses and decompresses byte streams with LZW, packing codes low bit first into bytes, with
 * a code width that starts at MASK_SIZE bits and grows as the table fills. An instance holds only
 * the bit accumulator (buffer, offset and a count of bytes written), so one instance must serve a
 * whole stream. compress drives writeCode and then end; uncompress checks the header and drives
 * readCode, rebuilding strings through LZCDict and ByteBuffer.
 */
package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses or decompresses given a byte stream using the LZW algorithm
 */
public class LZCStream {

    /**
     * input stream
     */
    private InputStream in;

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
     * constructor
     * 
     * @param input input
     */
    LZCStream(InputStream input) {
        this.in = input;
    }

    /**
     * constructor
     * 
     * @param output output
     */
    LZCStream(OutputStream output) {
        this.out = output;
    }

    /**
     * Compresses the bytes read from given raw input stream to given stream as
     * LZW compression.
     * 
     * @param in in
     * @param out out
     * @throws java.io.IOException IOException
     * @return int
     */
    public static int compress(InputStream in, OutputStream out) throws IOException {
        // The header goes directly to out, so the count returned at the end covers only the code
        // bytes.
        out.write(Constants.HEAD_1);
        out.write(Constants.HEAD_2);
        out.write(Constants.HEAD_3);
        LZCStream lzwOut = new LZCStream(out);
        LZCHash hash = new LZCHash(Constants.HASH_SIZE);

        int wCode = -1;
        int maskSize = Constants.MASK_SIZE;
        int code;

        while ((code = in.read()) >= 0) {

            // we don't need an exact code
            // and use hash table instead of LZCDict
            int wkCode = hash.putOrGet(wCode, (byte) code);
            // A non-negative result extends the current string; otherwise its code is emitted and
            // this byte starts a new string, and unless the result is SKIP_CODE the width grows
            // once the hash holds more than 1 << maskSize entries.
            if (wkCode >= 0) {
                wCode = wkCode;
            } else {
                lzwOut.writeCode(wCode, maskSize);
                if (wkCode != Constants.SKIP_CODE) {
                    if (hash.size() > (1 << maskSize)) {
                        maskSize++;
                    }
                }
                wCode = code;
            }
            // With a full hash and a single-byte string pending, the clear code MAX_CODE is
            // emitted at the old width, and the table and width restart.
            if ((wCode < Constants.MAX_CODE) && (hash.size() >= Constants.HASH_SIZE)) {
                lzwOut.writeCode(Constants.MAX_CODE, maskSize);
                hash.reset();
                maskSize = Constants.MASK_SIZE;
            }
        }
        // wCode is still -1 here only when the input was empty.
        if (wCode >= 0) {
            lzwOut.writeCode(wCode, maskSize);
        }
        lzwOut.end();
        out.flush();
        return lzwOut.size();
    }

    /**
     * uncompress
     * 
     * @param in in
     * @param out out
     * @throws java.io.IOException IOException
     * @return int
     */
    public static int uncompress(InputStream in, OutputStream out) throws IOException {
        // The first two bytes, high byte first, must equal MAGIC_NUM; the third carries the block
        // mode bit and, in its low five bits, the largest code width.
        int magic = (in.read() << Constants.OFFSET_STEP) | in.read();
        if (magic != Constants.MAGIC_NUM) {
            throw new RuntimeException("Bad magic number " + magic);
        }
        int flags = in.read();
        boolean blockMode = (flags & Constants.BLOCK_MODE_MASK) != 0;
        int maxMaskSize = flags & Constants.MAX_MASK_SIZE_MASK;
        if (maxMaskSize > Constants.MASK_SIZE_MAX) {
            throw new RuntimeException("Cannot handle " + maxMaskSize + " bits");
        }

        LZCStream lzwIn = new LZCStream(in);
        LZCDict dict = new LZCDict(1 << maxMaskSize);
        int wCode = -1;
        int bytes = 0;
        int codeCount = 0;
        int code;
        ByteBuffer entry = new ByteBuffer(Constants.ENTRY_SIZE);
        int maskSize = Constants.MASK_SIZE;
        while ((code = lzwIn.readCode(maskSize)) >= 0) {
            codeCount++;
            // For the clear code in block mode, the rest of the current group of OFFSET_STEP codes
            // is read and dropped; then the dictionary, width and previous code restart.
            if (code == Constants.MAX_CODE) {
                while (blockMode && ((codeCount % Constants.OFFSET_STEP) != 0)) {
                    lzwIn.readCode(maskSize);
                    codeCount++;
                }
                entry.reset();
                dict.reset();
                wCode = -1;
                maskSize = Constants.MASK_SIZE;
                continue;
            }
            int dictSize = dict.size();
            // A code equal to the next free slot names the previous string plus its own first
            // byte; entry still holds that previous output, so one byte is appended.
            if (code < dictSize) {
                dict.get((char) code, entry);
            } else if (code == dictSize) {
                entry.append(entry.rawBuffer()[0]);
            } else {
                throw new IOException("Invalid code " + code);
            }
            out.write(entry.rawBuffer(), 0, entry.size());
            bytes += entry.size();
            // Each later code adds the previous string plus the first byte of this output; e.g. at
            // width 9, filling slot 511 makes dictSize + 1 reach 512, so the width becomes 10 and
            // codeCount restarts the group.
            if ((wCode >= 0) && (dictSize < (1 << maxMaskSize))) {
                dict.put((char) wCode, entry.rawBuffer()[0]);
                if (dictSize + 1 >= (1 << maskSize)) {
                    if (maskSize < maxMaskSize) {
                        maskSize++;
                        codeCount = 0;
                    }
                }
            }
            wCode = code;
        }
        return bytes;
    }

    int size() {
        return size;
    }

    /**
     * Reads whole bytes until numBits are pending and returns -1 at end of input; e.g. reading 9
     * bits from an empty accumulator takes two bytes, returns the low 9 bits and keeps 7.
     */
    int readCode(int numBits) throws IOException {
        while (offset < numBits) {
            int tmp = in.read();
            if (tmp < 0) {
                return -1;
            }
            buffer |= tmp << offset;
            offset += Constants.OFFSET_STEP;
        }
        int mask = (1 << numBits) - 1;
        int code = buffer & mask;
        buffer >>>= numBits;
        offset -= numBits;
        return code;
    }

    void writeCode(int code, int numBits) throws IOException {
        int mask = (1 << numBits) - 1;
        buffer |= (mask & code) << offset;
        offset += numBits;
        // Writes bytes only while more than OFFSET_STEP bits are pending, so up to that many wait
        // for later codes or for end.
        while (offset > Constants.OFFSET_STEP) {
            out.write((byte) buffer);
            size++;
            buffer >>>= Constants.OFFSET_STEP;
            offset -= Constants.OFFSET_STEP;
        }
    }

    /**
     * Writes every pending bit, with the last byte padded with zero bits.
     */
    void end() throws IOException {
        while (offset > 0) {
            out.write((byte) buffer);
            size++;
            buffer >>>= Constants.OFFSET_STEP;
            offset -= Constants.OFFSET_STEP;
        }
        out.flush();
    }

}
