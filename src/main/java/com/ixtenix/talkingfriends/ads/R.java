package com.ixtenix.talkingfriends.ads;

/** Automatically generated file. DO NOT MODIFY */
public final class R {

    public static final class drawable {
        public static final int native_banner_vivo_big_background=0x7f020124;
        public static final int native_banner_vivo_big_close=0x7f020125;
        public static final int native_splash_close=0x7f020126;
        public static final int native_splash_download=0x7f020127;
        public static final int native_view_close=0x7f020128;
        public static final int native_view_download=0x7f020129;
        public static final int native_view_label=0x7f02012a;
    }

    public static final class id {
        public static final int ad=0x7f0f01d6;
        public static final int banner_layout=0x7f0f01d4;
        public static final int close=0x7f0f01da;
        public static final int contentLayout=0x7f0f01d7;
        public static final int desc=0x7f0f01d8;
        public static final int download=0x7f0f01d9;
        public static final int icon=0x7f0f00a7;
        public static final int icon_layout=0x7f0f00a9;
        public static final int imageLayout=0x7f0f01d5;
        public static final int native_splash_background=0x7f0f01db;
        public static final int native_splash_close=0x7f0f01dc;
        public static final int native_splash_desc=0x7f0f01e2;
        public static final int native_splash_download=0x7f0f01e3;
        public static final int native_splash_icon=0x7f0f01e0;
        public static final int native_splash_title=0x7f0f01e1;
        public static final int native_splash_tv_top=0x7f0f01dd;
        public static final int native_splash_tv_top_bottom=0x7f0f01de;
        public static final int title=0x7f0f0126;
        public static final int zhong=0x7f0f01df;
    }

    public static final class layout {
        public static final int native_banner_ad=0x7f040053;
        public static final int native_banner_bang=0x7f040054;
        public static final int native_banner_bottom=0x7f040055;
        public static final int native_banner_vivo_big=0x7f040056;
        public static final int native_splash_layout=0x7f040057;
    }

    public static final class style {
        public static final int MiadTheme=0x7f0c00c1;
    }

    public static final class xml {
        public static final int mi_file_paths=0x7f060002;
    }
}
