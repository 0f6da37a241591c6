// Stand-in for Tencent's QQ sign-in SDK (not served by the package registries): it has only the
// members LoginThirdPartyManager calls, and as no QQ app is there to sign in with, a login ends
// in onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {
    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-6, "QQ is not installed", null));
        return -1;
    }

    /** Hands a result of the QQ app's sign-in screen to the listener; none is ever started here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
