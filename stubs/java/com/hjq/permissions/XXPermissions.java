// Stand-in for XXPermissions (com.hjq.permissions), a small working replacement: permissions already
// held are answered at once; the others are asked of the system through a headless fragment added to
// the activity, whose onRequestPermissionsResult reports granted and denied to the callback.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private static final int REQUEST_CODE = 0x3a1;
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public XXPermissions permission(String[]... groups) {
        for (String[] group : groups) permissions.addAll(Arrays.asList(group));
        return this;
    }

    public void request(OnPermission callback) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                PermissionFragment f = new PermissionFragment();
                f.permissions = permissions.toArray(new String[0]);
                f.callback = callback;
                activity.getFragmentManager().beginTransaction().add(f, PermissionFragment.class.getName() + f.hashCode()).commitAllowingStateLoss();
                return;
            }
        }
        callback.hasPermission(new ArrayList<>(permissions), true);
    }

    /** Opens the system's settings page of this app, where permissions can be switched on. */
    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Asks the system once and removes itself; one per request. */
    public static final class PermissionFragment extends Fragment {
        String[] permissions;
        OnPermission callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Re-created after the activity was: the request it belonged to is gone.
            if (callback == null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            else requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            if (requestCode != REQUEST_CODE || callback == null) return;
            List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
            boolean quick = false;
            for (String p : permissions) {
                if (isGranted(p, names, results)) {
                    granted.add(p);
                } else {
                    denied.add(p);
                    quick |= !shouldShowRequestPermissionRationale(p);
                }
            }
            OnPermission c = callback;
            callback = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                c.hasPermission(granted, true);
                return;
            }
            if (!granted.isEmpty()) c.hasPermission(granted, false);
            c.noPermission(denied, quick);
        }

        private static boolean isGranted(String p, String[] names, int[] results) {
            for (int i = 0; i < names.length && i < results.length; i++) {
                if (names[i].equals(p)) return results[i] == PackageManager.PERMISSION_GRANTED;
            }
            return false;
        }
    }
}
