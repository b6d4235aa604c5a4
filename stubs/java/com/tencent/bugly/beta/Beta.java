// Stand-in for Tencent Bugly's Beta (com.tencent.bugly.beta), the upgrade check. There is never a
// newer version: a manual check tells the user the app is up to date, as Bugly does.
package com.tencent.bugly.beta;

import android.widget.Toast;

import com.tencent.bugly.Bugly;

public class Beta {
    public static void checkUpgrade() {
        if (Bugly.applicationContext != null) Toast.makeText(Bugly.applicationContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
    }
}
