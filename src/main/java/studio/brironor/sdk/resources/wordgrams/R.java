package studio.brironor.sdk.resources.wordgrams;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_color = 0x7f06001c;

        private color() {
        }
    }

    public static final class drawable {
        public static int android_pn_icon = 0x7f080088;
        public static int aristotle = 0x7f0800ba;
        public static int charlesdickens = 0x7f08015f;
        public static int einstein = 0x7f080195;
        public static int ellendegeneres = 0x7f080196;
        public static int fridakahlo = 0x7f0801f7;
        public static int janegoodall = 0x7f080239;
        public static int mariecurie = 0x7f080247;
        public static int marthastewart = 0x7f080248;
        public static int newton = 0x7f080323;
        public static int oprah = 0x7f080333;
        public static int shakespeare = 0x7f08034c;

        private drawable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f160003;

        private xml() {
        }
    }
}
