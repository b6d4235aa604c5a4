// Stand-in for Hyphenate's EMPushConfig (com.hyphenate.push): which vendor pushes the IM client
// enables, with their app ids and keys, as the Builder was told.
package com.hyphenate.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The Builder ignores its context, and the ids and keys it stores are never read. A built config
 * therefore holds only the copied list of enabled types, unlike the SDK's config, which exposes
 * those values.
 */
public class EMPushConfig {
    private final List<EMPushType> enabledPushTypes;

    private EMPushConfig(List<EMPushType> types) {
        enabledPushTypes = types;
    }

    public static class Builder {
        private final List<EMPushType> types = new ArrayList<>();
        private String miAppId, miAppKey, meizuAppId, meizuAppKey, oppoAppKey, oppoAppSecret;

        public Builder(Context context) {
        }

        public Builder enableVivoPush() {
            types.add(EMPushType.VIVOPUSH);
            return this;
        }

        public Builder enableMeiZuPush(String appId, String appKey) {
            meizuAppId = appId;
            meizuAppKey = appKey;
            types.add(EMPushType.MEIZUPUSH);
            return this;
        }

        public Builder enableMiPush(String appId, String appKey) {
            miAppId = appId;
            miAppKey = appKey;
            types.add(EMPushType.MIPUSH);
            return this;
        }

        public Builder enableOppoPush(String appKey, String appSecret) {
            oppoAppKey = appKey;
            oppoAppSecret = appSecret;
            types.add(EMPushType.OPPOPUSH);
            return this;
        }

        public Builder enableHWPush() {
            types.add(EMPushType.HMSPUSH);
            return this;
        }

        public EMPushConfig build() {
            return new EMPushConfig(new ArrayList<>(types));
        }
    }
}
