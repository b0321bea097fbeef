/*
 * Hands a local APK to the system package installer through an ACTION_VIEW intent with the
 * package-archive MIME type. Below Android N the file is passed as a file Uri. From N on it goes
 * through FileProvider with the authority packageName + ".mcc.update.provider", which FileProvider
 * must find declared for the app. If the file is missing, nothing happens.
 */
package com.aldemex.plugin.update.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.orhanobut.logger.Logger;

import java.io.File;

public class NativeInstaller {

    public static void installApp(Context context, String localPath) {

        String authority = context.getApplicationInfo().packageName + ".mcc.update.provider";

        Logger.i("安装包路径：" + localPath);
        File apkFile = new File(localPath);
        if (apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String type = "application/vnd.android.package-archive";
            Uri data;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                data = Uri.fromFile(apkFile);
            } else {
                // setFlags replaces all flags, so it has to run before the addFlags call below, or
                // the NEW_TASK flag would be lost.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                data = FileProvider.getUriForFile(context, authority, apkFile);
            }
            intent.setDataAndType(data, type);
            // NEW_TASK is required when the activity is started from a Context that is not an
            // Activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }


    }
}
