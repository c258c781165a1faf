package com.q42.android.scrollingimageview;

public final class R {
    public static final class attr {
        public static final int speed = 2130772187;
        public static final int src = 2130772188;
        public static final int sceneLength = 2130772189;
        public static final int randomness = 2130772190;
    }
    public static final class styleable {
        public static final int[] ParallaxView;
        public static final int ParallaxView_speed = 0;
        public static final int ParallaxView_src = 1;
        public static final int ParallaxView_sceneLength = 2;
        public static final int ParallaxView_randomness = 3;

        static {
            ParallaxView = new int[] { 0x7f0100db, 0x7f0100dc,
                    0x7f0100dd, 0x7f0100de };
        }
    }
}
