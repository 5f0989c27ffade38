package com.ixtaren.yelyelpramuka;

final class StyleableAttrs {
    private StyleableAttrs() {
    }

    static final class ImageViewStyleables {
        /**
         * Index 0 is the tint.
         */
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private ImageViewStyleables() {
        }
    }
}
