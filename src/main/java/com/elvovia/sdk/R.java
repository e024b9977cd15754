package com.elvovia.sdk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int elvovia_sdk_layout_main = 0x7f08004f;
        public static int error = 0x7f080176;
        public static int progress = 0x7f08025c;
        public static int back = 0x7f080066;
        public static int reload = 0x7f080264;
        public static int webview = 0x7f080324;
        public static int info = 0x7f0801c5;

    }

    public static final class layout {
        private layout() {}

        public static int sdk_layout_main = 0x7f0b009f;

    }
}
