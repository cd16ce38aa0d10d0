package com.huawei.hadoop.datasight.io.compress.lzc;

/**
 * an efficient buffer to maintain some data
 */
class ByteBuffer {

    /**
     * Each append that finds the array full grows it by this many bytes, so growth is linear
     * rather than doubling.
     */
    private static final int APPEND_LEN = 16;

    /**
     * content
     */
    private byte[] content;

    /**
     * length
     */
    private int length;

    /**
     * create buffer
     * 
     * @param size size
     */
    ByteBuffer(int size) {
        content = new byte[size];
    }

    /**
     * reset
     */
    public void reset() {
        this.length = 0;
    }

    /**
     * size
     * 
     * @return int
     */
    public int size() {
        return length;
    }

    /**
     * content
     * 
     * @return content
     */
    public byte[] rawBuffer() {
        return content;
    }

    /**
     * append
     * 
     * @param ch ch
     */
    public void append(byte ch) {
        // A buffer built with size 0 starts empty and grows on the first append.
        if (length >= content.length) {
            byte[] oldBuffer = content;
            content = new byte[oldBuffer.length + APPEND_LEN];
            System.arraycopy(oldBuffer, 0, content, 0, length);
        }
        content[length++] = ch;
    }

    /**
     * reverse
     */
    public void reverse() {
        // Swaps mirrored pairs; an odd middle byte stays in place, e.g. length 5 swaps indexes 0
        // and 4, then 1 and 3.
        for (int i = 0; i < length / HALF_FACTOR; i++) {
            byte swp = content[i];
            content[i] = content[length - 1 - i];
            content[length - 1 - i] = swp;
        }
    }

    private static final int HALF_FACTOR = 2;
}
