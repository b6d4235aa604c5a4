// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): a body carrying a file, sent to the
// stand-in IM server before its message; localUrl is the sender's file, remoteUrl where the server serves it.
package com.hyphenate.chat;

import com.google.gson.JsonObject;

import java.io.File;

public abstract class EMFileMessageBody extends EMMessageBody {
    final String fileName;
    final String localUrl;
    volatile String remoteUrl;

    EMFileMessageBody(File file) {
        fileName = file.getName();
        localUrl = file.getAbsolutePath();
    }

    EMFileMessageBody(String fileName, String remoteUrl) {
        this.fileName = fileName;
        this.localUrl = null;
        this.remoteUrl = remoteUrl;
    }

    /** Null for a received file. */
    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", fileName);
        o.addProperty("url", remoteUrl);
        return o;
    }
}
