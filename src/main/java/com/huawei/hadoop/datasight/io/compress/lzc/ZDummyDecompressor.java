package com.huawei.hadoop.datasight.io.compress.lzc;

import org.apache.hadoop.io.compress.bzip2.BZip2DummyDecompressor;

/**
 * Placeholder decompressor for CodecPool: ZCodec's streams decompress by themselves
 */
public class ZDummyDecompressor extends BZip2DummyDecompressor {
}
