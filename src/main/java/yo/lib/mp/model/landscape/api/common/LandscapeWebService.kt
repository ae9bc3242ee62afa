package yo.lib.mp.model.landscape.api.common

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import yo.lib.mp.model.landscape.ServerLandscapeInfo

/** The landscape web API: like or dislike a landscape (as a client), and read its counts. */
interface LandscapeWebService {
    @POST("like")
    fun postLike(@Query("cid") clientId: String?, @Query("id") shortId: String): Call<ServerLandscapeInfo>

    @POST("dislike")
    fun postDislike(@Query("cid") clientId: String?, @Query("id") shortId: String): Call<ServerLandscapeInfo>

    @GET("info")
    fun getInfo(@Query("id") shortId: String): Call<ServerLandscapeInfo>
}
