package app.zaldetec.android;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0001;
        public static int auto_label = 0x7f0d0002;
        public static int battery_button = 0x7f0d0003;
        public static int battery_missing = 0x7f0d0004;
        public static int battery_ok = 0x7f0d0005;
        public static int bg_ok = 0x7f0d0006;
        public static int change_server = 0x7f0d000e;
        public static int close = 0x7f0d000f;
        public static int configured = 0x7f0d0024;
        public static int err_no_url = 0x7f0d0028;
        public static int hc_install = 0x7f0d0029;
        public static int hc_missing = 0x7f0d002a;
        public static int hc_unsupported = 0x7f0d002b;
        public static int intro = 0x7f0d002e;
        public static int last_run = 0x7f0d002f;
        public static int never = 0x7f0d006a;
        public static int no_purchase = 0x7f0d006b;
        public static int offline = 0x7f0d006d;
        public static int perm_background = 0x7f0d006e;
        public static int perm_button = 0x7f0d006f;
        public static int perm_count = 0x7f0d0070;
        public static int purchase_failed = 0x7f0d0071;
        public static int purchase_pending = 0x7f0d0072;
        public static int retry = 0x7f0d0075;
        public static int saved_downloads = 0x7f0d0076;
        public static int send_now = 0x7f0d0078;
        public static int sending = 0x7f0d0079;
        public static int sent_ok = 0x7f0d007a;
        public static int server_checking = 0x7f0d007b;
        public static int server_error = 0x7f0d007c;
        public static int server_go = 0x7f0d007d;
        public static int server_help = 0x7f0d007e;
        public static int server_intro = 0x7f0d007f;
        public static int server_label = 0x7f0d0080;
        public static int step1 = 0x7f0d0085;
        public static int step2 = 0x7f0d0086;
        public static int step3 = 0x7f0d0087;
        public static int url_help = 0x7f0d008d;
        public static int url_label = 0x7f0d008e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f07001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05000f;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZaldeTec_Start = 0x7f0e0011;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100001;
    }
}
