package com.priviro.iptv.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int mgg_logo = 0x7f0500a3;
        public static int tv_banner = 0x7f0500b1;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;
        private string() {}
    }

    public static final class style {
        public static int Theme_MGGTV = 0x7f0d002e;
        private style() {}
    }
}
