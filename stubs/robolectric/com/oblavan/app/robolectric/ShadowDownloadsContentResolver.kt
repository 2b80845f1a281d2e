package com.oblavan.app.robolectric

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Robolectric shadow of ContentResolver standing in for MediaStore (no media provider on the
 * Robolectric host): an insert into a MediaStore collection becomes a file at its RELATIVE_PATH
 * and DISPLAY_NAME in the public external storage, read and written through its content Uri, which
 * answers its DISPLAY_NAME and its type (from the name's extension) as MediaStore does.
 * Every other Uri is left to Robolectric's own ShadowContentResolver.
 */
@Implements(ContentResolver::class)
class ShadowDownloadsContentResolver : ShadowContentResolver() {
    @Implementation
    override fun insert(url: Uri, values: ContentValues?): Uri? {
        if (url.authority != MediaStore.AUTHORITY || values == null) return super.insert(url, values)
        val folder = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS)
        val uri = ContentUris.withAppendedId(url, files.size + 1L)
        files[uri] = File(folder.apply { mkdirs() }, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        return uri
    }

    @Implementation
    override fun openOutputStream(uri: Uri, mode: String): OutputStream? =
        files[uri]?.let { FileOutputStream(it, mode.contains('a')) } ?: super.openOutputStream(uri, mode)

    @Implementation
    override fun openInputStream(uri: Uri): InputStream? = files[uri]?.let(::FileInputStream) ?: super.openInputStream(uri)

    @Implementation
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        files[uri]?.let { MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(it.name)) } }
            ?: super.query(uri, projection, selection, selectionArgs, sortOrder)

    @Implementation
    override fun getType(uri: Uri): String? =
        files[uri]?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension) } ?: super.getType(uri)

    companion object {
        private val files = ConcurrentHashMap<Uri, File>()
    }
}
