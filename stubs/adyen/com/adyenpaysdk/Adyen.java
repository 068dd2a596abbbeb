// Stand-in for the Adyen pay SDK's Adyen (billing): client-side card encryption and the Luhn
// check. The public key is fetched from Adyen, here the stand-in server's Adyen part.
package adyen.com.adyenpaysdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import adyen.com.adyenpaysdk.exceptions.EncrypterException;
import adyen.com.adyenpaysdk.exceptions.NoPublicKeyExeption;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Adyen {

    public interface CompletionCallback {
        void onSuccess(String publicKey);

        void onError(String error);
    }

    private static final Adyen INSTANCE = new Adyen();

    private String mToken;
    private boolean mUseTestBackend;
    private PublicKey mPublicKey;

    public static Adyen getInstance() {
        return INSTANCE;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setUseTestBackend(boolean useTestBackend) {
        mUseTestBackend = useTestBackend;
    }

    /** Fetches the token's key from Adyen (host setting host.adyen) off the main thread; answers on the main thread with it as hex "exponent|modulus". */
    public void fetchPublicKey(CompletionCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(mToken)) {
            main.post(() -> callback.onError("No token set"));
            return;
        }
        String url = System.getProperty("host.adyen", mUseTestBackend ? "https://test.adyen.com" : "https://live.adyen.com") + "/hpp/cse/" + mToken + "/json.shtml";
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                String text = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("publicKey");
                String[] parts = text.split("\\|");
                mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(parts[1], 16), new BigInteger(parts[0], 16)));
                main.post(() -> callback.onSuccess(text));
            } catch (IOException | JSONException | GeneralSecurityException | RuntimeException e) {
                main.post(() -> callback.onError(e.toString()));
            }
        }).start();
    }

    /** Spaces are ignored; anything else but digits fails. */
    public boolean luhnCheck(String number) {
        String digits = number.replaceAll("\\s", "");
        if (!digits.matches("[0-9]+")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Used by CardPaymentData.serialize: a fresh AES key seals the text (AES/GCM) and the public
     * key seals the AES key (RSA). Returns base64(sealed key) "$" base64(iv + sealed text).
     */
    public String encrypt(String plain) throws EncrypterException, NoPublicKeyExeption {
        if (mPublicKey == null) {
            throw new NoPublicKeyExeption();
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey aesKey = generator.generateKey();
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
            byte[] sealed = aes.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] body = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, body, 0, iv.length);
            System.arraycopy(sealed, 0, body, iv.length, sealed.length);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, mPublicKey);
            return Base64.encodeToString(rsa.doFinal(aesKey.getEncoded()), Base64.NO_WRAP) + "$"
                    + Base64.encodeToString(body, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new EncrypterException(e);
        }
    }
}
