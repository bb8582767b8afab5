/*
 * Runs billing v3 for "inapp" items over the Play Store's service. startSetup binds the service
 * and sets mService, which every later call needs. Inventory queries and consumes run on a worker
 * thread and post their listener calls to the main thread through mMainHandler. A purchase passes
 * through an activity: launchPurchaseFlow opens the buy screen and stores the request code and
 * listener, and handleActivityResult, called from the host's onActivityResult, finishes it.
 * Purchase signatures are checked against the key given to the constructor, unless user-side
 * verification is on.
 */
package com.aldelia.plugin.util.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * In-app billing over Google Play's billing service, API 3, items of type "inapp": setup, inventory
 * query, buy flow, consume. One asynchronous operation at a time; a second one throws
 * IllegalStateException until flagEndAsync.
 */
public class IabHelper {
    /**
     * Response codes from the billing service; isSuccess treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are all below 0, apart from the service's codes, so IabResult carries
     * both kinds in one int.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed to every service call, and checked once in setup through isBillingSupported.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so the helper keeps no reference to the context it was built with;
     * it is used for binding and for the package name in every call.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Worker threads deliver their results through this handler, so the listeners always run on
     * the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every service call assumes this is set, so the methods below are only for use after
     * startSetup has reported success.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set to true only after isBillingSupported answers OK.
     */
    private boolean mSetupDone = false;
    private boolean mDebugLog = false;
    private boolean mUserSideVerification = false;
    /**
     * volatile because worker threads clear it through flagEndAsync while the main thread reads it
     * in flagStartAsync.
     */
    private volatile boolean mAsyncInProgress = false;
    /**
     * Used only in the message of the exception for a second operation.
     */
    private String mAsyncOperation = "";

    /**
     * Set by launchPurchaseFlow; before any purchase it is 0, so a result with request code 0
     * counts as the buy flow's.
     */
    private int mRequestCode;
    /**
     * Cleared when a matching result is taken, so one buy answer reaches the listener at most
     * once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is only decoded when a signature is checked, so a malformed key shows up later as
     * failed verifications, not here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** With it on, purchases are taken without checking their signature: the caller checks them. */
    public void enableUserSideVerification(boolean enable) {
        mUserSideVerification = enable;
    }

    public boolean isUserSideVerificationEnabled() {
        return mUserSideVerification;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** Binds the billing service and asks it for API 3 with "inapp" items; the listener hears how that went. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface gives null for a null binder, which is reported as billing being
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Only this path sets the flag; every failure path leaves it false.
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is dropped: mSetupDone stays true.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store's billing service.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Queries the owned items and the details of them and of moreSkus off the main thread; the answer comes on it. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Throws on the caller's thread, before any thread starts, when another operation is still
        // marked as running.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = new Inventory();
                try {
                    // Keeps insertion order and drops duplicates. For example, owned coins_100
                    // with moreSkus [coins_100, remove_ads] queries details for [coins_100,
                    // remove_ads], each once.
                    Set<String> skus = new LinkedHashSet<String>();
                    for (Purchase purchase : getAllPurchases()) {
                        inventory.addPurchase(purchase);
                        skus.add(purchase.getSku());
                    }
                    if (querySkuDetails) {
                        if (moreSkus != null) {
                            skus.addAll(moreSkus);
                        }
                        querySkuDetails(inventory, skus);
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e.getMessage());
                    inventory = null;
                }
                // The flag is cleared before posting, so the listener can start the next operation
                // from its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private void querySkuDetails(Inventory inventory, Set<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        checkResponse(details, "querying sku details");
        // Each JSON string becomes one SkuDetails; a JSONException propagates to
        // queryInventoryAsync's catch.
        for (String json : details.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /** The purchases owned now, page by page; those whose signature fails are left out. */
    public List<Purchase> getAllPurchases() throws RemoteException, JSONException {
        List<Purchase> purchases = new ArrayList<Purchase>();
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            checkResponse(owned, "querying owned items");
            ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            // data and signatures are parallel lists: index i of one belongs to index i of the
            // other.
            for (int i = 0; i < data.size(); i++) {
                if (isSignatureAccepted(data.get(i), signatures.get(i))) {
                    purchases.add(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed; not adding item.");
                }
            }
            continueToken = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return purchases;
    }

    private static void checkResponse(Bundle bundle, String what) {
        // A bundle without RESPONSE_CODE reads as 0 and passes as OK.
        int response = bundle.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IllegalStateException("error " + what + ", response " + response);
        }
    }

    /** Opens the store's buy screen for sku; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt(IInAppBillingService.RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
            // Stored before the screen starts, because the result is matched against them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The answer comes back to act's onActivityResult with this requestCode, which the
            // host must forward to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /** Takes the buy screen's answer; false when requestCode is not the buy flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different code returns false, so AldeLia can offer the result to other listeners; the
        // flag stays set.
        if (requestCode != mRequestCode) {
            return false;
        }
        // The flag is cleared even when no listener is waiting.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) {
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK.
        int responseCode = data.getIntExtra(IInAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
        // RESULT_OK with response 0 goes on to parse and verify. RESULT_OK with any other response
        // reports that response; for example, response 7 gives IabResult(7), a failure.
        // RESULT_CANCELED gives IABHELPER_USER_CANCELLED, and any other resultCode gives
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // When verification fails, the listener still receives the parsed purchase, together
            // with IABHELPER_VERIFICATION_FAILED.
            if (!isSignatureAccepted(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes purchase off the main thread, so that it can be bought again; the answer comes on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    logDebug("Consuming sku: " + purchase.getSku());
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                // As in queryInventoryAsync, the flag is cleared before the listener runs, so the
                // listener can start another operation.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Check and set are separate steps; a second caller gets an exception naming both the new
     * operation and the running one.
     */
    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Clears the flag whatever is running. Because launchPurchaseFlow leaves it set until a
     * matching result arrives, this is the way to clear it otherwise.
     */
    public void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /** The store signs the purchase JSON with SHA1withRSA; the key is the app's base64 X.509 public key. */
    private boolean isSignatureAccepted(String signedData, String signature) {
        if (mUserSideVerification) {
            return true;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Nothing is logged unless enableDebugLogging(true) was called.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
