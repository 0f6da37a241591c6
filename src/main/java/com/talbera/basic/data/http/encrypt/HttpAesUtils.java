/*
 * Two static string transforms behind request signing: a salted hash and RSA encryption. Both
 * catch every exception, print its message and return an empty string instead of throwing.
 */
package com.talbera.basic.data.http.encrypt;

import com.talbera.basic.AppBuildConfig;
import com.talbera.bizlibrary.utils.SystemPrintUtil;
import com.talbera.libutil.aesc.Base64;
import com.talbera.libutil.commonutil.StringHelper;

import java.security.PublicKey;

import javax.crypto.Cipher;

public class HttpAesUtils {

    public static String encrypt(String data) {
        try {
            // Appends the build salt, hashes with MD5 and keeps the 16 characters at indices 4 to
            // 19 of the digest string.
            return StringHelper.stringToMD5(data + AppBuildConfig.HTTP_SALT)
                    .substring(4, 20);
        } catch (Exception e) {
            SystemPrintUtil.out(e.getMessage());
            return "";
        }
    }

    public static String encrypt(String data, PublicKey publicKey) {
        try {
            // RSA in ECB mode works on a single block, so the whole input must fit in one doFinal
            // call.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset.
            return Base64.encodeBase64String(cipher.doFinal(data.getBytes()));
        } catch (Exception e) {
            SystemPrintUtil.out(e.getMessage());
            return "";
        }
    }

}
