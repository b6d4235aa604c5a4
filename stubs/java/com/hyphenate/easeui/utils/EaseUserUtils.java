// Stand-in for EaseUI's EaseUserUtils (this app's fork): IM user profiles from a memory cache or the
// app's user profile provider, and the app user id of an IM username.
package com.hyphenate.easeui.utils;

import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EaseUserUtils {
    private static final Map<String, EaseUser> userMap = new ConcurrentHashMap<>();

    public static void addToUserMap(EaseUser user) {
        if (user != null && user.getEaseId() != null) userMap.put(user.getEaseId(), user);
    }

    /** The cached profile, else the provider's answer (null without a provider). */
    public static EaseUser getUserInfo(String easeId) {
        EaseUser user = easeId == null ? null : userMap.get(easeId);
        if (user != null) return user;
        EaseUI.EaseUserProfileProvider provider = EaseUI.getInstance().getUserProfileProvider();
        return provider == null ? null : provider.getUser(easeId);
    }

    /** The back end names each IM account after the user id (huanxinId == userId). */
    public static String easeId2UserId(String easeId) {
        return easeId;
    }
}
