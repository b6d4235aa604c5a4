/*
 * Holds one group's ID, name, head-image address and record time, with a plain getter and setter
 * per field and no other logic. EaseUIGroup reads the name and head image from it, and
 * EaseGroupUtils keys its cache by getGroupId.
 */
package com.hyphenate.easeui.domain;

import com.renvafen.litedao.crud.DataSupport;

/**
 * 群组实体
 */
public class EaseGroup extends DataSupport {

    /**
     * 群组ID
     */
    private String groupId;

    /**
     * 群昵称
     */
    private String groupName;

    /**
     * 群头像
     */
    private String headImage;

    /**
     * 记录时间
     */
    private long updateTime;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHeadImage() {
        return headImage;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
