package com.cyrivo.tgcf;

public final class R {

    public static final class string {
        public static final int disagree = 0x7f05001b;
        public static final int fix_now_title = 0x7f05001e;
        public static final int fix_now_descr = 0x7f05001d;
        public static final int manual_fix_cat = 0x7f050024;
        public static final int no_change_network = 0x7f050025;
        public static final int toast_reset_complete = 0x7f05002b;
        public static final int toast_reset_start = 0x7f05002c;
        public static final int priv_title = 0x7f05002a;
        public static final int app_name = 0x7f050018;
        public static final int agree = 0x7f050017;
        public static final int app_not_supported = 0x7f050019;
    }

    public static final class xml {
        public static final int preferences = 0x7f040001;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
    }

    public static final class drawable {
        public static final int notification24 = 0x7f020017;
        public static final int icon = 0x7f020016;
    }
}
