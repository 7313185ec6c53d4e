package com.zalvorix.mathassistant;

/** Generated resource identifiers. */
public final class R {

    public static final class mipmap {
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_MathAssistant = 0x7f0a0008;
        private style() {}
    }

    public static final class color {
        public static int black              = 0x7f020003;
        public static int white              = 0x7f02000c;
        public static int primary            = 0x7f020008;
        public static int primary_dark       = 0x7f020009;
        public static int accent             = 0x7f020000;
        private color() {}
    }

    private R() {}
}
