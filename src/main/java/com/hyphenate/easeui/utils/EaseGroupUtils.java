package com.hyphenate.easeui.utils;

import android.support.v4.util.ArrayMap;

import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseGroup;

import java.util.Map;

public class EaseGroupUtils {
    /**
     * group provider
     */
    static private EaseUI.EaseGroupProfileProvider groupProvider;

    /**
     * group cache
     */
    static private Map<String, EaseGroup> groupMap = new ArrayMap<>();

    static public void addToGroupMap(EaseGroup group) {
        groupMap.put(group.getGroupId(), group);
    }


    /**
     * get group info by group ID
     *
     * @param groupId group ID
     * @return group show information
     */
    static public EaseGroup getGroupInfo(String groupId) {
        //if group not cached, ask the group provider
        EaseGroup group = null;

        // Only groups added through addToGroupMap are served from the map. Provider results are
        // not stored, so every miss asks the provider again.
        if (groupMap.get(groupId) == null) {
            if (groupProvider == null) {
                // Fetched lazily and kept once non-null. If EaseUI has no provider, the next line
                // throws to the caller.
                groupProvider = EaseUI.getInstance().getGroupProfileProvider();
            }

            group = groupProvider.getGroup(groupId);
        } else {
            group = groupMap.get(groupId);
        }
        return group;
    }
}
