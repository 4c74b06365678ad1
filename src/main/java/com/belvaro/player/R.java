package com.belvaro.player;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
        public static int opening_external = 0x7f09000a;
        public static int saved_to = 0x7f09000b;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f03000d;
        public static int ic_launcher_foreground = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
        public static int AppTheme_NoActionBar = 0x7f0a0001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
