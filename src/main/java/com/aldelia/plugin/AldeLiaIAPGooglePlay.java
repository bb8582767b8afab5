/*
 * Connects the plugin's IAP interface to Google Play in-app billing through IabHelper. initIAP
 * parses the item table and product list, then on the main thread initWithKey builds the helper
 * and starts setup. A successful setup sets mInit and at once queries the inventory, whose
 * listener stores mInventory and reports product JSON. purchase records the pending item in
 * mCurrItem and mCurrItemType and launches the flow; the purchase listener either reports success
 * directly or routes consumables through consumeProductIf and the consume listener. Every outcome
 * reaches IAPWrapper through the static mAdapter, and each purchase outcome resets the
 * pending-item fields.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldelia.plugin.util.iap.IabHelper;
import com.aldelia.plugin.util.iap.IabResult;
import com.aldelia.plugin.util.iap.Inventory;
import com.aldelia.plugin.util.iap.Purchase;
import com.aldelia.plugin.util.iap.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initWithKey registers this class with AldeLia as a listener so activity results reach mHelper;
 * onDestroy removes it again.
 */
public class AldeLiaIAPGooglePlay implements InterfaceIAP, PluginListener {
	/**
	 * Only when true does initWithKey turn on the helper's debug logging.
	 */
	static boolean bDebug = false;

	/**
	 * Key under which initIAP looks up the public key string in cpInfo.
	 */
	static final String GOOGLE_APP_KEY = "key";

	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Item kinds: the purchase listener reports NON_CONSUMABLE purchases at once, while CONSUMABLE
     * ones go through consumption first.
     */
    private static final int CONSUMABLE     = 0;
    private static final int NON_CONSUMABLE = 1;

    /**
     * Response code checked in the purchase listener; for a CONSUMABLE item it leads to consuming
     * the owned purchase instead of reporting an error.
     */
    private static final int IAP_ALREADY_OWNED = 7;

    /**
     * Set only when helper setup succeeds; purchase, requestProducts and restorePurchase refuse to
     * run until it is true.
     */
    private boolean mInit = false;
    /**
     * Only decides which log line initStore writes.
     */
    private boolean mInitStoreOnce = false;

    /**
     * When false, consumeProductIf consumes only on a forced call, so automatic consumption after
     * a purchase is skipped.
     */
    private boolean mAutoConsume = true;

    /**
     * Pending purchase, set by purchase and reset to empty and CONSUMABLE by every onPurchase
     * result method.
     */
    private String  mCurrItem = "";
    private int     mCurrItemType = CONSUMABLE;
	// The helper object
    IabHelper mHelper;
    /**
     * Last inventory from a successful query; consumeProduct, consumePurchase, the already-owned
     * path and notifyPurchaseNeedsVerification read from it, so they depend on a completed
     * requestProducts.
     */
    private Inventory  mInventory;

    /**
     * Comma-separated SKU list from initIAP; requestProducts splits it, so "a,b" queries a and b.
     */
    private String _productList;

    /**
     * Item table from initIAP keyed by product id; the already-owned path looks it up by the
     * pending id.
     */
    private Map<String, IapItem> mItems = new HashMap<String, IapItem>();
    private static final String ERR_INIT = "Google Play IAB hasn't been initilized.";
    private static final String ERR_NETWORK = "Network Unreachable";

	/**
	 * Latest constructed instance; the static result helpers pass it to IAPWrapper.
	 */
	static InterfaceIAP mAdapter;

	Context mContext = null;
    public final static String TAG = "IAP";

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Turns each SKU's details plus any owned purchase into JSON and reports the array with
        // code 0; a failed query is only logged and nothing reaches IAPWrapper.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AldeliaLog.d(TAG, "Query inventory finished." );

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null){
				return;
			}

            // Is it a failure?
            if (result.isFailure()) {
                AldeliaLog.e(TAG, "Failed to query inventory: " + result );
                return;
            }
            AldeliaLog.d(TAG, "Query inventory was successful." );

            List<SkuDetails> listSkus = inventory.getSkuList();
    		JSONArray array = new JSONArray();
    		
    		for( SkuDetails p : listSkus) {
    			JSONObject j = productToJson(p, inventory.getPurchase(p.getSku()));
    			array.put(j);
    		}
    		
    		AldeLiaIAPGooglePlay.onRequestResult(0, "Product request successful." , array.toString());
            
            // Stored only on success and after reporting, so a failed query keeps the previous
            // inventory.
            mInventory = inventory;
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                    // An already-owned item typed CONSUMABLE is consumed from the stored
                    // inventory, and the consume listener then reports the result; other types
                    // fall through to the error path.
                    if (result.getResponse() == IAP_ALREADY_OWNED) {
                        IapItem item = mItems.get(mCurrItem);
                        if (item.type == CONSUMABLE) {
                            Purchase _purchaseInfo = mInventory.getPurchase(item.productId);
                            consumeProductIf(_purchaseInfo, mConsumeFinishedListener,false);
                            return;
                        }
                    }
                    
                    AldeliaLog.e(TAG, "Error purchasing: " + result );
                    // user cancellation (1) and helper-side cancellation (-1005) are reported as cancel
                    if (1 == result.getResponse() || IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()) {
                    	onPurchaseCancel(result.getMessage());
                    } else {
                    	onPurchaseFail(result.getMessage());
                    }
                    return;
            }
            
            AldeliaLog.d(TAG, "Success!" );

            // Non-consumables are reported directly; consumables are reported by
            // mConsumeFinishedListener, and only when auto-consume is on, since this call is not
            // forced.
            if (mCurrItemType == NON_CONSUMABLE) {
            	onPurchaseSuccess(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getOrderId());
            } else {
            	consumeProductIf(purchase, mConsumeFinishedListener,false);
            }
            
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports success with the purchase's data, or with a fixed test SKU when no purchase is
        // passed; a failed consume is reported with code 1.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            AldeliaLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                    AldeliaLog.d(TAG, "Consumption successful. Provisioning." );
                    if (purchase != null) {
                    	onPurchaseSuccess(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getOrderId());
                    }
                    else {
                    	onPurchaseSuccess("android.test", "");
                    }
            }
            else {
                    AldeliaLog.e(TAG, "Error while consuming: " + result );
                    onPurchaseFail(result.getMessage());
            }
            setWaitScreen(false);
            AldeliaLog.d(TAG, "End consumption flow." );
        }
    };

	/**
	 * Each construction replaces the static mAdapter, so results are reported for the newest
	 * instance.
	 */
	public AldeLiaIAPGooglePlay(Context context) {
		mContext = context;
		mAdapter = this;
	}

	private Context getContext() {
		return mContext;
	}

	private Activity getActivity() {
		// The context must be an Activity, since launchPurchaseFlow is given this value.
		return (Activity)mContext;
	}
	
	/**
	 * Returns true only when an active network exists and reports itself available; any exception
	 * while checking leaves false.
	 */
	private boolean networkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
        	AldeliaLog.e(TAG, "Fail to check network status", e);
        }
        AldeliaLog.d(TAG, "NetWork reachable : " + bRet);
        return bRet;
    }
    
    /**
     * These static wrappers forward to IAPWrapper with mAdapter and then log the outcome.
     */
    private static void onPayResult(final int ret, final String msg) {
    	IAPWrapper.onPayResult(mAdapter, ret, msg);
        AldeliaLog.d(TAG, "GooglePlay result : " + ret + " msg : " + msg);
    }

    private static void onPayResult(final int ret, final String pid, final String info, final String signature, final String orderId) {
    	IAPWrapper.onPayResult(mAdapter, ret, pid, info, signature, orderId);
        AldeliaLog.d(TAG, "GooglePlay result : " + ret + " msg : " + pid);
    }
    
    private static void onRequestResult(final int ret, final String msg, final String data) {
    	IAPWrapper.onRequestResult(mAdapter, ret, msg, data);
        AldeliaLog.d(TAG, "GooglePlay Request result : " + ret + " msg : " + msg + " data :" + data);
    }
    
    /**
     * Receipt fields are added only when user-side verification is on and a purchase exists; a
     * JSONException stops adding fields and returns what was already set.
     */
    private JSONObject productToJson(SkuDetails p, Purchase purchase){
    	JSONObject json = new JSONObject();
    	try{
    		json.put("id", p.getSku());
    		json.put("title", p.getTitle());
    		json.put("desc", p.getDescription());
    		json.put("price", p.getPrice());
    		json.put("currencyCode", p.getPriceCurrencyCode());
    		json.put("priceValue", p.getPriceAmount());
    		
    		if(mHelper.isUserSideVerificationEnabled() && purchase != null) {
    			json.put("orderId", purchase.getOrderId());
				// The receipt is nested as a parsed object rather than a string.
				json.put("receipt", new JSONObject(purchase.getOriginalJson()));
				json.put("cipheredReceiptInfo", purchase.getSignature());
			}
			
    	} catch(JSONException e){
    		e.printStackTrace();
    	}
    	return json;
    }

    // Reads the developer payload; every purchase is accepted.
    boolean verifyDeveloperPayload(Purchase p) {
        @SuppressWarnings("unused")
		String payload = p.getDeveloperPayload();
        return true;
    }
    
    /**
     * Forced consume: runs even when auto-consume is off.
     */
    public void consumeProduct(String sku) {
    	Purchase purchase = mInventory.getPurchase(sku);
    	consumeProductIf(purchase, mConsumeFinishedListener,true);
    }

	/**
	 * Finds the purchase by order id and consumes it only when auto-consume is on.
	 */
	protected void consumePurchase(String orderId) {
		Purchase purchaseInfo = mInventory.getPurchaseByOrderId(orderId);
		consumeProductIf(purchaseInfo, mConsumeFinishedListener,false);
	}
	
	/**
	 * Gate for all consumption: a null purchase or helper is only logged, so no result reaches
	 * IAPWrapper.
	 */
	private void consumeProductIf(Purchase purchase, IabHelper.OnConsumeFinishedListener listener, boolean force) {
		if(purchase == null) {
			AldeliaLog.e(TAG, "consumeProduct purchase info is null");
			return;
		}
		
		if(mHelper == null) {
			AldeliaLog.e(TAG, "consumeProduct iap helper is null");
			return;
		}
		
		if(force || this.isAutoConsume()) {
			mHelper.consumeAsync(purchase, listener);
		}
		
	}
	
	/**
	 * Runs on the main thread; calls made before initWithKey has created the helper are only
	 * logged.
	 */
	void enableUserSideVerification(final boolean enable){
		AldeLia.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(mHelper != null) {
					mHelper.enableUserSideVerification(enable);
				} else {
					AldeliaLog.e(TAG, "enableUserSideVerification w/o helper object.");
				}
			}
		});
	}
	
	/**
	 * Returns null when the helper is absent or its call throws any Exception or Error.
	 */
	public List<Purchase> getPurchases() {
		List<Purchase> list = null;
		try{
			if(mHelper != null) {
				list = mHelper.getAllPurchases();
			}
		} catch (Exception e){
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		} 
		return list;
	}
	
	/********************
	 * interface impl
	 ********************/

	@Override
	public String getVersion() {
		return "1.2.0";
	}

	public void initArchievement(String gameKey) {
		AldeliaLog.i(TAG, "init Google archievement");
	}

	@Override
	public void initIAP(Map<String, String> cpInfo, String productList) {
		AldeliaLog.i(TAG, "init Google IAP ");
		
		if (cpInfo == null) {
			AldeliaLog.e(TAG, "Google IAP with null config info.");
			return;
		}
		
		_productList = productList;
		try {
			JSONObject items = new JSONObject(cpInfo.get("items"));
			int len = items.names().length();
			for(int i = 0; i < len; i++) {
				IapItem item = new IapItem();
				item.name = items.names().getString(i);
				JSONObject data = items.getJSONObject(item.name);
				item.productId     = data.getString("id");
				if(data.has("type")){
					if(data.getString("type").startsWith("non")){
						item.type = NON_CONSUMABLE;
					}
					else {
						item.type = CONSUMABLE;
					}
				}
				else{
					item.type = CONSUMABLE;
				}
				// Keyed by product id, so two names sharing an id keep the later entry.
				mItems.put(item.productId, item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			final String appKey = cpInfo.get(GOOGLE_APP_KEY);
			AldeLia.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					initWithKey(appKey);
				}
			});
		} catch (Exception e) {
			AldeliaLog.e(TAG, "Invalid Google IAB Key", e);
			return;
		}
	}

	void onInitialized(boolean bOk) {
		IAPWrapper.onInitialized(bOk);
	}
	
	public void initLeaderboard(String gameKey) {
		AldeliaLog.i(TAG, "init Google leaderboard");
	}
	
    public void initStore(String storeKey) {
        if (!mInitStoreOnce) {
            mInitStoreOnce = true;
            AldeliaLog.i(TAG, "init Google store");
        }else{
            AldeliaLog.i(TAG, "init Google store again, skip");
        }
    }
    
    /**
     * Each call replaces any earlier helper. Setup is asynchronous: on success mInit is set,
     * onInitialized(true) fires and the product query starts; a failed result or a thrown
     * exception reports onInitialized(false).
     */
    public void initWithKey(String base64EncodedPublicKey) {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(getContext(), base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        if (bDebug)
            mHelper.enableDebugLogging(bDebug);

        // Registering here lets onActivityResult forward billing results to the helper.
        AldeLia.addListener(this);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        AldeliaLog.d(TAG, "Starting setup.");
        try{
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					AldeliaLog.d(TAG, "Setup finished.");
					
					if (!result.isSuccess()) {
						AldeliaLog.d(TAG, "Problem setting up in-app billing: " + result);
						onInitialized(false);
						return;
					}
					mInit = true;
					
					AldeliaLog.d(TAG, "Setup successful. Querying inventory.");
					onInitialized(true);
					AldeLiaIAPGooglePlay.this.requestProducts();
				}
			});
        }
        catch (Exception e) {
        	mInit = false;
        	AldeliaLog.e(TAG, "initWithKey fail, maybe google play service not installed!", e);
        	onInitialized(false);
        }
	}
	
	/**
	 * Result codes sent by these methods: 0 success, 5 needs verification, 1 fail, 2 cancel, 3
	 * restore, 4 timeout.
	 */
	void onPurchaseSuccess(String _sku, String info) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 0, _sku, info);
	}
	
	void onPurchaseSuccess(String _sku, String info, String signature, String orderId) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 0, _sku, info, signature, orderId);
	}
	
	void onPurchaseNeedsVerification(String info){
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
		IAPWrapper.onPayResult(mAdapter, 5, info);
	}
	
	void onPurchaseFail(String errorMsg) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 1, errorMsg);
	}
	
	void onPurchaseCancel(String errorMsg) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 2, errorMsg);
	}
	
	void onPurchaseRestore(String errorMsg) {
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 3, errorMsg);
	}
	
	void onRestoreComplete(boolean bRet, String msg) {
		IAPWrapper.onRestoreComplete(bRet, msg);
	}
	
	void onPurchaseTimeout(String msg){
		mCurrItem = "";
		mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 4, msg);
	}
	
	void setWaitScreen(boolean set) {
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

    @Override
    public void onDestroy() {
        AldeLia.removeListener(this);
    }
    
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		AldeliaLog.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", data)");
		// Returns whether the helper handled the result; it relies on initWithKey having created
		// the helper.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void purchase(final String pid, int type) {
    	AldeliaLog.d(TAG, "payForProduct invoked "+pid +" and type: "+ type);
    	
    	if (false == mInit) {
            onPayResult(1, ERR_INIT);
            return;
    	}
        if (!networkReachable()) {
            onPayResult(1, ERR_NETWORK);
            return;
        }
        mCurrItem = pid;
        mCurrItemType = type;
		AldeLia.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					mHelper.launchPurchaseFlow(getActivity(), pid, RC_REQUEST,
							mPurchaseFinishedListener);
				} catch (IllegalStateException e) {
					AldeliaLog.e(TAG, "Purchase flow state exception. Please retry in a few seconds.");
					mHelper.flagEndAsync();
					return;
				}
			}
		});
	}

	@Override
	public void requestProducts() {
        AldeliaLog.d(TAG, "Requesting Products: '"+ _productList+"'");
        if (false == mInit) {
            onRequestResult(1, ERR_INIT, "");
            return;
        }
        if (!networkReachable()) {
            onRequestResult(1, ERR_NETWORK, "");
            return;
        }

        // Built from _productList at call time, before the query is posted to the main thread.
        final List additionalSkuList = Arrays.asList(_productList.split(","));

        AldeLia.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					// The true flag asks the helper to load SKU details for the listed ids, which
					// the inventory listener reads through getSkuList.
					mHelper.queryInventoryAsync( true, additionalSkuList, mGotInventoryListener );
				} catch (IllegalStateException e) {
					AldeliaLog.e(TAG, "Query inventory state exception. Please retry in a few seconds.");
					mHelper.flagEndAsync();
					return;
				}
			}
		});
	}

	@Override
    public void restorePurchase() {
        if (false == mInit) {
		    onRestoreComplete(false, ERR_INIT);
            return;
	   	}
        
        if (false == mHelper.isSetupDone()) {
		    onRestoreComplete(false, ERR_INIT);
            return;
	   	}
		
        if (!networkReachable()) {
		    onRestoreComplete(false, ERR_NETWORK);
            return;
        }
		
		List<Purchase> list = getPurchases();
		if (list != null) {
			for (Purchase purchase : list) {
				onPayResult(3, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getOrderId());
			}
		}
		onRestoreComplete(true, "");
	}
	
	/**
	 * Reads this SKU's details from mInventory and reports the JSON with code 5.
	 */
	protected void notifyPurchaseNeedsVerification(Purchase purchase) {
		AldeliaLog.d(TAG, "Purchase Needs verification" );
		JSONObject obj = productToJson(mInventory.getSkuDetails(purchase.getSku()), purchase);
		onPurchaseNeedsVerification(obj.toString());
	}
	
	public boolean isAutoConsume() {
		return mAutoConsume;
	}

	public void setAutoConsume(boolean mAutoConsume) {
		this.mAutoConsume = mAutoConsume;
	}
}
