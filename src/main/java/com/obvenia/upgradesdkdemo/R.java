package com.obvenia.upgradesdkdemo;

public final class R {
    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
    }
    public static final class id {
        public static final int get_emr_version = 0x7f020000;
        public static final int get_home_touch_version = 0x7f020001;
        public static final int get_mcu_version = 0x7f020002;
        public static final int get_touch_version = 0x7f020003;
        public static final int hint_tv = 0x7f020004;
        public static final int upgrade_all = 0x7f020005;
        public static final int upgrade_android = 0x7f020006;
        public static final int upgrade_emr = 0x7f020007;
        public static final int upgrade_home_touch = 0x7f020008;
        public static final int upgrade_mcu = 0x7f020009;
        public static final int upgrade_touch = 0x7f02000a;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_round = 0x7f040001;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int get_emr_version = 0x7f050001;
        public static final int get_home_touch_version = 0x7f050002;
        public static final int get_mcu_version = 0x7f050003;
        public static final int get_touch_version = 0x7f050004;
        public static final int upgrade_all = 0x7f050005;
        public static final int upgrade_android = 0x7f050006;
        public static final int upgrade_emr = 0x7f050007;
        public static final int upgrade_home_touch = 0x7f050008;
        public static final int upgrade_mcu = 0x7f050009;
        public static final int upgrade_touch = 0x7f05000a;
    }
    public static final class style {
        public static final int AppTheme = 0x7f060000;
        public static final int CommonButton = 0x7f060001;
    }
}
