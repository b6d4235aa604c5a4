package com.renvafen.pullrefresh.listener;

/**
 * Told by PullRefreshLayout when a refresh starts, by a pull past the header or by autoRefresh.
 */
public class PullRefreshCallback {

    public void onRefresh() {
    }
}
