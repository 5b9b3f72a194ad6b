package ru.dalmevia.android.client;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int facebook=0x7f020000;
        public static final int ic_action_search=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int linkedin=0x7f020003;
        public static final int logo32=0x7f020004;
        public static final int myspace=0x7f020005;
        public static final int twitter=0x7f020006;
    }
    public static final class id {
        public static final int main_webView=0x7f050001;
        public static final int social_auth_listview=0x7f050000;
    }
    public static final class layout {
        public static final int auth_list=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int background_color=0x7f040002;
        public static final int configChanges=0x7f040001;
        public static final int menu_settings=0x7f040003;
    }
}
