// Stand-in for EaseUI's EaseEmojicon (a big expression); the app only names the type.
package com.hyphenate.easeui.domain;

public class EaseEmojicon {
}
