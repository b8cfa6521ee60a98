/*
 * A TouchImageView with only a context constructor and no behavior of its own.
 */
package com.telrofen.utils;

import android.content.Context;

public class TouchImageViewFull extends TouchImageView {

    public TouchImageViewFull(Context context) {
        super(context);
    }
}
