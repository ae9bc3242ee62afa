/*
 * Sends blocking landscape requests to the server through a Retrofit service: fetching info,
 * liking and disliking by short id. Each call runs synchronously on the caller's thread and yields
 * the decoded ServerLandscapeInfo only for a successful response. Failed status codes and thrown
 * exceptions yield null. Like and dislike also send the client id from YoServer.
 */
package yo.lib.mp.model.landscape.api.common

import converter.JsonConverterFactory
import core.DebugLog
import m6.ErrorReporter
import http.ContentType
import json.JsonFactory
import net.RetrofitSetup
import retrofit2.Retrofit
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.server.YoServer

class LandscapeWebClient {
    private val webService: LandscapeWebService

    init {
        // Unknown keys and lenient syntax are tolerated, so extra or loosely formatted server
        // fields do not fail decoding.
        val json = JsonFactory.create {
            setIgnoreUnknownKeys(true)
            setLenient(true)
        }
        val contentType = ContentType.parse("application/json")
        val retrofit = Retrofit.Builder()
            .baseUrl("http://landscape.example/api/")
            .addConverterFactory(JsonConverterFactory.create(json, contentType))
            .client(RetrofitSetup.create())
            .build()
        webService = retrofit.create(LandscapeWebService::class.java)
    }

    fun dislike(shortId: String): ServerLandscapeInfo? {
        DebugLog.log(TAG, "dislike: $shortId")
        val clientId = YoServer.clientId
        val call = webService.postDislike(clientId, shortId)
        try {
            // execute blocks the calling thread until the response arrives or fails.
            val response = call.execute()
            DebugLog.log(TAG, "dislike: resp code=${response.code()}")
            // body() can itself be null, so callers cannot tell an empty success from a failure.
            return if (response.isSuccessful) response.body() else null
        } catch (e: SecurityException) {
            // This branch comes before the general catch, so a SecurityException is reported
            // rather than only logged. Control then falls through to the null return below.
            ErrorReporter.Companion.report(e)
        } catch (e: Exception) {
            DebugLog.log(TAG, "getInfo: error $e")
            return null
        }
        return null
    }

    fun getInfo(shortId: String): ServerLandscapeInfo? {
        DebugLog.log(TAG, "getInfo: $shortId")
        val call = webService.getInfo(shortId)
        try {
            val response = call.execute()
            DebugLog.log(TAG, "getInfo: resp code=${response.code()}")
            return if (response.isSuccessful) response.body() else null
        } catch (e: SecurityException) {
            ErrorReporter.Companion.report(e)
        } catch (e: Exception) {
            DebugLog.log(TAG, "getInfo: error $e")
            return null
        }
        return null
    }

    fun like(shortId: String): ServerLandscapeInfo? {
        DebugLog.log(TAG, "like: $shortId")
        val clientId = YoServer.clientId
        val call = webService.postLike(clientId, shortId)
        try {
            val response = call.execute()
            DebugLog.log(TAG, "like: resp code=${response.code()}")
            return if (response.isSuccessful) response.body() else null
        } catch (e: SecurityException) {
            ErrorReporter.Companion.report(e)
        } catch (e: Exception) {
            DebugLog.log(TAG, "getInfo: error $e")
            return null
        }
        return null
    }

    companion object {
        private const val TAG = "LandscapeWebClient"
    }
}
