/*
 * Starts optional modules listed as properties files under the assets folder moduleReflect. Each
 * file names a class by initClassPath and a method by method. The class is created through its
 * no-argument constructor, and then that method, which takes a Context, is called with the given
 * context.
 */
package com.aldemex.weex.shell.util;

import android.content.Context;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 初始化Module
 *
 */

public class ModuleInitUtils {
    public static void parseModulesInitConfig(Context context) {

        try {
            String path = "moduleReflect";
            String[] fileArray = context.getAssets().list(path);
            // An exception while opening or reading a file ends the loop, so later files are
            // skipped; a module failing inside initModule does not stop it.
            for (String fileName : fileArray) {
                Properties data = new Properties();
                InputStream inputStream = context.getAssets().open(path + "/" + fileName);
                try {
                    data.load(inputStream);
                } finally {
                    inputStream.close();
                }
                initModule(context, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initModule(Context context, Properties data) {
        try {
            Class cls = Class.forName(data.getProperty("initClassPath"));
            Object object = cls.newInstance();
            Method method = cls.getMethod(data.getProperty("method"), Context.class);
            method.invoke(object, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
