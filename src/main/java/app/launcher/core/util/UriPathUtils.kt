/*
 * Turns a content or document Uri back into a filesystem path by asking the matching provider for
 * its "_data" column. getPath picks the provider from the Uri's scheme and authority and builds
 * the query. queryData runs the query and owns the cursor.
 */
package app.launcher.core.util

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object UriPathUtils {
    /**
     * The file path behind an opened file's Uri: file Uris, storage, download and media documents,
     * and content Uris with a "_data" column. Anything else gives null.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, true)) return uri.path
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val id = DocumentsContract.getDocumentId(uri)
            val parts = id.split(":")
            // Document Uris return from this when and never reach the content query below. An id
            // without a colon still works because getOrElse turns the missing half into an empty
            // string, e.g. "primary:Download/a.zip" gives the storage root plus "/Download/a.zip".
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    if ("primary".equals(parts[0], true)) Environment.getExternalStorageDirectory().absolutePath + "/" + parts.getOrElse(1) { "" } else null
                "com.android.providers.downloads.documents" ->
                    if (id.startsWith("raw:")) id.removePrefix("raw:")
                    else id.toLongOrNull()?.let { queryData(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it), null, null) }
                "com.android.providers.media.documents" -> {
                    // A media id such as "image:17" selects the Images table and row 17. An
                    // unknown type returns null from getPath itself.
                    val contentUri = when (parts[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> return null
                    }
                    queryData(context, contentUri, "_id=?", arrayOf(parts.getOrElse(1) { "" }))
                }
                else -> null
            }
        }
        // Only content Uris that are not document Uris get here and are queried as they stand.
        return if ("content".equals(uri.scheme, true)) queryData(context, uri, null, null) else null
    }

    /**
     * The cursor is closed through use. A null cursor, an empty result or any exception gives
     * null, including a missing column reported by getColumnIndexOrThrow.
     */
    private fun queryData(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? = try {
        context.contentResolver.query(uri, arrayOf("_data"), selection, args, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow("_data")) else null
        }
    } catch (e: Exception) {
        null
    }
}
