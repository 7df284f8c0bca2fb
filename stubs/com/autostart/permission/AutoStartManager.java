// Stand-in for the auto-start permission helper library: phones whose maker adds an "auto-start"
// switch (a settings screen of its own) need the user to turn it on for the app. isAutoStartEnabled
// tells whether this phone has such a screen (a stock phone has none); openAutoStartSettings opens it.
package com.autostart.permission;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AutoStartManager {
    private static final String[][] SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };

    private static final AutoStartManager instance = new AutoStartManager();

    public static AutoStartManager getInstance() {
        return instance;
    }

    public boolean isAutoStartEnabled(Context context) {
        return findScreen(context) != null;
    }

    public void openAutoStartSettings(Activity activity) {
        Intent intent = findScreen(activity);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    private Intent findScreen(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String[] screen : SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }
}
