/*
 * Builds the signing headers sent with API requests and RSA-encrypts strings with a built-in
 * public key. One lazily created instance parses the key once. encrypt turns a parameter string
 * into an x-signature hash through HttpAesUtils and packs it with tenant, brand and timezone
 * headers into an EncryptBean. publicEncrypt takes the RSA path instead.
 */
package com.talbera.basic.data.http.encrypt;

import com.talbera.basic.AppBuildConfig;
import com.talbera.basic.utils.PhoneMsgUtils;
import com.talbera.libutil.aesc.Base64;
import com.talbera.libutil.commonutil.Clog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class EncryptUtil {
    private static final String TAG = "EncryptUtil";

    /**
     * Base64 text of an X.509-encoded RSA public key, decoded once by the constructor.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCbHF73B6NPGm5lwS4hVGg+W8VOezCt+Af4Cvx7UZjXakyk7U6QgPABK4JNnlRTV0wgySMM5zv9H9qXL6ltbqskKeZdDXhWaqu9oytBCaBg4nEA5O/y44qnm+NI+Tu35ulGDzSfQxP2js9LV3bcqjv/hP0S9aj2jBKINUKE2swiGQIDAQAB";

    /**
     * Volatile so the double-checked locking in instance() never hands out a partly built object.
     */
    private static volatile EncryptUtil sInstance;

    private PublicKey publicKey;

    private EncryptUtil() {
        try {
            byte[] publicKey = Base64.decodeBase64(PUBLIC_KEY);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey rsaPublicKey = factory
                    .generatePublic(new X509EncodedKeySpec(publicKey));
            this.publicKey = rsaPublicKey;
            Clog.d("login", "EncryptUtil publicKey:" + rsaPublicKey);
        } catch (Exception e) {
            // A key that fails to parse aborts construction, so instance() throws and stores
            // nothing, and the next call tries again.
            throw new RuntimeException(e);
        }

    }

    public static EncryptUtil instance() {
        if (sInstance == null) {
            synchronized (EncryptUtil.class) {
                if (sInstance == null) {
                    sInstance = new EncryptUtil();
                }
            }
        }
        return sInstance;
    }

    /**
     * The signature is the 16-character salted hash of requestParams, or an empty string if
     * hashing failed. The other three headers come from build constants and the device timezone.
     * Each call builds a new map.
     */
    public EncryptBean encrypt(String requestParams) throws Exception {
        Clog.d(TAG, "requestParams:" + requestParams);
        String encryptData = HttpAesUtils.encrypt(requestParams);
        Clog.d(TAG, "encryptData:" + encryptData);
        //创建一个map
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("x-signature", encryptData);
        headerMap.put("tenant-id", AppBuildConfig.TENANT_ID);
        headerMap.put("client-brand-id", AppBuildConfig.BRAND_ID);
        headerMap.put("timezone", PhoneMsgUtils.INSTANCE.getTimeZone());
        EncryptBean encryptBean = new EncryptBean();
        encryptBean.setHeaderMap(headerMap);
        return encryptBean;
    }

    /**
     * Returns Base64 RSA ciphertext, or an empty string if encryption fails, for example when data
     * is longer than one RSA block can carry.
     */
    public String publicEncrypt(String data) {
        return HttpAesUtils.encrypt(data, this.publicKey);
    }

    /**
     * Applies the same salted hash as the x-signature header to a token.
     */
    public String webEncrypt(String token) {
        return HttpAesUtils.encrypt(token);
    }

}
