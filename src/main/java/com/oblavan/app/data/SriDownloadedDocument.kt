/*
 * Holds a downloaded file's name, MIME type and raw bytes.
 */
package com.oblavan.app.data

data class SriDownloadedDocument(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
