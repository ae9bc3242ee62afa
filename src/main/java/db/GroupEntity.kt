package db

/** A stored showcase group: its id and its state as JSON text. */
data class GroupEntity(private val groupId: Long, private val json: String?) {
    fun getGroupId() = groupId
    fun getJson() = json
}
