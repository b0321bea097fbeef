package com.aldemex.weexframe;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldemex.meetingpad.dis";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10001;
  public static final String VERSION_NAME = "1.0.1";
  public static final String CONFIG_GRADLE_VERSION = "2.1.5";
  public static final String devDebug = "1";
  public static final String isOpenPush = "false";
  public static final String isOpenAmap = "false";
  public static final String appVersionName = "1.0.1";
  public static final String appVersionCode = "10001";
  public static final String isOpenIconAndSplash = "true";
  public static final String debugRemotePath = "REMOTE_PATH_URL";
  public static final String versionLock = "false";
  public static final String updateServerEnv = "prod";
  public static final String appName = "会议管理";
  public static final String applicationId = "com.aldemex.meetingpad.dis";
  public static final String mccId = "YOUR_MCC_APP_ID";
  public static final String packageEnv = "prod";
}
