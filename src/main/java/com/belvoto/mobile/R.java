package com.belvoto.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 2131165299;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;
    }
}
