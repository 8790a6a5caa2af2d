package se.zalsalin.mobile;

public final class R {
    public static final class drawable {
        public static final int ic_uppdrag = 2130771968;
    }
    public static final class style {
        public static final int AppTheme = 2130837504;
    }
}
