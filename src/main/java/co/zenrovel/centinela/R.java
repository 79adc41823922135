package co.zenrovel.centinela;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_fondo = 0x7f050043;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_frente = 0x7f07007a;
        public static int ic_launcher_mono = 0x7f07007b;
        public static int ic_stat_luma = 0x7f07007c;
        public static int launch_background = 0x7f07007d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;
    }
}
