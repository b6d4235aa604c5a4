// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): a voice message's content.
package com.hyphenate.chat;

import com.google.gson.JsonObject;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody {
    private final int length;

    public EMVoiceMessageBody(File voiceFile, int duration) {
        super(voiceFile);
        length = duration;
    }

    EMVoiceMessageBody(String fileName, String remoteUrl, int duration) {
        super(fileName, remoteUrl);
        length = duration;
    }

    /** Seconds. */
    public int getLength() {
        return length;
    }

    @Override
    JsonObject toJson() {
        JsonObject o = super.toJson();
        o.addProperty("length", length);
        return o;
    }
}
