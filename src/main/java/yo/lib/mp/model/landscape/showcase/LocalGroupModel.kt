/*
 * Holds two per-group flags and converts them to and from a JSON object with the keys isNew and
 * isNotified, the form the showcase file stores under "local".
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** What the user has seen of a showcase group: new to them, already told about. */
class LocalGroupModel {
    var isNew = false
    var isNotified = false

    fun toJson(): JsonObject = JsonObject(mapOf("isNew" to JsonPrimitive(isNew), "isNotified" to JsonPrimitive(isNotified)))

    companion object {
        @JvmStatic
        fun fromJson(json: JsonElement?): LocalGroupModel {
            val result = LocalGroupModel()
            val o = json as? JsonObject ?: return result
            // A missing key, a nested value or a non-boolean primitive reads as false.
            result.isNew = (o["isNew"] as? JsonPrimitive)?.booleanOrNull ?: false
            result.isNotified = (o["isNotified"] as? JsonPrimitive)?.booleanOrNull ?: false
            return result
        }
    }
}
