/*
 * Mirrors a successful group rename locally. It builds an EaseGroup from the constructor's groupId
 * and groupName and stamps it with the current time. The group is put in the EaseGroupUtils map
 * and saved through EaseDao. Finally the group and a "refresh_message_list" event are posted on
 * RxBus.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.im.EaseDao
import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.easeui.domain.EaseGroup
import com.hyphenate.easeui.utils.EaseGroupUtils
import io.reactivex.functions.Consumer

class RenameGroupConsumer(private val groupId: String?,private val groupName: String) : Consumer<HttpResult<String>> {
    override fun accept(t: HttpResult<String>) {
        updateLocalGroup(t)
    }

    /**
     * The emitted result is not read, and all values come from the constructor. The map and store
     * are updated before the bus posts, so listeners can already find the new name there.
     */
    private fun updateLocalGroup(t: HttpResult<String>) {
        val group = EaseGroup()
        group.updateTime = System.currentTimeMillis()
        group.groupId = groupId
        group.groupName = groupName
        EaseGroupUtils.addToGroupMap(group)
        EaseDao.saveGroup(group)
        RxBus.getInstance().post(group)
        RxBus.getInstance().post("refresh_message_list")
    }

}
