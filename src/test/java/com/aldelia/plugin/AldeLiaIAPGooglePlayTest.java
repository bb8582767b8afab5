/*
 * Robolectric tests that drive AldeLiaIAPGooglePlay as a game engine would, with Google Play's
 * billing service replaced by a StandInStore bound under the vending package. Every result the
 * plug-in reports through IAPWrapper's listener lands in results as one "kind code texts" row,
 * with the texts joined by "|". awaitResult waits for the first row of a kind and removes it, so
 * each test reads results in the order it needs. A test calls init first; purchases then go
 * through buy.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import example.Device;
import example.HostActivity;
import standin.StandInStore;

/** The plug-in as a game's engine drives it, over the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class AldeLiaIAPGooglePlayTest {
    private static final String COINS = "coins_100";
    private static final String NO_ADS = "remove_ads";
    private static final String ITEMS = "{\"coins\": {\"id\": \"coins_100\"}, \"noads\": {\"id\": \"remove_ads\", \"type\": \"non-consumable\"}}";

    /** What the engine heard: kind, code and texts, one row a result. */
    private final List<String> results = new ArrayList<>();
    private ActivityController<HostActivity> controller;
    private HostActivity host;
    private StandInStore store;
    private AldeLiaIAPGooglePlay iap;

    @Before
    public void startHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The dialog kit's "don't show again" flag: with a network up, the host's notice and dialog request nothing.
        app.getSharedPreferences("dialog_info", Context.MODE_PRIVATE).edit().putInt("show", 1).commit();
        store = new StandInStore(app);
        store.addProduct(COINS, "100 coins", "A bag of coins", 990000, "USD");
        store.addProduct(NO_ADS, "Remove ads", "No more ads", 2990000, "USD");
        // Binding to this component hands over the store's own binder, which Stub.asInterface
        // returns as the store itself.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
        // The listener is static, so each test replaces the previous test's listener, and rows go
        // into this instance's list.
        IAPWrapper.setResultListener((kind, code, info) -> results.add(kind + " " + code + " " + String.join("|", info)));
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
        // The plug-in is created only after the host activity is set up, and it is given that
        // activity.
        iap = new AldeLiaIAPGooglePlay(host);
    }

    @After
    public void destroyHost() {
        controller.destroy();
    }

    /** Starts the plug-in as the engine does. */
    private void initIAP(String key) {
        Map<String, String> cpInfo = new HashMap<>();
        cpInfo.put("key", key);
        cpInfo.put("items", ITEMS);
        // Products are passed as one comma-separated string, here "coins_100,remove_ads".
        iap.initIAP(cpInfo, COINS + "," + NO_ADS);
    }

    /** Starts the plug-in and gives the product request's result that follows. */
    private String init(String key) throws Exception {
        initIAP(key);
        return awaitResult("request");
    }

    /** Waits for the first result of that kind and takes it off the list. */
    private String awaitResult(String kind) throws Exception {
        // When waitFor gives false at its time limit, the failure message lists every row
        // received.
        assertTrue("no " + kind + " result in " + results, Device.waitFor(() -> results.stream().anyMatch(r -> r.startsWith(kind + " "))));
        String result = results.stream().filter(r -> r.startsWith(kind + " ")).findFirst().get();
        // List.remove drops the first equal row, which is the one just found, so a duplicate row
        // stays for a later call.
        results.remove(result);
        return result;
    }

    private String buy(String sku, int type) throws Exception {
        iap.purchase(sku, type);
        Device.answerBuyScreen(host, store);
        return awaitResult("pay");
    }

    /** The product with that id in a successful product request's result. */
    private static JSONObject product(String requestResult, String id) throws Exception {
        assertTrue(requestResult, requestResult.startsWith("request 0 Product request successful.|"));
        // In "request 0 Product request successful.|[...]", the substring starts at the "[" after
        // "|", leaving only the JSON array of products.
        JSONArray products = new JSONArray(requestResult.substring(requestResult.indexOf("|[") + 1));
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(id)) {
                return products.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + id + " in " + products);
    }

    private String requestProducts() throws Exception {
        iap.requestProducts();
        return awaitResult("request");
    }

    private List<String> owned() throws Exception {
        // This asks the store directly with API 3, type inapp and no continuation token, so it
        // lists the purchases the store still holds.
        return store.getPurchases(3, host.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void initListsTheStoresProducts() throws Exception {
        String request = init(store.getPublicKey());
        // The init row has empty texts, so it ends in the space after the code.
        assertEquals("init 0 ", awaitResult("init"));
        JSONObject coins = product(request, COINS);
        assertEquals("100 coins", coins.getString("title"));
        assertEquals("USD", coins.getString("currencyCode"));
        // The store's 990000 micros become a priceValue of 0.99.
        assertEquals(0.99, coins.getDouble("priceValue"), 1e-9);
        // A receipt appears only with user-side verification on, as the last test shows.
        assertFalse(coins.has("receipt"));
        assertEquals("Remove ads", product(request, NO_ADS).getString("title"));
    }

    @Test
    public void withNoStoreInitFails() throws Exception {
        // When binding fails, init reports code 1 and no product request follows; the final
        // waitFor runs to its limit and gives false.
        shadowOf(host.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        initIAP(store.getPublicKey());
        assertEquals("init 1 ", awaitResult("init"));
        assertFalse(Device.waitFor(() -> results.stream().anyMatch(r -> r.startsWith("request"))));
    }

    /** A product request, a purchase and a restore each fail with the plug-in's error text. */
    private void assertEveryCallFails(String error) throws Exception {
        iap.requestProducts();
        iap.purchase(COINS, 0);
        iap.restorePurchase();
        // The request error row ends in "|" because its texts are the error and an empty second
        // text.
        assertEquals("request 1 " + error + "|", awaitResult("request"));
        assertEquals("pay 1 " + error, awaitResult("pay"));
        assertEquals("restore 1 " + error, awaitResult("restore"));
    }

    @Test
    public void beforeSetupOrWithoutNetworkEveryCallFails() throws Exception {
        assertEveryCallFails("Google Play IAB hasn't been initilized.");
        init(store.getPublicKey());
        // Clearing the active network makes each call fail with "Network Unreachable" even after a
        // successful init.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEveryCallFails("Network Unreachable");
    }

    @Test
    public void anUnpaidPurchaseIsCancelled() throws Exception {
        init(store.getPublicKey());
        // setPaid was never called, so the store answers USER_CANCELED; the plug-in reports code
        // 2, and nothing is owned.
        assertEquals("pay 2 User canceled.", buy(COINS, 0));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void aPaidConsumableIsConsumedThenReported() throws Exception {
        init(store.getPublicKey());
        store.setPaid(true);
        // The row splits into kind, code and sku; the purchase JSON; a non-empty third text; and
        // the order id.
        String[] pay = buy(COINS, 0).split("\\|");
        assertEquals("pay 0 " + COINS, pay[0]);
        JSONObject purchase = new JSONObject(pay[1]);
        assertEquals(COINS, purchase.getString("productId"));
        assertEquals(purchase.getString("orderId"), pay[3]);
        assertFalse(pay[2].isEmpty());
        // The consumable was consumed before being reported, so the store no longer holds it.
        assertTrue(owned().isEmpty());
    }

    @Test
    public void aPaidNonConsumableIsReportedAndKept() throws Exception {
        init(store.getPublicKey());
        store.setPaid(true);
        assertTrue(buy(NO_ADS, 1).startsWith("pay 0 " + NO_ADS + "|{"));
        // The non-consumable stays owned after it is reported.
        assertEquals(List.of(NO_ADS), owned());
    }

    @Test
    public void aPurchaseWithABadSignatureFails() throws Exception {
        // The key comes from a different StandInStore with its own key pair, so the real store's
        // signatures fail to verify, and the error names the sku.
        init(new StandInStore(host).getPublicKey());
        store.setPaid(true);
        assertEquals("pay 1 Signature verification failed for sku " + NO_ADS, buy(NO_ADS, 1));
    }

    /** A paid consumable bought with auto-consume off, then the product list that finds it owned. */
    private void buyCoinsWithoutConsuming() throws Exception {
        init(store.getPublicKey());
        store.setPaid(true);
        iap.setAutoConsume(false);
        iap.purchase(COINS, 0);
        Device.answerBuyScreen(host, store);
        requestProducts();
    }

    @Test
    public void withoutAutoConsumeAPurchaseWaitsForConsumeProduct() throws Exception {
        buyCoinsWithoutConsuming();
        // While the purchase is unconsumed no pay row comes; consumeProduct then produces one and
        // empties the store.
        assertFalse(Device.waitFor(() -> results.stream().anyMatch(r -> r.startsWith("pay"))));
        assertEquals(List.of(COINS), owned());
        iap.consumeProduct(COINS);
        assertTrue(awaitResult("pay").startsWith("pay 0 " + COINS + "|{"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void anAlreadyOwnedConsumableIsConsumed() throws Exception {
        buyCoinsWithoutConsuming();
        iap.setAutoConsume(true);
        // COINS is still owned, so the store answers getBuyIntent with ITEM_ALREADY_OWNED; the
        // test expects a pay 0 row and the store emptied.
        iap.purchase(COINS, 0);
        assertTrue(awaitResult("pay").startsWith("pay 0 " + COINS + "|{"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void restoreReportsEachOwnedPurchaseThenCompletes() throws Exception {
        init(store.getPublicKey());
        store.setPaid(true);
        buy(NO_ADS, 1);
        iap.restorePurchase();
        // A restored purchase is reported with code 3 before the restore row with code 0.
        assertTrue(awaitResult("pay").startsWith("pay 3 " + NO_ADS + "|{"));
        assertEquals("restore 0 ", awaitResult("restore"));
    }

    @Test
    public void userSideVerificationPutsTheReceiptInTheProductList() throws Exception {
        // The wrong key is used here as well, but with user-side verification on the purchase
        // still succeeds, and the product list then carries the receipt JSON and
        // cipheredReceiptInfo.
        init(new StandInStore(host).getPublicKey());
        iap.enableUserSideVerification(true);
        store.setPaid(true);
        assertTrue(buy(NO_ADS, 1).startsWith("pay 0 " + NO_ADS + "|{"));
        JSONObject noAds = product(requestProducts(), NO_ADS);
        assertEquals(NO_ADS, noAds.getJSONObject("receipt").getString("productId"));
        assertEquals(noAds.getJSONObject("receipt").getString("orderId"), noAds.getString("orderId"));
        assertFalse(noAds.getString("cipheredReceiptInfo").isEmpty());
    }
}
