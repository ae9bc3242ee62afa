package photo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** Intents to the photo editor of photo landscapes and the reading of its result. */
object PhotoIntents {
    const val EXTRA_PAGE = "page"
    const val EXTRA_LANDSCAPE_ID = "landscapeId"

    /** What the editor gave back: the id of the landscape it saved, if it saved one. */
    class Result(@JvmField val landscapeId: String?)

    @JvmStatic
    fun createIntent(context: Context, uri: Uri, options: Bundle): Intent =
        Intent(Intent.ACTION_EDIT, uri).putExtras(options).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    @JvmStatic
    fun parseResult(data: Intent): Result = Result(data.getStringExtra(EXTRA_LANDSCAPE_ID) ?: data.data?.toString())
}
