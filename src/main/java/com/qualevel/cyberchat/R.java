package com.qualevel.cyberchat;

/**
 * Resource IDs.
 */
public final class R {
    public static final class id {
        public static int webView = 2131230901;
        public static int offlineBar = 2131230831;
        public static int offlineText = 2131230832;
        public static int btnRetry = 2131230785;

        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }
    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }
    public static final class xml {
        public static int network_security_config = 2131755008;

        private xml() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }
    public static final class style {
        public static int Theme_AtlasCyberChat = 2131624202;

        private style() {}
    }
    private R() {}
}
