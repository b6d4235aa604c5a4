// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): an image message's content.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    public EMImageMessageBody(File imageFile) {
        super(imageFile);
    }

    EMImageMessageBody(String fileName, String remoteUrl) {
        super(fileName, remoteUrl);
    }
}
