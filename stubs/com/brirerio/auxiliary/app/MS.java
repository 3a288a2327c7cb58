// Stand-in for the maker's account (sign-in) service, which is not part of this project and is
// not rebuilt here. It answers "not signed in"; only a test's own call may change that.
package com.brirerio.auxiliary.app;

import android.content.Context;

public class MS {
    private static boolean signedIn = false;

    public static boolean IsAutoriz(Context aContext) {
        return signedIn;
    }

    /** For tests only. */
    public static void setSignedInForTest(boolean aSignedIn) {
        signedIn = aSignedIn;
    }
}
