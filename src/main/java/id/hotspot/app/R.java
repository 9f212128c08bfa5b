package id.hotspot.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_hotspot = 0x7f040006;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;
    }
}
