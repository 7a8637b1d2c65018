package ru.calnorio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_bg = 0x7f030002;
        public static int brand_surface = 0x7f030003;
        public static int brand_teal = 0x7f030004;
        public static int ic_launcher_background = 0x7f030007;

        private color() {}
    }

    public static final class drawable {
        public static int logo = 0x7f050006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int action_disconnect = 0x7f0a0000;
        public static int action_next_server = 0x7f0a0001;
        public static int app_name = 0x7f0a0003;
        public static int notification_text = 0x7f0a004d;
        public static int vpn_notification_channel = 0x7f0a005a;

        private string() {}
    }

    public static final class style {
        public static int Theme_VPN212 = 0x7f0b000a;

        private style() {}
    }
}
