// Stand-in for Google Mobile Ads' LoadAdError: the error code handed to onAdFailedToLoad.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int codigo;

    public LoadAdError(int code) {
        codigo = code;
    }

    public int getCode() {
        return codigo;
    }
}
