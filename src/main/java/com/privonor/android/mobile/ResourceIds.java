/*
 * Groups the library's integer resource ids by kind (animation, color, drawable, string, style and
 * XML) in nested classes, laid out like a generated R class. The fields are static but not final,
 * so they can be reassigned at runtime, and callers read them at runtime instead of inlining them
 * as compile-time constants.
 */
package com.privonor.android.mobile;

/**
 * Resource ids used by the library.
 */
public final class ResourceIds {
    public static final class anim {
        public static int slide_bottom_up = 2130771999;
        public static int slide_top_down = 2130772000;
    }

    public static final class color {
        public static int privonor_black = 2131099907;
        public static int privonor_custom_twa_background = 2131099908;
        public static int privonor_custom_twa_statusbar = 2131099909;
        public static int privonor_open_url_background = 2131099911;
        public static int privonor_payments_statusbar = 2131099912;
        public static int privonor_payments_tab = 2131099913;
        public static int privonor_white = 2131099916;
    }

    public static final class drawable {
        public static int square = 2131231418;
        public static int privonor_mobile_twa_logo = 2131231423;
        public static int privonor_mobile_twa_logo_footer = 2131231424;
        public static int privonor_mobile_twa_splash = 2131231425;
    }

    public static final class string {
        public static int privonor_custom_twa_fileprovider_authority = 2131886483;
    }

    public static final class style {
        public static int FullscreenDialogStyle = 2131951824;
    }

    public static final class xml {
        public static int privonor_custom_twa_filepaths = 2132082691;
    }
}
