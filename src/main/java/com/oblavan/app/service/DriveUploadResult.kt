/*
 * Immutable record of four values, with value-based equality, copy and toString generated by the
 * data class.
 */
package com.oblavan.app.service

data class DriveUploadResult(
    val fileId: String,
    val fileName: String,
    val hiddenAppData: Boolean,
    val sha256: String,
)
