// Stand-in for Google Mobile Ads' AdSize: a width and height in dp (width -1: full width), and the sizes the app names.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int ancho;
    private final int alto;

    public AdSize(int width, int height) {
        ancho = width;
        alto = height;
    }

    public int getWidth() {
        return ancho;
    }

    public int getHeight() {
        return alto;
    }
}
