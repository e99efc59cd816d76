package com.example.application;

public final class R {

    public static final class xml {
        public static final int accessibility_service_config = 2131165184;
        public static final int network_security_config      = 2131165185;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
    }

    public static final class string {
        public static final int accessibility_service_description = 2131034112;
        public static final int app_name                          = 2131034113;
    }

    public static final class raw {
        public static final int isrg_root_x1 = 2130968576;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
    }

    public static final class drawable {
        public static final int app_icon           = 2130837504;
        public static final int avatar_author      = 2130837505;
        public static final int ic_au_author       = 2130837506;
        public static final int ic_au_copy         = 2130837507;
        public static final int ic_au_group        = 2130837508;
        public static final int ic_au_link         = 2130837509;
        public static final int ic_common_close    = 2130837510;
        public static final int ic_fab_send        = 2130837511;
        public static final int ic_launcher        = 2130837512;
        public static final int ic_nav_ai          = 2130837513;
        public static final int ic_nav_atlas       = 2130837514;
        public static final int ic_nav_camera      = 2130837515;
        public static final int ic_nav_crop        = 2130837516;
        public static final int ic_nav_palette     = 2130837517;
        public static final int ic_nav_search      = 2130837518;
        public static final int ic_power_stop      = 2130837519;
        public static final int ic_st_acc          = 2130837520;
        public static final int ic_st_ai           = 2130837521;
        public static final int ic_st_bank         = 2130837522;
        public static final int ic_st_overlay      = 2130837523;
        public static final int ic_st_shizuku      = 2130837524;
        public static final int ic_tab_about       = 2130837525;
        public static final int ic_tab_atlas       = 2130837526;
        public static final int ic_tab_bank        = 2130837527;
        public static final int ic_tab_home        = 2130837528;
        public static final int ic_tab_settings    = 2130837529;
    }

    public static final class color {
        public static final int colorAccent      = 2130771968;
        public static final int colorPrimary     = 2130771969;
        public static final int colorPrimaryDark = 2130771970;
    }
}
