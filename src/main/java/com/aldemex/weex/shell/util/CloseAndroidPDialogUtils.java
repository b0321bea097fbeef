package com.aldemex.weex.shell.util;

public class CloseAndroidPDialogUtils {
}
