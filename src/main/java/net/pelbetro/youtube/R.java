package net.pelbetro.youtube;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040007;
        public static final int geolocation_permissions_prompt_background=0x7f040008;
        public static final int password_edit=0x7f040003;
        public static final int password_text=0x7f040002;
        public static final int ssl_text_label=0x7f040004;
        public static final int ssl_text_value=0x7f040005;
        public static final int username_edit=0x7f040001;
        public static final int username_text=0x7f040000;
        public static final int white=0x7f040006;
    }
    public static final class drawable {
        public static final int default_video_poster=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int img_internet_helpmenu2=0x7f020002;
    }
    public static final class id {
        public static final int error_console=0x7f060001;
        public static final int fullscreen_custom_content=0x7f060000;
        public static final int help_button=0x7f060005;
        public static final int main_content=0x7f060002;
        public static final int progress_indicator=0x7f060004;
        public static final int screenView=0x7f060003;
    }
    public static final class layout {
        public static final int custom_screen=0x7f030000;
        public static final int video_loading_progress=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int check_update_app=0x7f050005;
        public static final int check_update_lib=0x7f050004;
        public static final int check_wait=0x7f050002;
        public static final int check_wait_desc=0x7f050003;
        public static final int list_loading=0x7f050001;
        public static final int network_connect=0x7f050007;
        public static final int network_fail=0x7f050006;
    }
}
