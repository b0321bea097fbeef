/*
 * Installs an adapter on the Logger library whose isLoggable decides whether each log call is
 * printed. The Context variant reads package_env from an asset properties file and turns output
 * off only when the value is exactly "prod". The Boolean variant returns the given flag for every
 * call. Each init call adds one more adapter.
 */
package com.aldemex.mcc.plugin.log;

import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.util.Properties;

public class LogHelper {
    public static void init(final Context context) {
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Starts false, so an exception that reaches the outer catch turns output off.
                boolean outputLog = false;
                try {
                    Properties params = new Properties();
                    // Read again on every isLoggable call, and closed after each read. A missing
                    // file leaves params empty, so package_env defaults to "test".
                    try (InputStream inputStream = context.getAssets().open("moduleConfig/config.properties")) {
                        params.load(inputStream);
                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), "test package");
                    }
                    String packageEnv = params.getProperty("package_env", "test");
                    // Any other value, including the "test" default, turns output on.
                    outputLog = !"prod".equals(packageEnv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return outputLog;
            }
        });
    }

    public static void init(final Boolean isOutputLog) {
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // The Boolean is unboxed on each call, so it must not be null.
                return isOutputLog;
            }
        });
    }

}
