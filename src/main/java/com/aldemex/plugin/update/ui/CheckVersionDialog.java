/*
 * Activity shown as the update prompt for one UpdateLocalInfo, passed in through the launching
 * intent's bundle. The update button starts the download through DownloadInstallManager. From then
 * on, a local broadcast receiver registered at the end of onCreate drives the view, and it is
 * unregistered in onDestroy.
 */
package com.aldemex.plugin.update.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldemex.plugin.update.R;
import com.aldemex.plugin.update.manager.DownloadInstallManager;
import com.aldemex.plugin.update.module.UpdateLocalInfo;

/**
 * 升级提示框：显示新版本和更新说明，立即更新时下载安装并显示进度，
 * 下载失败可重新下载，安装流程结束（ACTION_CLOSE_DIALOG）时关闭。
 * 强制更新没有“以后再说”，也不能返回关闭。
 */
public class CheckVersionDialog extends AppCompatActivity {

    private UpdateLocalInfo info;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button updateButton;

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver can touch views
     * directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_DOWNLOAD_PROGRESS".equals(action)) {
                // Progress arrives as an int, and is 0 when the extra is missing.
                showProgress(intent.getIntExtra("KEY_PROGRESS", 0));
            } else if ("ACTION_DOWNLOAD_FAIL".equals(action)) {
                progressText.setText(R.string.update_download_fail);
                updateButton.setText(R.string.update_retry);
                // Re-enabling the button lets the same click handler call downloadAndInstall
                // again.
                updateButton.setEnabled(true);
            } else if ("ACTION_CLOSE_DIALOG".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("KEY_PARAMS_BUNDLE");
        if (bundle != null) {
            // The bundle must be given the app's class loader before the Parcelable can be rebuilt
            // from it.
            bundle.setClassLoader(UpdateLocalInfo.class.getClassLoader());
            info = bundle.getParcelable("KEY_UPGRADE_PACKAGE_INF0");
        }
        // Without package info there is nothing to show, so the screen closes before any view or
        // receiver is set up.
        if (info == null) {
            finish();
            return;
        }
        setContentView(R.layout.update_check_version_dialog);
        // Taps outside the window do not dismiss the prompt; only the buttons, back or the close
        // broadcast do.
        setFinishOnTouchOutside(false);
        ((TextView) findViewById(R.id.update_title_tv)).setText(getString(R.string.update_dialog_title, info.getNewVersion()));
        ((TextView) findViewById(R.id.update_content_tv)).setText(info.getUpdateContent());
        progressBar = findViewById(R.id.update_progress_pb);
        progressText = findViewById(R.id.update_progress_tv);
        updateButton = findViewById(R.id.update_now_btn);
        Button laterButton = findViewById(R.id.update_later_btn);
        laterButton.setVisibility(info.isForceUpdate() ? View.GONE : View.VISIBLE);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps do not start several downloads; the fail broadcast
                // turns it back on.
                updateButton.setEnabled(false);
                // Shows the bar at 0 right away, before the first progress broadcast arrives.
                showProgress(0);
                DownloadInstallManager.downloadAndInstall(getApplicationContext(), info);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("ACTION_DOWNLOAD_FAIL");
        filter.addAction("ACTION_CLOSE_DIALOG");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void showProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
        progressText.setText(getString(R.string.update_downloading, progress));
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed only for forced updates. info is null here only when onCreate has
        // already finished the activity.
        if (info == null || !info.isForceUpdate()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
