/*
 * Appends a timestamped entry to update_log.log in the app's external cache dir. Each call starts
 * a new thread, so the caller does not wait for the write, and entries from calls made close
 * together may land in any order.
 */
package com.aldemex.plugin.update.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateLogUtils {

    public static void addLogToLocal(final Context context, final String content) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    File logFileName = new File(context.getExternalCacheDir().getAbsolutePath(), "update_log.log");
                    if (!logFileName.exists()) logFileName.createNewFile();
                    FileWriter writer = new FileWriter(logFileName, true);
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.CHINA);
                    String format = dateFormat.format(date);
                    // Each entry holds line breaks, the time between runs of underscores, the
                    // content, then a divider line. Any failure, such as getExternalCacheDir
                    // returning null when storage is unavailable, is only printed.
                    writer.write("\n\n\n\n" + "______" + format + "______" + "\n");
                    writer.write(content);
                    writer.write("\n---divider_line---\n");
                    writer.flush();
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }
}
