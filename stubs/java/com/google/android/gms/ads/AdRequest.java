// Stand-in for Google Mobile Ads' AdRequest: only the error codes the app compares.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NO_FILL = 3;
}
