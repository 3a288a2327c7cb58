// Stand-in for the maker's account (sign-in) service, which is not part of this project and is
// not rebuilt here. It always answers "not signed in".
package com.brirerio.auxiliary.app;

import android.content.Context;

public class MS {
    public static boolean IsAutoriz(Context aContext) {
        return false;
    }
}
