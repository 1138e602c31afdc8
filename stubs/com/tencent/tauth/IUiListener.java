/*
 * Stand-in for the QQ SDK's listener (the SDK is not served here): how a login or share answers.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
