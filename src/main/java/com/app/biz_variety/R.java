package com.app.biz_variety;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int var_clear_gallery = 2130968582;
        public static final int var_coupon = 2130968583;
        public static final int var_discover = 2130968584;
        public static final int var_guide = 2130968585;
        public static final int var_login_one = 2130968586;
        public static final int var_login_qq = 2130968587;
        public static final int var_login_wechat = 2130968588;
        public static final int var_proxy_ip_checkstand_switch = 2130968589;
        public static final int var_proxy_ip_switch = 2130968590;
        public static final int var_switch_agreement = 2130968591;
        public static final int var_switch_email_captcha = 2130968592;
        public static final int var_switch_help = 2130968593;
        public static final int var_switch_phone_captcha = 2130968594;
        public static final int var_switch_push = 2130968595;
        public static final int var_switch_sharing = 2130968596;
        public static final int var_switch_transaction = 2130968597;
        public static final int var_transfer = 2130968598;

        private bool() {
        }
    }

    public static final class color {
        public static final int var_color_theme = 2131034656;
        public static final int var_color_theme_light = 2131034657;
        public static final int var_launcher_background = 2131034658;

        private color() {
        }
    }

    public static final class drawable {
        public static final int var_ic_logo = 2131165806;
        public static final int var_launcher_background = 2131165807;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int var_bg_guide_page1 = 2131558607;
        public static final int var_bg_guide_page2 = 2131558608;
        public static final int var_bg_guide_page3 = 2131558609;
        public static final int var_ic_shopping = 2131558610;
        public static final int var_launcher = 2131558611;
        public static final int var_launcher_foreground = 2131558612;
        public static final int var_launcher_round = 2131558613;
        public static final int var_splash_page = 2131558614;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int var_app_label = 2131756103;
        public static final int var_app_name = 2131756104;
        public static final int var_language = 2131756105;

        private string() {
        }
    }
}
