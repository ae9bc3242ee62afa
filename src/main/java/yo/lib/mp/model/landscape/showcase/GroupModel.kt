/*
 * Combines a server group model with local state decoded from a database entity's JSON. read must
 * run on the thread that ThreadAssert checks, and it must run before serverModel is used, because
 * that field is lateinit.
 */
package yo.lib.mp.model.landscape.showcase

import db.GroupEntity
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ThreadAssert

class GroupModel {
    lateinit var serverModel: ServerGroupModel
    var localModel: LocalGroupModel = LocalGroupModel()
    var groupId: Long = 0

    fun read(serverModel: ServerGroupModel, entity: GroupEntity) {
        ThreadAssert.assertThread()
        localModel = LocalGroupModel.fromJson(JsonUtil.parse(entity.getJson()))
        groupId = entity.getGroupId()
        this.serverModel = serverModel
    }
}
