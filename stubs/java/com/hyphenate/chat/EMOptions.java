// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): the SDK settings given to init.
// The stand-in IM server always behaves as the app sets them (invitations need an answer, group
// invitations are accepted at once), so they are only kept.
package com.hyphenate.chat;

import com.hyphenate.push.EMPushConfig;

public class EMOptions {
    private boolean acceptInvitationAlways = true, requireAck, requireDeliveryAck, deleteMessagesAsExitGroup = true, autoAcceptGroupInvitation = true;
    private String appKey;
    private EMPushConfig pushConfig;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDeleteMessagesAsExitGroup(boolean value) {
        deleteMessagesAsExitGroup = value;
    }

    public void setAutoAcceptGroupInvitation(boolean value) {
        autoAcceptGroupInvitation = value;
    }

    public void setPushConfig(EMPushConfig config) {
        pushConfig = config;
    }
}
