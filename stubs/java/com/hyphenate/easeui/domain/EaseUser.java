// Stand-in for EaseUI's EaseUser, in this app's shape: an IM user's profile, kept as a LiteDao table
// (DatabaseModule) and looked up by easeId (the IM username).
package com.hyphenate.easeui.domain;

import com.renvafen.litedao.crud.DataSupport;

public class EaseUser extends DataSupport {
    private String easeId;
    private String userId;
    private String userName;
    private String headImage;
    private String phone;
    private long updateTime;

    public String getEaseId() {
        return easeId;
    }

    public void setEaseId(String easeId) {
        this.easeId = easeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
