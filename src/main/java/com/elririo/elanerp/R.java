package com.elririo.elanerp;

public final class R {

    public static final class color {
        public static final int black = 2131034145;
        public static final int ic_launcher_background = 2131034207;
        public static final int purple_200 = 2131034684;
        public static final int purple_500 = 2131034685;
        public static final int purple_700 = 2131034686;
        public static final int teal_200 = 2131034700;
        public static final int teal_700 = 2131034701;
        public static final int white = 2131034707;

        private color() {
        }
    }

    public static final class drawable {
        public static final int edittextstyle = 2131165285;
        public static final int ic_launcher_foreground = 2131165288;
        public static final int processbar = 2131165337;

        private drawable() {
        }
    }

    public static final class id {
        public static final int CheckBox_saveinfo = 2131230724;
        public static final int EditText_Pwd = 2131230725;
        public static final int EditText_emp_no = 2131230726;
        public static final int TextView_Pwd = 2131230737;
        public static final int TextView_emp_no = 2131230738;
        public static final int home = 2131230929;
        public static final int progressBar = 2131231056;
        public static final int quit = 2131231059;
        public static final int webView1 = 2131231194;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int password_dialog = 2131427425;

        private layout() {
        }
    }

    public static final class menu {
        public static final int main = 2131492866;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int bg = 2131558400;
        public static final int black = 2131558401;
        public static final int exit = 2131558402;
        public static final int green = 2131558403;
        public static final int home = 2131558404;
        public static final int ic_launcher = 2131558405;
        public static final int ic_launcher_foreground = 2131558406;
        public static final int ic_launcher_round = 2131558407;
        public static final int initedittext = 2131558408;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Elanerp = 2131755508;

        private style() {
        }
    }

    private R() {
    }
}
