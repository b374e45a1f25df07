package com.company.game;

public final class R
{
    private R() {}

    public static final class drawable
    {
        private drawable() {}

        public static int icon                 = 0x7f070060;
        public static int banner               = 0x7f070051;
        public static int adaptive_icon        = 0x7f070050;
        public static int adaptive_bg          = 0x7f07004f;
    }

    public static final class id
    {
        private id() {}

        public static int username_view        = 0x7f0800c1;
        public static int password_view        = 0x7f08007f;
        public static int password             = 0x7f08007e;
        public static int username             = 0x7f0800c0;
        public static int demogl               = 0x7f080054;
    }

    public static final class layout
    {
        private layout() {}

        public static int userpasslayout       = 0x7f0b0033;
        public static int main                 = 0x7f0b001f;
    }

    public static final class string
    {
        private string() {}

        public static int app_name             = 0x7f0c001d;
        public static int app_id               = 0x7f0c001c;
        public static int xperiaplayoptimized_content = 0x7f0c0027;
    }
}
