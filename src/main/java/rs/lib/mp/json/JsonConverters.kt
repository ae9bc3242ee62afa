package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/** The JSON text of [json]. */
fun toJson(json: JsonElement?): String? = json?.toString()

/** The same object as an org.json object. */
fun toJSONObject(json: JsonElement?): JSONObject? = json?.let { JSONObject(it.toString()) }
