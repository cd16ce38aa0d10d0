package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decompresses a compress(1) (.Z) stream as it is read: LZCStream.uncompress, one code at a time
 */
public class LZCInputStream extends InputStream {
    /**
     * compressed input
     */
    private InputStream in;

    /**
     * code reader, created once the header is read
     */
    private LZCStream codes;

    /**
     * block mode flag of the header
     */
    private boolean blockMode;

    /**
     * largest code width of the header
     */
    private int maxMaskSize;

    /**
     * dictionary
     */
    private LZCDict dict;

    /**
     * previous code, -1 after start or clear
     */
    private int wCode = -1;

    /**
     * codes read since the last width change
     */
    private int codeCount;

    /**
     * current code width
     */
    private int maskSize = Constants.MASK_SIZE;

    /**
     * bytes of the last decoded code
     */
    private ByteBuffer entry = new ByteBuffer(Constants.ENTRY_SIZE);

    /**
     * bytes of entry already returned
     */
    private int pos;

    /**
     * constructor
     *
     * @param input compressed input
     */
    public LZCInputStream(InputStream input) {
        this.in = input;
    }

    /**
     * Reads the header.
     *
     * @return false on empty input
     * @throws IOException on a bad header
     */
    private boolean readHeader() throws IOException {
        int first = in.read();
        if (first < 0) {
            return false;
        }
        // The first two reads form the magic number, the first one in the high part.
        int magic = (first << Constants.OFFSET_STEP) | in.read();
        if (magic != Constants.MAGIC_NUM) {
            throw new IOException("Bad magic number " + magic);
        }
        int flags = in.read();
        blockMode = (flags & Constants.BLOCK_MODE_MASK) != 0;
        maxMaskSize = flags & Constants.MAX_MASK_SIZE_MASK;
        if (maxMaskSize > Constants.MASK_SIZE_MAX) {
            throw new IOException("Cannot handle " + maxMaskSize + " bits");
        }
        // Room for every code the widest width can express.
        dict = new LZCDict(1 << maxMaskSize);
        codes = new LZCStream(in);
        return true;
    }

    /**
     * Decodes the next code into entry.
     *
     * @return false at the end of the input
     * @throws IOException on an invalid code
     */
    private boolean fill() throws IOException {
        int code;
        // A negative code means the input has ended.
        while ((code = codes.readCode(maskSize)) >= 0) {
            codeCount++;
            if (code == Constants.MAX_CODE) {
                // In block mode, codes after a clear are read and dropped until codeCount is a
                // multiple of OFFSET_STEP, so reading stays aligned with the writer's code groups.
                while (blockMode && ((codeCount % Constants.OFFSET_STEP) != 0)) {
                    codes.readCode(maskSize);
                    codeCount++;
                }
                entry.reset();
                dict.reset();
                // With no previous code, the next code adds no dictionary entry.
                wCode = -1;
                maskSize = Constants.MASK_SIZE;
                continue;
            }
            int dictSize = dict.size();
            if (code < dictSize) {
                dict.get((char) code, entry);
            } else if (code == dictSize && wCode >= 0) {
                entry.append(entry.rawBuffer()[0]);
            } else {
                throw new IOException("Invalid code " + code);
            }
            // Adds the previous code plus the first byte of this entry, until the dictionary is
            // full.
            if ((wCode >= 0) && (dictSize < (1 << maxMaskSize))) {
                dict.put((char) wCode, entry.rawBuffer()[0]);
                // Widen once the next code no longer fits. For example, at width 9, once dictSize
                // + 1 reaches 512 the width becomes 10. codeCount restarts so the block-mode skip
                // counts from the width change.
                if (dictSize + 1 >= (1 << maskSize) && maskSize < maxMaskSize) {
                    maskSize++;
                    codeCount = 0;
                }
            }
            wCode = code;
            // The new entry is handed out from its first byte.
            pos = 0;
            return true;
        }
        return false;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masked so a data byte is never negative and never confused with -1 for end of stream.
        return read(one, 0, 1) < 0 ? -1 : one[0] & Constants.READ_MASK;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero length returns 0 without reading the header or any input.
        if (len == 0) {
            return 0;
        }
        // The header is read on the first non-empty read; an empty input reports end of stream.
        if (codes == null && !readHeader()) {
            return -1;
        }
        int n = 0;
        // Leftover bytes of the last entry are copied before the next code is decoded.
        while (n < len && (pos < entry.size() || fill())) {
            int k = Math.min(len - n, entry.size() - pos);
            System.arraycopy(entry.rawBuffer(), pos, b, off + n, k);
            pos += k;
            n += k;
        }
        // -1 only when nothing was copied; otherwise a count that may be shorter than len.
        return n == 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
