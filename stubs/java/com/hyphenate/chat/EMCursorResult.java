// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): one page of a paged server answer; an empty cursor means no more.
package com.hyphenate.chat;

import java.util.List;

public class EMCursorResult<T> {
    private final String cursor;
    private final List<T> data;

    EMCursorResult(String cursor, List<T> data) {
        this.cursor = cursor;
        this.data = data;
    }

    public String getCursor() {
        return cursor;
    }

    public List<T> getData() {
        return data;
    }
}
