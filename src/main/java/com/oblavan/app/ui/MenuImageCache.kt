package com.oblavan.app.ui

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Cache memoire des images de menu, limite a 24 entrees.
 */
class MenuImageCache internal constructor() : LruCache<String, Bitmap>(24)
