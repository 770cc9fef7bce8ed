// Stand-in for the analytics SDK's compressor interface.
package com.eltenix.analytics.internal.datacompression

interface IDataCompressor {
    fun compressData(data: ByteArray, level: Int): ByteArray
}
