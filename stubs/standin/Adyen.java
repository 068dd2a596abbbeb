// Part of the stand-in server (StandInServer), a billing stand-in for Adyen: the client-side
// encryption key the Adyen pay SDK fetches (/hpp/cse/<token>/json.shtml), the PAL API the app
// calls with an encrypted card (/pal/servlet/Payment/v18/authorise,
// /pal/servlet/Recurring/v18/listRecurringDetails) and the hosted payment page
// (/hpp/skipDetails.shtml), whose result link goes to the skin's result URL, the app's callback
// scheme (data.json "adyenResultUrl"). Everything is refused unless a test calls setPaid(true);
// a paid set-up fills the payment data its merchant reference names, as Adyen's notification to
// the backend would.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"unchecked", "rawtypes"})
final class Adyen {
    private final Dispatch dispatch;
    private final KeyPair key;
    private final Object resultUrl;
    /** The logo (a drawable of the app) of each iDEAL issuer, which a paid iDEAL set-up stores with the bank. */
    private final Map logos;
    /** The recurring details of each shopper reference. */
    private final Map<String, List<Map>> details = new HashMap<>();

    Adyen(Dispatch dispatch) {
        this.dispatch = dispatch;
        resultUrl = dispatch.data.get("adyenResultUrl");
        logos = (Map) dispatch.data.get("idealIssuerLogos");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    Object handle(String method, String path, Map params, Map<String, String> headers, String body) {
        if (path.matches("/hpp/cse/[^/]+/json.shtml")) {
            RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
            return Map.of("publicKey", publicKey.getPublicExponent().toString(16).toUpperCase(Locale.ROOT) + "|" + publicKey.getModulus().toString(16).toUpperCase(Locale.ROOT));
        } else if (path.equals("/hpp/skipDetails.shtml")) {
            params.putAll(StandInServer.query(body));
            return page(params);
        } else if (!method.equals("POST") || !headers.getOrDefault("authorization", "").startsWith("Basic ")) {
            throw new Dispatch.ApiError(401, "000", "HTTP Status Response - Unauthorized");
        } else if (path.equals("/pal/servlet/Recurring/v18/listRecurringDetails")) {
            return Map.of("details", details.getOrDefault(String.valueOf(params.get("shopperReference")), List.of()), "shopperReference", String.valueOf(params.get("shopperReference")));
        } else if (!path.equals("/pal/servlet/Payment/v18/authorise")) {
            throw new Dispatch.ApiError(404, "NOT_FOUND", "There is no method to handle " + method + " " + path);
        } else if (!dispatch.paid) {
            return Map.of("pspReference", dispatch.newId(), "resultCode", "Refused", "refusalReason", "Refused");
        }
        Map card = (Map) StandInServer.parse(decrypt(String.valueOf(((Map) params.get("additionalData")).get("card.encrypted.json")))), stored = new LinkedHashMap();
        String number = String.valueOf(card.get("number")).replaceAll("\\s", "");
        stored.put("card", Map.of("number", number.substring(number.length() - 4), "expiryMonth", String.valueOf(Integer.parseInt(String.valueOf(card.get("expiryMonth")))),
                "expiryYear", card.get("expiryYear"), "holderName", card.get("holderName")));
        stored.put("recurringDetailReference", dispatch.newId());
        stored.put("variant", number.startsWith("4") ? "visa" : number.matches("5[1-5].*") ? "mc" : number.matches("3[47].*") ? "amex" : "card");
        details.computeIfAbsent(String.valueOf(params.get("shopperReference")), k -> new ArrayList<>()).add(Map.of("RecurringDetail", stored));
        return Map.of("pspReference", dispatch.newId(), "resultCode", "Authorised");
    }

    /** The card as the pay SDK seals it: base64(RSA(AES key)) "$" base64(iv + AES/GCM(text)). */
    private String decrypt(String sealed) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(sealed.replaceAll("\\$.*", ""))), body = Base64.getDecoder().decode(sealed.replaceAll(".*\\$", ""));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, body, 0, 12));
            return new String(aes.doFinal(Arrays.copyOfRange(body, 12, body.length)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Dispatch.ApiError(422, "101", "Invalid card number");
        }
    }

    /** The payment page, here without a choice to make: it leads straight to the result link. */
    private String page(Map params) {
        boolean paid = dispatch.paid;
        Map data = dispatch.table("paymentData").get(String.valueOf(params.get("merchantReference")));
        if (paid && data != null) {
            Map content = new LinkedHashMap(Map.of("token", dispatch.newId()));
            content.put("ideal".equals(params.get("brandCode")) ? "bank" : "paypal", "ideal".equals(params.get("brandCode"))
                    ? Map.of("issuerId", String.valueOf(params.get("issuerId")), "ownerName", String.valueOf(params.get("shopperEmail")), "logo", String.valueOf(logos.get(params.get("issuerId")))) : Map.of("paypalEmail", String.valueOf(params.get("shopperEmail"))));
            data.putAll(Map.of("data", content, "status", "completed"));
        }
        String result = resultUrl + "?authResult=" + (paid ? "AUTHORISED" : "REFUSED") + "&merchantReference=" + params.get("merchantReference")
                + "&skinCode=" + params.get("skinCode") + "&pspReference=" + dispatch.newId();
        return "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0; url=" + result + "\"></head><body><a id=\"result\" href=\"" + result + "\">"
                + (paid ? "Authorised" : "Refused") + "</a></body></html>";
    }
}
