/*
 * Builds its screen in code: one padded vertical layout holding a single line of text, the app
 * name followed by the monitor status from CommonUtil. When CommonUtil.monitorAppAvailable is
 * false, it also opens the install dialog.
 */
package com.eldador.tracker.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the apps that stand beside this one: the state of the Monitor app, and its install
 * dialog when it is missing.
 */
public class AppCenter extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        TextView status = new TextView(this);
        status.setTextSize(18);
        status.setText(getString(com.halooway.tracker.R.string.app_name) + CommonUtil.getMonitorStatus(this, false));
        layout.addView(status);
        setContentView(layout);
        CommonUtil.logInfo("AppCenter", "onCreate:" + status.getText());
        // The flag is read only after getMonitorStatus has run.
        if (!CommonUtil.monitorAppAvailable) {
            CommonUtil.showMonitorInstallDialog(this);
        }
    }
}
