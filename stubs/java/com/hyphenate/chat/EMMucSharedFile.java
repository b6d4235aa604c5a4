// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): a group's shared file; the app only names the type (EMGroupChangeListener.onSharedFileAdded).
package com.hyphenate.chat;

public class EMMucSharedFile {
}
