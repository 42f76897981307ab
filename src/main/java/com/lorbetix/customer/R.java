package com.lorbetix.customer;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2131034145;
        public static int blue = 2131034147;
        public static int blue_dark = 2131034148;
        public static int express = 2131034174;
        public static int launcher_blue = 2131034179;
        public static int launcher_white = 2131034180;
        public static int muted = 2131034193;
        public static int text = 2131034216;
        public static int white = 2131034219;
        private color() {}
    }

    public static final class drawable {
        public static int auth_bg_1_morning = 2131165270;
        public static int auth_bg_2_bright_day = 2131165271;
        public static int auth_bg_3_soft_day = 2131165272;
        public static int auth_bg_4_sunset = 2131165273;
        public static int auth_bg_5_early_evening = 2131165274;
        public static int auth_bg_6_night = 2131165275;
        public static int bg_auth_card_dark = 2131165276;
        public static int bg_auth_day = 2131165277;
        public static int bg_auth_evening = 2131165278;
        public static int bg_auth_morning = 2131165279;
        public static int bg_auth_night = 2131165280;
        public static int bg_avatar = 2131165281;
        public static int bg_button = 2131165282;
        public static int bg_button_outline = 2131165283;
        public static int bg_button_outline_dark = 2131165284;
        public static int bg_card = 2131165285;
        public static int bg_card_blue = 2131165286;
        public static int bg_chip = 2131165287;
        public static int bg_chip_active = 2131165288;
        public static int bg_express_badge = 2131165289;
        public static int bg_express_section = 2131165290;
        public static int bg_header = 2131165291;
        public static int bg_header_store = 2131165292;
        public static int bg_input = 2131165293;
        public static int bg_input_dark = 2131165294;
        public static int bg_korti_ajoib = 2131165295;
        public static int bg_login_panel_dark = 2131165296;
        public static int bg_login_panel_day = 2131165297;
        public static int bg_nav = 2131165298;
        public static int bg_nav_active = 2131165299;
        public static int bg_nav_active_indicator = 2131165300;
        public static int bg_nav_item_active = 2131165301;
        public static int bg_nav_item_inactive = 2131165302;
        public static int bg_nav_qr_fab = 2131165303;
        public static int bg_nav_qr_inline = 2131165304;
        public static int bg_notification_badge = 2131165305;
        public static int bg_otp_dark = 2131165306;
        public static int bg_otp_day = 2131165307;
        public static int bg_price_badge = 2131165308;
        public static int bg_qr_gallery_button = 2131165309;
        public static int bg_search = 2131165310;
        public static int bg_shop_section = 2131165311;
        public static int bg_soft_card = 2131165312;
        public static int bg_store_hero = 2131165313;
        public static int bg_theme_button = 2131165314;
        public static int bg_wallet_action = 2131165315;
        public static int bg_wallet_dark = 2131165316;
        public static int ic_fingerprint_blue = 2131165348;
        public static int ic_launcher_foreground = 2131165349;
        public static int ic_nav_cart = 2131165350;
        public static int ic_nav_home = 2131165351;
        public static int ic_nav_installments = 2131165352;
        public static int ic_nav_profile = 2131165353;
        public static int ic_nav_qr = 2131165354;
        public static int ic_nav_qr_white = 2131165355;
        public static int ic_nav_wallet = 2131165356;
        public static int ic_notifications = 2131165357;
        public static int ic_profile_header = 2131165358;
        public static int ic_user = 2131165359;
        public static int lorbetix_logo = 2131165374;
        public static int lorbetix_logo_white = 2131165375;
        public static int lorbetix_mark = 2131165376;
        private drawable() {}
    }

    public static final class id {
        public static int appScreen = 2131230783;
        public static int authBackground = 2131230785;
        public static int authButton = 2131230786;
        public static int authCard = 2131230787;
        public static int authContainer = 2131230788;
        public static int authLogo = 2131230789;
        public static int authScreen = 2131230790;
        public static int authSubtitle = 2131230791;
        public static int authSwitch = 2131230792;
        public static int authTagline = 2131230793;
        public static int authTitle = 2131230794;
        public static int biometricButton = 2131230797;
        public static int bottomNav = 2131230800;
        public static int bottomNavArea = 2131230801;
        public static int bottomNavCurve = 2131230802;
        public static int contentFrame = 2131230811;
        public static int headerBar = 2131230833;
        public static int headerLogo = 2131230834;
        public static int loginOtpInfo = 2131230849;
        public static int loginOtpInput = 2131230850;
        public static int loginOtpResendButton = 2131230851;
        public static int mainBody = 2131230852;
        public static int nameInput = 2131230856;
        public static int navActiveIcon = 2131230857;
        public static int navCart = 2131230858;
        public static int navCatalog = 2131230859;
        public static int navHome = 2131230860;
        public static int navInstallments = 2131230861;
        public static int navOrders = 2131230862;
        public static int navProfile = 2131230863;
        public static int notificationBadge = 2131230867;
        public static int notificationButton = 2131230868;
        public static int notificationButtonWrap = 2131230869;
        public static int passwordConfirmInput = 2131230876;
        public static int passwordInput = 2131230877;
        public static int phoneDivider = 2131230878;
        public static int phoneInput = 2131230879;
        public static int qrClose = 2131230882;
        public static int qrTitle = 2131230883;
        public static int qrTorch = 2131230884;
        public static int rootFrame = 2131230888;
        public static int themeButton = 2131230929;
        public static int zxing_barcode_scanner = 2131230945;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_qr_scanner = 2131427357;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class raw {
        public static int celebration_cheer = 2131558400;
        public static int payment_expense = 2131558401;
        public static int payment_failure = 2131558402;
        public static int payment_income = 2131558403;
        public static int payment_success = 2131558404;
        public static int lorbetix_piano_easy = 2131558405;
        public static int lorbetix_piano_fast = 2131558406;
        public static int lorbetix_piano_medium = 2131558407;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623963;
        public static int nfc_wallet_description = 2131624005;
        public static int public_base_url = 2131624006;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        private style() {}
    }

    public static final class xml {
        public static int apduservice = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820546;
        private xml() {}
    }
}
