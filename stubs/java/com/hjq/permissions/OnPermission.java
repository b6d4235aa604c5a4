// Stand-in for XXPermissions' OnPermission (com.hjq.permissions): the answer to a request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    /** granted: the permissions held; isAll: every asked permission is held. */
    void hasPermission(List<String> granted, boolean isAll);

    /** denied: the permissions refused; quick: one of them was refused for good ("don't ask again"). */
    void noPermission(List<String> denied, boolean quick);
}
