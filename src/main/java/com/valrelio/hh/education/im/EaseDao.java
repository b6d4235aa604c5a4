/*
 * Reads and writes cached IM users and groups in the local database, keyed by ease id or group id.
 * Each method catches any exception and only prints its stack trace, so a failed find returns null
 * and a failed save has no effect the caller can see.
 */
package com.valrelio.hh.education.im;

import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.renvafen.litedao.crud.DataSupport;

public class EaseDao {

    public static EaseUser findUser(String easeId) {
        EaseUser easeUser = null;
        try {
            easeUser = DataSupport.where("easeid = ?", easeId).findFirst(EaseUser.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return easeUser;
    }

    public static EaseGroup findGroup(String groupId) {
        EaseGroup easeGroup = null;
        try {
            easeGroup = DataSupport.where("groupid = ?", groupId).findFirst(EaseGroup.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return easeGroup;
    }

    public static void saveUser(EaseUser user) {
        try {
            // saveOrUpdate with the easeid condition updates the rows whose easeid matches the
            // user's, or inserts a new row when none match.
            user.saveOrUpdate("easeid = ?", user.getEaseId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveGroup(EaseGroup group) {
        try {
            group.saveOrUpdate("groupid = ?", group.getGroupId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
