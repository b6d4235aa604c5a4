// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): settings of a group being created.
package com.hyphenate.chat;

public class EMGroupOptions {
    public int maxUsers = 200;
    public boolean inviteNeedConfirm;
    public EMGroupManager.EMGroupStyle style;
    public String extField;
}
