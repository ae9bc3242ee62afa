package se

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * The weather radar page: a web view on the radar server's base URL (from remote config) with the
 * location, region and ids the hosting activity's intent carries. Nothing is loaded without a base URL.
 */
class RadarFragment : Fragment() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val web = WebView(requireContext())
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        buildUrl()?.let { web.loadUrl(it) }
        return web
    }

    /** The page URL, or null when the intent has no base URL. Values are already URL-encoded. */
    fun buildUrl(): String? {
        val extras = requireActivity().intent.extras ?: return null
        val base = extras.getString("extra_base_url")
        if (base.isNullOrEmpty()) return null
        val b = Uri.parse(base).buildUpon()
        if (extras.containsKey("extra_lat")) {
            b.appendQueryParameter("lat", extras.getDouble("extra_lat").toString())
            b.appendQueryParameter("lon", extras.getDouble("extra_long").toString())
        }
        b.appendQueryParameter("category", extras.getInt("extra_loc_cat").toString())
        b.appendQueryParameter("api", extras.getInt("extra_api", 1).toString())
        var url = b.build().toString()
        url += "&network_id=" + (extras.getString("extra_network_id") ?: "")
        url += "&content_provider_id=" + (extras.getString("extra_content_provider_id") ?: "")
        return url
    }
}
