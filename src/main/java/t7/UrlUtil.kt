package t7

import java.net.URLEncoder

object UrlUtil {
    /** Encodes a query parameter value (UTF-8); null gives "". */
    @JvmStatic
    fun encode(s: String?): String = if (s == null) "" else URLEncoder.encode(s, "UTF-8")
}
