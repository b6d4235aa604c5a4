// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): the content of a message.
package com.hyphenate.chat;

import com.google.gson.JsonObject;

public abstract class EMMessageBody {
    /** The body as the stand-in IM server keeps it. */
    abstract JsonObject toJson();
}
