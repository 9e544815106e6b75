package com.lorvezo.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131034161;
        public static final int colorPrimary = 2131034162;
        public static final int colorPrimaryDark = 2131034163;
        public static final int edit_text = 2131034217;
        public static final int gray = 2131034222;
        public static final int green = 2131034223;
        public static final int greenLight = 2131034224;
        public static final int red = 2131034757;
        public static final int redLight = 2131034758;
        public static final int white = 2131034773;

        private color() {
        }
    }

    public static final class drawable {
        public static final int btn_lock = 2131165311;
        public static final int btn_unlock = 2131165316;
        public static final int ic_more_vert_black_24dp = 2131165350;
        public static final int image_locked = 2131165356;
        public static final int image_unlocked = 2131165357;
        public static final int remove_ads = 2131165429;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adViewContainer = 2131230790;
        public static final int buttonLock = 2131230826;
        public static final int buttonUnlock = 2131230828;
        public static final int editConfirm = 2131230901;
        public static final int editEnter = 2131230902;
        public static final int editNew = 2131230903;
        public static final int imageLocked = 2131230952;
        public static final int imageUnlocked = 2131230953;
        public static final int layoutLocked = 2131230966;
        public static final int layoutUnlocked = 2131230967;
        public static final int link = 2131230975;
        public static final int more = 2131231013;
        public static final int progressBar = 2131231078;
        public static final int rate = 2131231082;
        public static final int removeAds = 2131231085;
        public static final int share = 2131231130;
        public static final int textConfirm = 2131231185;
        public static final int textEnter = 2131231187;
        public static final int textLocked = 2131231188;
        public static final int textNew = 2131231189;
        public static final int textUnlocked = 2131231194;
        public static final int website = 2131231234;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class menu {
        public static final int action_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_more = 2131755035;
        public static final int action_rate = 2131755036;
        public static final int action_share = 2131755037;
        public static final int action_website = 2131755038;
        public static final int app_name = 2131755040;
        public static final int asset_statements = 2131755042;
        public static final int button_lock = 2131755049;
        public static final int button_unlock = 2131755050;
        public static final int message_error = 2131755118;
        public static final int message_invalid = 2131755119;
        public static final int message_mismatch = 2131755120;
        public static final int message_required = 2131755121;
        public static final int message_share = 2131755122;
        public static final int message_wrong = 2131755123;
        public static final int text_confirm = 2131755215;
        public static final int text_enter = 2131755216;
        public static final int text_locked = 2131755217;
        public static final int text_new = 2131755218;
        public static final int text_unlocked = 2131755219;
        public static final int website_link = 2131755221;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_LorveZo = 2131821155;
        public static final int actionBar = 2131821639;
        public static final int actionBarTitle = 2131821640;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
        public static final int device_filter = 2131951618;

        private xml() {
        }
    }
}
