package com.oblavan.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

private suspend fun loadRestaurantLogo(source: String, context: Context): ImageBitmap? =
    if (source.isBlank()) {
        null
    } else {
        // Any failure, such as a bad URI, I/O error, timeout or decode error, yields null instead
        // of throwing.
        runCatching {
            // The lock covers only the cache lookup and store, so slow reads and decoding never
            // block other callers; two callers may load the same source at once.
            val cached = synchronized(menuImageCache) { menuImageCache[source] }
            val bitmap = cached
                ?: when {
                    source.startsWith("content://") -> {
                        context.contentResolver.openInputStream(Uri.parse(source))?.use { stream ->
                            decodeMenuBitmap(stream.readBytes())
                        }
                    }
                    source.startsWith("file://") -> {
                        Uri.parse(source).path?.let { it ->
                            runCatching { File(it).readBytes() }
                                .getOrNull()
                                ?.let(::decodeMenuBitmap)
                        }
                    }
                    source.startsWith("http://") || source.startsWith("https://") -> {
                        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 5_000
                            readTimeout = 7_000
                        }
                        try {
                            connection.inputStream.use { decodeMenuBitmap(it.readBytes()) }
                        } finally {
                            // Runs even when the read or decode throws.
                            connection.disconnect()
                        }
                    }
                    else -> null
                }
            // Only fresh decodes are stored, so cache hits are not rewritten; unsupported schemes
            // and failed decodes are never cached.
            if (cached == null && bitmap != null) {
                synchronized(menuImageCache) {
                    menuImageCache[source] = bitmap
                }
            }
            bitmap?.asImageBitmap()
        }.getOrNull()
    }
