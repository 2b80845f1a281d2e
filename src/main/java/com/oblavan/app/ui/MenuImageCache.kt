package com.oblavan.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

/**
 * Caché en memoria de las imágenes del menú, limitada a 24 entradas.
 */
class MenuImageCache internal constructor() : LruCache<String, Bitmap>(24) {
    operator fun set(key: String, value: Bitmap) {
        put(key, value)
    }
}

internal val menuImageCache = MenuImageCache()

internal fun decodeMenuBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
