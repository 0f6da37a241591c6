// Stand-in for the device's media store (MediaStore, authority "media"), which Robolectric doesn't
// have: the pictures put in it are listed to the picture picker, and each one's content address
// reads its file.
package standin

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MediaStoreStandIn : ContentProvider() {
    /** Each picture's file, with its size as BitmapFactory reads it. */
    private val pictures = ArrayList<Pair<File, BitmapFactory.Options>>()

    override fun onCreate() = true

    /** Every picture (the picker's selection and order aside), on the first page only. */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
        val offset = queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)?.substringAfter("offset ", "0")?.trim()?.toInt()
            ?: queryArgs?.getInt(ContentResolver.QUERY_ARG_OFFSET) ?: 0
        val rows = if (offset > 0) emptyList() else pictures
        return MatrixCursor(columns).apply { rows.forEachIndexed { i, (file, size) -> addRow(columns.map { column(it, i + 1L, file, size) }) } }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        query(uri, projection, null as Bundle?, null)

    private fun column(name: String, id: Long, file: File, size: BitmapFactory.Options): Any? =
        when (name) {
            MediaStore.MediaColumns._ID -> id
            MediaStore.MediaColumns.DATA -> file.path
            MediaStore.MediaColumns.MIME_TYPE -> "image/jpeg"
            MediaStore.MediaColumns.WIDTH -> size.outWidth
            MediaStore.MediaColumns.HEIGHT -> size.outHeight
            MediaStore.MediaColumns.SIZE -> file.length()
            MediaStore.MediaColumns.DISPLAY_NAME -> file.name
            MediaStore.MediaColumns.BUCKET_ID -> 1L
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> "Camera"
            MediaStore.MediaColumns.DATE_ADDED -> file.lastModified() / 1000
            else -> 0
        }

    /** Puts the JPEG [file] in the store; its content address then reads the file. */
    fun add(file: File) {
        pictures += file to BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { o -> file.inputStream().use { BitmapFactory.decodeStream(it, null, o) } }
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size.toLong())
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
    }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
