package com.huawei.hadoop.datasight.io.compress.lzc;

/**
 * dictionary
 */
class LZCDict {

    /**
     * dictionary
     */
    private byte[] data;

    /**
     * prefix code of each entry
     */
    private char[] parent;

    /**
     * dictionary initial size
     */
    private int resetSize;

    /**
     * current dictionary size
     */
    private int size;

    /**
     * construct function
     * 
     * @param dicSize dicSize
     */
    LZCDict(int dicSize) {
        data = new byte[dicSize];
        parent = new char[dicSize];
        size = 0;
        // Codes 0 to 255 decode to the single byte of the same value; code 256 is left empty
        // because the streams use it as the clear code.
        for (int i = 0; i < DICT_LEN; i++) {
            data[i] = (byte) i;
        }
        // The first code handed out by put is 257, one past the clear code.
        size = DICT_LEN_MAX;
        this.resetSize = size; // no need to reset all the dictionary
                               // it is enough to reset size only
    }

    /**
     * reset
     */
    public void reset() {
        this.size = resetSize;
    }

    /**
     * size
     * 
     * @return int
     */
    public int size() {
        return size;
    }

    /**
     * put
     * 
     * @param prefixCode prefixCode
     * @param ch ch
     * @return char
     */
    public char put(char prefixCode, byte ch) {
        // A prefix must already exist, so an entry can only extend a code defined earlier.
        if (prefixCode >= size) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(prefixCode));
        }
        // The new entry takes the next free slot; the caller must keep size below the array length
        // passed to the constructor.
        data[size] = ch;
        parent[size] = prefixCode;
        size++;

        return (char) (size - 1);
    }

    /**
     * get
     * 
     * @param code code
     * @param buffer buffer
     */
    public void get(char code, ByteBuffer buffer) {
        if (code >= size) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(code));
        }
        buffer.reset();
        // Walks from the entry back to its single-byte root, collecting bytes last to first, then
        // reverses them into reading order.
        while (code > DICT_LEN) {
            buffer.append(data[code]);
            code = parent[code];
        }
        buffer.append(data[code]);
        buffer.reverse();
    }

    private static final int DICT_LEN = 256;

    private static final int DICT_LEN_MAX = 257;
}
