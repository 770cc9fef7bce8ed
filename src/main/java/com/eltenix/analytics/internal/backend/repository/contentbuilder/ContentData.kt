/*
 * Wraps a request body and its content type, and rewrites both in place as the compression or
 * encryption steps run. Each step returns the same instance, so calls can be chained. The first
 * failure stores a message in exceptionMessage, and every later step then returns without changing
 * anything.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.datacompression.IDataCompressor

class ContentData(
    private val dataCompressor: IDataCompressor,
    dataIn: ByteArray,
    contentTypeIn: String
) : IContentData {
    companion object {
        const val COMPRESSION_FAILED = "Failed to compress JSON object"
        const val ENCRYPTION_FAILED = "Failed to encrypt JSON object"
        const val COMPRESSION_LEVEL = 4
        const val HEADER_UNCOMPRESSED = "application/json"
        const val HEADER_COMPRESSED_ZSTD = "application/zstd"
        const val HEADER_COMPRESSED_ENCRYPT = "application/json"
    }

    override var data = dataIn
    override var contentType = contentTypeIn
    /**
     * Null until a step fails, and only this class can set it.
     */
    override var exceptionMessage: String? = null
        private set

    override fun getCompressedContent(): ContentData {
        // Once any earlier step has failed, compression is skipped and the data and type stay as
        // they were.
        if (exceptionMessage != null) return this
        try {
            val processedData = dataCompressor.compressData(data, COMPRESSION_LEVEL)
            // These are set only after compressData returns, so a throw leaves both the type and
            // the data untouched.
            contentType = HEADER_COMPRESSED_ZSTD
            debugCompressionLog(data, processedData)
            data = processedData
        } catch (exception: Exception) {
            exceptionMessage = COMPRESSION_FAILED
            // When the cause has a message, it is appended on a new tab-indented line after
            // COMPRESSION_FAILED.
            exception.message?.let { exceptionMessage += ":\n\t$it" }
        }
        return this
    }

    override fun getEncryptionContent(): ContentData {
        if (exceptionMessage != null) return this
        try {
            contentType = HEADER_COMPRESSED_ENCRYPT
        } catch (exception: Exception) {
            exceptionMessage = ENCRYPTION_FAILED
            exception.message?.let { exceptionMessage += ":\n\t$it" }
        }
        return this
    }

    private fun debugCompressionLog(uncompressedData: ByteArray, compressedData: ByteArray) {
    }
}
