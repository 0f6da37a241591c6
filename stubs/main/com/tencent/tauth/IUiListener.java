// Stand-in for the QQ sign-in SDK's callback (see Tencent.java).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
