package app.zenvovex.defteri;

public final class R {
    public static final class id {
        public static final int widget_status = 0x7f050001;
        public static final int widget_measure = 0x7f050000;
    }
    public static final class layout {
        public static final int today_widget = 0x7f020000;
    }
    public static final class xml {
        public static final int today_widget = 0x7f040000;
    }
    public static final class mipmap {
        public static final int nabizora = 0x7f030000;
    }
}
