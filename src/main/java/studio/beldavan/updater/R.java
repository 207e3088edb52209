package studio.beldavan.updater;

public final class R {
    private R() {
    }

    public static final class string {
        public static int camille_update_app_id = 2131296287;
        public static int camille_update_available = 2131296288;
        public static int camille_update_check_failed = 2131296289;
        public static int camille_update_checking = 2131296290;
        public static int camille_update_current = 2131296291;
        public static int camille_update_download = 2131296292;
        public static int camille_update_downloading = 2131296293;
        public static int camille_update_edition = 2131296294;
        public static int camille_update_failed = 2131296295;
        public static int camille_update_install = 2131296296;
        public static int camille_update_install_failed = 2131296297;
        public static int camille_update_later = 2131296298;
        public static int camille_update_permission = 2131296299;
        public static int camille_update_prompt_activity = 2131296300;
        public static int camille_update_ready = 2131296301;
        public static int camille_update_retry = 2131296302;
        public static int camille_update_title = 2131296303;
        public static int camille_update_verifying = 2131296304;

        private string() {
        }
    }
}
