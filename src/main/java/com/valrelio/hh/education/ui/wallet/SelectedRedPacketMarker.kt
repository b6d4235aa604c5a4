/*
 * RxJava consumer that sets isSelected on every red packet in a response whose rpId matches the
 * given id. accept casts the untyped item to HttpResult<List<RedPacketEntity>>. A null data list,
 * or an id of 0, leaves every entry unchanged.
 */
package com.valrelio.hh.education.ui.wallet

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.RedPacketEntity
import io.reactivex.functions.Consumer

internal class SelectedRedPacketMarker(private val rpId: Int) : Consumer<Any> {
    @Throws(Exception::class)
    override fun accept(httpResult: Any) {
        markSelectedRedPackets(httpResult as HttpResult<List<RedPacketEntity>>)
    }

    fun markSelectedRedPackets(result: HttpResult<List<RedPacketEntity>>) {
        val list = result.data
        if (list == null || rpId == 0) return

        for (entity in list) {
            if (rpId == entity.rpId) {
                entity.isSelected = true
            }
        }
    }
}
