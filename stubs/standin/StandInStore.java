/*
 * Stand-in for the Google Play store's billing service, for tests and the example: a catalogue
 * that the host fills, the purchases owned, and its own RSA key pair, with which it signs what it
 * sells (the host hands getPublicKey() to the plug-in). A buy is answered unpaid (cancelled)
 * unless a test's own call to setPaid(true) says paid.
 */
package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
    /** The buy screen's action; its extras name the sku and the developer payload. */
    public static final String ACTION_BUY = "standin.BUY";
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    /** sku to its purchase: JSON, signature and token; a consumed purchase leaves. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean paid;
    private int orders;

    public StandInStore(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** The base64 X.509 public key that checks this store's signatures. */
    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void addProduct(String sku, String title, String description, long priceMicros, String currencyCode)
            throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode)
                .put("price", String.format("%s %.2f", currencyCode, priceMicros / 1000000.0)).toString());
    }

    /** Whether the buy screen pays; only a test's own call sets it. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at API 3 or later is supported, whereas Google Play also answers OK for
        // "subs" where subscriptions are available.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        if (!catalogue.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        Intent buyScreen = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(OK);
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, buyScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /** What the buy screen started from getBuyIntent's intent answers: cancelled, or once paid a signed purchase. */
    public Instrumentation.ActivityResult answer(Intent buyScreen) throws GeneralSecurityException, JSONException {
        Intent data = new Intent();
        if (!paid) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra(RESPONSE_CODE, USER_CANCELED));
        }
        orders++;
        String sku = buyScreen.getStringExtra("sku");
        String token = "token-" + orders;
        String json = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        String signature = sign(json);
        owned.put(sku, new String[] {json, signature, token});
        data.putExtra(RESPONSE_CODE, OK).putExtra(INAPP_PURCHASE_DATA, json).putExtra(INAPP_DATA_SIGNATURE, signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<>(owned.keySet()));
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[2].equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private String sign(String json) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }
}
