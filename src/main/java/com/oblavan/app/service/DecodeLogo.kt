/*
 * Loads a logo bitmap from a content, file or http(s) URI string and returns null for blank input,
 * for an unknown scheme, or when loading fails.
 */
package com.oblavan.app.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.net.URL

/**
 * Admite identificadores `content://` (selector de Android).
 */
internal fun decodeLogo(source: String, manager: EscPosPrinterManager): Bitmap? {
    if (source.isBlank()) return null
    // runCatching turns any thrown exception into null, and BitmapFactory also returns null for
    // undecodable data.
    return runCatching {
        when {
            source.startsWith("content://") -> manager.context.contentResolver.openInputStream(Uri.parse(source))?.use { BitmapFactory.decodeStream(it) }
            source.startsWith("file://") -> BitmapFactory.decodeFile(Uri.parse(source).path)
            // The network read blocks the calling thread.
            source.startsWith("http://") || source.startsWith("https://") -> URL(source).openStream().use(BitmapFactory::decodeStream)
            else -> null
        }
    }.getOrNull()
}
