package mx.elvarix.cifra;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int compartir = 0x7f0d0036;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_aviso = 0x7f08006c;
    }

    public static final class style {
        private style() {}
        public static int Tema = 0x7f0e00bc;
    }

    public static final class xml {
        private xml() {}
        public static int archivos = 0x7f100000;
        public static int red = 0x7f100001;
    }
}
