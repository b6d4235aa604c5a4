// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): groups through the stand-in IM
// server, with the joined groups cached in memory (getGroup).
package com.hyphenate.chat;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches groups that Gson builds from the server's JSON, keyed by group id. The cache is filled by
 * the get, create and joined-list calls and emptied by destroy, leave, logout and destroyed
 * events.
 */
public class EMGroupManager {
    public enum EMGroupStyle { EMGroupStylePrivateMemberCanInvite }

    private static final Gson GSON = new Gson();
    private final EMClient client;
    private final Map<String, EMGroup> groups = new LinkedHashMap<>();
    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    private EMGroup cache(JsonElement json) {
        EMGroup g = GSON.fromJson(json, EMGroup.class);
        synchronized (groups) {
            groups.put(g.getGroupId(), g);
        }
        return g;
    }

    private List<EMGroup> cacheAll(JsonArray arr) {
        List<EMGroup> out = new ArrayList<>();
        for (JsonElement e : arr) out.add(cache(e));
        return out;
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        return cache(client.call("group/get", "groupId", groupId));
    }

    /** The server always gives the members with the group. */
    public EMGroup getGroupFromServer(String groupId, boolean fetchMembers) throws HyphenateException {
        return getGroupFromServer(groupId);
    }

    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        // Gets the full list and then drops cached groups not in it. The paged overload below only
        // adds to the cache.
        List<EMGroup> all = cacheAll(client.call("group/joined").getAsJsonArray());
        synchronized (groups) {
            groups.values().retainAll(all);
        }
        return all;
    }

    /** pageIndex counts from 1. */
    public List<EMGroup> getJoinedGroupsFromServer(int pageIndex, int pageSize) throws HyphenateException {
        return cacheAll(client.call("group/joined", "page", String.valueOf(pageIndex), "size", String.valueOf(pageSize)).getAsJsonArray());
    }

    /** Fills the cache with the joined groups. */
    public void loadAllGroups() {
        try {
            getJoinedGroupsFromServer();
        } catch (HyphenateException e) {
            client.log("loadAllGroups: " + e.getMessage());
        }
    }

    public EMGroup getGroup(String groupId) {
        synchronized (groups) {
            return groups.get(groupId);
        }
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        listeners.add(listener);
    }

    /** The members join at once (invitations are accepted automatically). */
    public EMGroup createGroup(String groupName, String desc, String[] allMembers, String reason, EMGroupOptions option) throws HyphenateException {
        return cache(client.call("group/create", "name", groupName, "desc", desc, "members", TextUtils.join(",", allMembers),
                "reason", reason, "maxUsers", String.valueOf(option.maxUsers), "ext", option.extField));
    }

    public void addUsersToGroup(String groupId, String[] newMembers) throws HyphenateException {
        client.call("group/add", "groupId", groupId, "members", TextUtils.join(",", newMembers));
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        client.call("group/destroy", "groupId", groupId);
        uncache(groupId);
    }

    public void leaveGroup(String groupId) throws HyphenateException {
        client.call("group/leave", "groupId", groupId);
        uncache(groupId);
    }

    public void changeGroupName(String groupId, String changedGroupName) throws HyphenateException {
        client.call("group/rename", "groupId", groupId, "name", changedGroupName);
        EMGroup g = getGroup(groupId);
        if (g != null) g.setGroupName(changedGroupName);
    }

    /** Members other than the owner, pageSize at a time; cursor "" starts. */
    public EMCursorResult<String> fetchGroupMembers(String groupId, String cursor, int pageSize) throws HyphenateException {
        JsonObject o = client.call("group/members", "groupId", groupId, "cursor", cursor, "size", String.valueOf(pageSize)).getAsJsonObject();
        List<String> data = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("data")) data.add(e.getAsString());
        return new EMCursorResult<>(o.get("cursor").getAsString(), data);
    }

    private void uncache(String groupId) {
        synchronized (groups) {
            groups.remove(groupId);
        }
    }

    /** A group event from the poll: the cached group is brought up to date first. */
    void received(JsonObject ev) {
        // Only the destroyed, memberJoined, memberExited and autoAccept events reach listeners;
        // other events are only logged. The refresh below runs on the poll thread, and a failed
        // refresh still lets the callback go out.
        final String groupId = ev.get("groupId").getAsString(), event = ev.get("event").getAsString();
        if (event.equals("destroyed")) {
            uncache(groupId);
            final String name = ev.get("name").getAsString();
            for (EMGroupChangeListener l : listeners) client.runOnMain(() -> l.onGroupDestroyed(groupId, name));
            return;
        }
        try {
            getGroupFromServer(groupId);
        } catch (HyphenateException e) {
            client.log("group " + groupId + ": " + e.getMessage());
        }
        final String user = ev.get("user").getAsString();
        for (EMGroupChangeListener l : listeners) {
            switch (event) {
                case "memberJoined":
                    client.runOnMain(() -> l.onMemberJoined(groupId, user));
                    break;
                case "memberExited":
                    client.runOnMain(() -> l.onMemberExited(groupId, user));
                    break;
                case "autoAccept":
                    // A missing or JSON-null reason is passed on as "".
                    final String reason = ev.has("reason") && !ev.get("reason").isJsonNull() ? ev.get("reason").getAsString() : "";
                    client.runOnMain(() -> l.onAutoAcceptInvitationFromGroup(groupId, user, reason));
                    break;
                default:
                    client.log("group event " + ev);
            }
        }
    }

    void clear() {
        synchronized (groups) {
            groups.clear();
        }
    }
}
