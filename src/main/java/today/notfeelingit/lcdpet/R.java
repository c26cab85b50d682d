package today.notfeelingit.lcdpet;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f_02_00_02;
        public static int purple_200 = 0x7f_02_00_07;
        public static int purple_500 = 0x7f_02_00_08;
        public static int purple_700 = 0x7f_02_00_09;
        public static int teal_200 = 0x7f_02_00_0a;
        public static int teal_700 = 0x7f_02_00_0b;
        public static int white = 0x7f_02_00_0e;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f_04_00_06;
        public static int ic_launcher_foreground = 0x7f_04_00_07;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f_08_00_00;
        public static int ic_launcher_round = 0x7f_08_00_01;

        private mipmap() {}
    }

    public static final class raw {
        public static int tv_off = 0x7f_09_00_00;
        public static int tv_static_light = 0x7f_09_00_01;
        public static int weather_channel_jazz = 0x7f_09_00_02;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f_0a_00_03;

        private string() {}
    }

    public static final class style {
        public static int Theme_LCDPet = 0x7f_0b_00_09;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f_0d_00_00;
        public static int data_extraction_rules = 0x7f_0d_00_01;

        private xml() {}
    }
}
