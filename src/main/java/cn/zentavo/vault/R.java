package cn.zentavo.vault;

public final class R {
    public static final class drawable {
        public static final int ic_coral_foreground = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
        public static final int miceng_coral_icon = 0x7f020002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class color {
        public static final int launcher_coral_background = 0x7f070000;
    }

    public static final class string {
        public static final int alipay_standard_sdk_loading = 0x7f040000;
        public static final int alipay_standard_sdk_loading_go_auth = 0x7f040001;
        public static final int alipay_standard_sdk_loading_go_pay = 0x7f040002;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f060000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
