package com.hjq.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XXPermissionsTest {
    private final List<String> answers = new ArrayList<>();
    private final OnPermission callback = new OnPermission() {
        @Override public void hasPermission(List<String> granted, boolean isAll) { answers.add("granted " + granted + " all=" + isAll); }
        @Override public void noPermission(List<String> denied, boolean quick) { answers.add("denied " + denied + " quick=" + quick); }
    };

    @Test
    public void heldPermissionIsGrantedAtOnceAndRefusedOneIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.CAMERA);
        XXPermissions.with(activity).permission(Permission.CAMERA).request(callback);
        assertEquals("[granted [android.permission.CAMERA] all=true]", answers.toString());
        answers.clear();

        // Not held: the system is asked, and the user refuses.
        XXPermissions.with(activity).permission(Permission.CAMERA).permission(Permission.RECORD_AUDIO).request(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", answers.toString());
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Permission.CAMERA, Permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertEquals("[granted [android.permission.CAMERA] all=false, denied [android.permission.RECORD_AUDIO] quick=true]", answers.toString());
    }
}
