package com.huawei.hadoop.datasight.io.compress.lzc;

import java.util.Arrays;

/**
 * Hash table of the LZW string table used while compressing: maps a (prefix code, byte) pair to
 * its code, with chained buckets
 */
class LZCHash {
    /**
     * codes that can be handed out
     */
    private final int capacity;

    /**
     * first code of each bucket, -1 for none
     */
    private final int[] heads;

    /**
     * next code in the same bucket, -1 for none
     */
    private final int[] next;

    /**
     * prefix code of each code
     */
    private final int[] prefixes;

    /**
     * last byte of each code
     */
    private final byte[] chars;

    /**
     * next free code
     */
    private int size;

    /**
     * constructor
     *
     * @param capacity number of codes, the single bytes and the clear code included
     */
    LZCHash(int capacity) {
        this.capacity = capacity;
        // One head per masked hash value, so every bucket computed with HASH_MASK is a valid
        // index.
        this.heads = new int[Constants.HASH_MASK + 1];
        this.next = new int[capacity];
        this.prefixes = new int[capacity];
        this.chars = new byte[capacity];
        reset();
    }

    /**
     * Forgets all pairs; the next free code is again the one after the clear code.
     */
    void reset() {
        Arrays.fill(heads, -1);
        // Codes up to MAX_CODE are reserved for single bytes and the clear code; stored pairs
        // start after them.
        size = Constants.MAX_CODE + 1;
    }

    /**
     * next free code
     *
     * @return int
     */
    int size() {
        return size;
    }

    /**
     * Looks up the pair, storing it as a new code when it is unknown.
     *
     * @param prefix prefix code, negative for none
     * @param ch byte following the prefix
     * @return the pair's code; -1 when it was stored now; SKIP_CODE when the table is full
     */
    int putOrGet(int prefix, byte ch) {
        if (prefix < 0) {
            // No prefix yet: a single byte is its own code, taken unsigned.
            return ch & Constants.READ_MASK;
        }
        // The mask keeps the bucket inside heads even when the product overflows to a negative
        // value.
        int bucket = (prefix * Constants.HASH_FACTOR + (ch & Constants.READ_MASK)) & Constants.HASH_MASK;
        for (int code = heads[bucket]; code >= 0; code = next[code]) {
            if (prefixes[code] == prefix && chars[code] == ch) {
                return code;
            }
        }
        // Full table: the pair is not stored and the caller gets SKIP_CODE.
        if (size >= capacity) {
            return Constants.SKIP_CODE;
        }
        prefixes[size] = prefix;
        chars[size] = ch;
        // The new code becomes the head of its bucket's chain. next is never cleared on reset,
        // because chains are only followed from heads and each new code overwrites its own next
        // entry.
        next[size] = heads[bucket];
        heads[bucket] = size;
        size++;
        return -1;
    }
}
