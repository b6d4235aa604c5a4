// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): a group as the stand-in IM server
// describes it (read by Gson; the field names are the server's keys). members leaves out the owner.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private String groupId, groupName, description, owner, extension;
    private int memberCount;
    private List<String> members = new ArrayList<>();

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    void setGroupName(String name) {
        groupName = name;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public String getExtension() {
        return extension;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public List<String> getMembers() {
        return members;
    }
}
