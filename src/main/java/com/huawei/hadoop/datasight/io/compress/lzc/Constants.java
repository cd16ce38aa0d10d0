package com.huawei.hadoop.datasight.io.compress.lzc;

/**
 * some constants
 */

public interface Constants {

    /**
     * dictionary size
     */
    public static final int ENTRY_SIZE = 128;

    /**
     * new dictionary size
     */
    public static final int ENTRY_SIZE_NEW = 257;

    /**
     * before using 257 dictionary size, bitmask should be 9
     */
    public static final int MASK_SIZE = 9;

    /**
     * max mask size
     */
    public static final int MASK_SIZE_MAX = 16;

    /**
     * step
     */
    public static final int OFFSET_STEP = 8;

    /**
     * magic mask
     */
    public static final int MAGIC_MASK = 8;

    /**
     * magic number
     */
    public static final int MAGIC_NUM = 0x1f9d;

    /**
     * block mode bit
     */
    public static final int BLOCK_MODE_MASK = 0x80;

    /**
     * bit per item
     */
    public static final int MAX_MASK_SIZE_MASK = 0x1f;

    /**
     * max code
     */
    public static final int MAX_CODE = 0x100;

    /**
     * read mask size
     */
    public static final int READ_MASK = 0xff;

    /**
     * hash size
     */
    public static final int HASH_SIZE = 65536;

    /**
     * header 1
     */
    public static final int HEAD_1 = 31;

    /**
     * header 2
     */
    public static final int HEAD_2 = -99;

    /**
     * header 3
     */
    public static final byte HEAD_3 = (byte) 0x90;

    /**
     * jump turn code
     */
    public static final int SKIP_CODE = -2;

    /**
     * hash factor
     */
    public static final int HASH_FACTOR = 31;

    /**
     * hash mask
     */
    public static final int HASH_MASK = 65535;
}
