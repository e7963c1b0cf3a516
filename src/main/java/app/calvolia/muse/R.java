package app.calvolia.muse;

public final class R {
    public static final class drawable {
        public static final int chara_error_1 = 0x7f020000;
        public static final int chara_error_2 = 0x7f020001;
        public static final int chara_sleep_1 = 0x7f020004;
        public static final int chara_sleep_2 = 0x7f020005;
        public static final int chara_ok_1 = 0x7f020002;
        public static final int chara_ok_2 = 0x7f020003;
        public static final int chara_surprise_1 = 0x7f020006;
        public static final int chara_surprise_2 = 0x7f020007;
        public static final int ic_sensor_temp = 0x7f02000f;
        public static final int ic_sensor_humidity = 0x7f02000b;
        public static final int ic_sensor_light = 0x7f02000c;
        public static final int ic_sensor_pressure = 0x7f02000e;
        public static final int ic_sensor_noise = 0x7f02000d;
        public static final int ic_sensor_batt = 0x7f020009;
        public static final int ic_sensor_batt_chg = 0x7f02000a;
        public static final int ic_ui_gear = 0x7f020011;
        public static final int ic_ui_letter = 0x7f020012;
        public static final int ic_ui_letter_unread = 0x7f020013;
        public static final int ic_ui_power = 0x7f020016;
        public static final int ic_ui_mic = 0x7f020015;
        public static final int ic_ui_func = 0x7f020010;
        public static final int ic_ui_memo = 0x7f020014;
        public static final int ic_launcher_fg = 0x7f020008;
    }
    public static final class color {
        public static final int ic_launcher_bg = 0x7f010000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
}
