// Stand-in for JiGuang's one-tap sign-in SDK (JVerification: the carrier confirms the SIM's phone
// number; not served by the package registries): it has only the members LoginThirdPartyManager
// calls, and as no carrier can be asked here, a login ends with code 6001 (failed).
package cn.jiguang.verifysdk.api;

import android.content.Context;

public class JVerificationInterface {
    public static void loginAuth(Context context, VerifyListener listener) {
        listener.onResult(6001, "one-tap sign-in is not available on this device", "");
    }
}
