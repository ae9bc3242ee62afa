package alarm

import android.content.ContentResolver
import android.net.Uri

/**
 * Reads the alarms of the alarm clock from its content provider (authority "<package>.alarms").
 * Without that provider there are no alarms.
 */
object AlarmProvider {
    @JvmStatic
    fun contentUri(packageName: String): Uri = Uri.parse("content://$packageName.alarms/alarm")

    /** The ids of the alarms that match [selection] (with [selectionArgs] as its parameters). */
    @JvmStatic
    fun query(resolver: ContentResolver, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?): List<Long> {
        val packageName = platform.Platform.getContext().packageName
        val cursor = try {
            resolver.query(contentUri(packageName), projection, selection, selectionArgs, null)
        } catch (e: Exception) {
            null
        } ?: return emptyList()
        cursor.use {
            val ids = ArrayList<Long>()
            val column = it.getColumnIndex("_id")
            while (it.moveToNext()) ids.add(if (column >= 0) it.getLong(column) else it.position.toLong())
            return ids
        }
    }
}
