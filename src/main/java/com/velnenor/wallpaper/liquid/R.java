package com.velnenor.wallpaper.liquid;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class xml {
        public static final int black_wallpaper = 0x7f030000;
        public static final int gray_wallpaper = 0x7f030001;
        public static final int purple_wallpaper = 0x7f030002;
        public static final int wallpaper = 0x7f030003;
        public static final int white_wallpaper = 0x7f030004;
    }
    public static final class string {
        public static final int somc_title_black = 0x7f050000;
        public static final int somc_title_gray = 0x7f050001;
        public static final int somc_title_purple = 0x7f050002;
        public static final int somc_title_white = 0x7f050003;
        public static final int logo_fade_in_seconds = 0x7f050004;
        public static final int logo_file = 0x7f050005;
        public static final int logo_move_factor_1 = 0x7f050006;
        public static final int logo_move_factor_2 = 0x7f050007;
        public static final int somc_title = 0x7f050008;
        public static final int unlock_video = 0x7f050009;
    }
    public static final class raw {
        public static final int logo_fs = 0x7f040000;
        public static final int logo_vs = 0x7f040001;
        public static final int video_fs = 0x7f040002;
        public static final int video_vs = 0x7f040003;
    }
    public static final class integer {
        public static final int logo_x = 0x7f070000;
        public static final int logo_y = 0x7f070001;
    }
    public static final class drawable {
        public static final int black_preview = 0x7f020000;
        public static final int gray_preview = 0x7f020001;
        public static final int preview = 0x7f020002;
        public static final int purple_preview = 0x7f020003;
        public static final int white_preview = 0x7f020004;
    }
    public static final class bool {
        public static final int has_logo = 0x7f060000;
    }
    public static final class attr {
    }
}
