// Stand-in for Hyphenate's EMPushType (com.hyphenate.push): the vendor push channels.
package com.hyphenate.push;

public enum EMPushType {
    NORMAL, MIPUSH, HMSPUSH, MEIZUPUSH, OPPOPUSH, VIVOPUSH
}
