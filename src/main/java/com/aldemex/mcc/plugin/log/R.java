package com.aldemex.mcc.plugin.log;

public final class R {

    public static final class string {
        public static final int app_name = 2131558429;
    }

    public static final class drawable {
        public static final int error = 2131165281;
    }

}
