// Stand-in for JVerification's callback (see JVerificationInterface.java): code 6000 brings the
// login token in content.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
