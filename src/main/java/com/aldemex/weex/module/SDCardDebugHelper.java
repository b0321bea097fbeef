/*
 * Reports whether SD card debugging is on by reading two fields, through reflection, from the
 * BuildConfig class of the package named in WeexCoreManager.
 */
package com.aldemex.weex.module;

import com.aldemex.weex.WeexCoreManager;

public class SDCardDebugHelper {

	static String devDebug;
	static String packageEnv;
	
	public static boolean isSDCardDebug() {
		//如果是内测包，而且开发模式时远程SDCard调试,则优先通过SDCard来调试
		init();
		return "dev".equals(packageEnv) && "2".equals(devDebug);
	}

	private static void init() {
		try {
			// Runs on every check, so the fields are reread each time; if the class cannot be
			// loaded or instantiated, earlier values stay.
			Class<?> clz = Class.forName(WeexCoreManager.packageName + ".BuildConfig");
			Object object = clz.newInstance();
			devDebug = getStringValue(clz, object, "devDebug");
			packageEnv = getStringValue(clz, object, "packageEnv");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String getStringValue(Class<?> clz, Object object, String fieldname) {
		try {
			// A missing or inaccessible field yields an empty string instead of an exception.
			return String.valueOf(clz.getField(fieldname).get(object));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return "";
	}
}
