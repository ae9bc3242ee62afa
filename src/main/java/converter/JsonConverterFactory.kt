package converter

import http.ContentType
import kotlinx.serialization.json.Json
import retrofit2.Converter
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Retrofit bodies read and written as JSON with the given [Json]. */
object JsonConverterFactory {
    @JvmStatic
    fun create(json: Json, contentType: ContentType): Converter.Factory = json.asConverterFactory(contentType.mediaType)
}
