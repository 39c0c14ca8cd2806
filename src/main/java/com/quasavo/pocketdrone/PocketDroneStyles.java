package com.quasavo.pocketdrone;

/**
 * The styleable attribute arrays the widgets read. The indices into each array are those of its
 * declare-styleable: for SlideView 0 effectiveLength, 1 effectiveVelocity, 3 maskTextMarginLeft,
 * 4 maskTextMarginTop, 5 maskTextSize, 6 slidableLength, 8 sliderMarginLeft, 9 sliderMarginTop.
 */
public final class PocketDroneStyles {

    public static final class Styleable {
        public static final int[] SlideView = R.styleable.SlideView;
    }
}
