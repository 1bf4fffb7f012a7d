/*
 * Gives other screens the shake that ClearEditText uses, built by that widget's own factory.
 */
package com.wellelia.cloud.util;

import android.view.animation.Animation;

import com.wellelia.cloud.widget.ClearEditText;

/**
 * The shake that marks a field with a wrong input.
 */
public class ShakeAnimations {

    /** A new shake animation: five cycles of 10 px in 500 ms, as ClearEditText.shake(). */
    public static Animation shake() {
        return ClearEditText.createShakeAnimation(5);
    }
}
