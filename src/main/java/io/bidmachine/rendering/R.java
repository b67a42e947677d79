package io.bidmachine.rendering;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int bm_bottom_sheet_slide_in = 0x7f01000e;
        public static int bm_bottom_sheet_slide_out = 0x7f01000f;

        private anim() {
        }
    }

    public static final class color {
        public static int bm_privacy_button_bg_color = 0x7f060041;
        public static int bm_privacy_button_icon_color = 0x7f060042;
        public static int bm_privacy_button_ripple_color = 0x7f060043;
        public static int bm_privacy_button_text_color = 0x7f060044;
        public static int bm_privacy_icon_ripple_color = 0x7f060045;
        public static int bm_privacy_sheet_bg_color = 0x7f060046;
        public static int bm_privacy_subtitle_color = 0x7f060047;
        public static int bm_privacy_title_color = 0x7f060048;

        private color() {
        }
    }

    public static final class dimen {
        public static int bm_bottom_sheet_round_radius = 0x7f07005f;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bm_bg_privacy_button = 0x7f08014d;
        public static int bm_bg_privacy_divider = 0x7f08014e;
        public static int bm_bg_privacy_sheet = 0x7f08014f;
        public static int bm_bg_ripple_circle = 0x7f080150;
        public static int bm_ic_close = 0x7f080151;

        private drawable() {
        }
    }

    public static final class id {
        public static int bmPrivacySheetActionButtonsContainer = 0x7f0a00d5;
        public static int bmPrivacySheetClose = 0x7f0a00d6;
        public static int bmPrivacySheetSubtitle = 0x7f0a00d7;
        public static int bmPrivacySheetTitle = 0x7f0a00d8;

        private id() {
        }
    }

    public static final class integer {
        public static int bm_bottom_sheet_slide_duration = 0x7f0b0003;

        private integer() {
        }
    }

    public static final class layout {
        public static int bm_privacy_sheet = 0x7f0d00df;

        private layout() {
        }
    }

    public static final class style {
        public static int Bm_Animation_BottomSheetDialog = 0x7f140122;
        public static int Bm_BottomSheetDialog = 0x7f140123;

        private style() {
        }
    }
}
