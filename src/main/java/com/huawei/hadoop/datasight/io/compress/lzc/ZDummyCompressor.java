package com.huawei.hadoop.datasight.io.compress.lzc;

import org.apache.hadoop.io.compress.bzip2.BZip2DummyCompressor;

/**
 * Placeholder compressor for CodecPool: ZCodec's streams compress by themselves
 */
public class ZDummyCompressor extends BZip2DummyCompressor {
}
