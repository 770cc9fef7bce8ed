// Stand-in for the analytics SDK's request payload interface.
package com.eltenix.analytics.internal.backend.repository.contentbuilder

interface IContentData {
    var data: ByteArray
    var contentType: String
    val exceptionMessage: String?
    fun getCompressedContent(): IContentData
    fun getEncryptionContent(): IContentData
}
