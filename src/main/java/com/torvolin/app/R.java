package com.torvolin.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_action_pause = 0x7f040001;
        public static int ic_action_play = 0x7f040002;
        public static int ic_action_skip_next = 0x7f040003;
        public static int ic_action_skip_previous = 0x7f040004;
        public static int ic_launcher_foreground = 0x7f04000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int notif_channel = 0x7f09001b;
        public static int notif_channel_desc = 0x7f09001c;
        public static int notif_idle = 0x7f09001d;
    }

    public static final class style {
        private style() {}
        public static int Theme_TorvoLin = 0x7f0a000d;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
