package com.altador.shortsstudio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int shorts_icon = 0x7f040013;

        private drawable() {}
    }
}
