/*
 * Operations that every purchase plug-in offers the engine; all are void, and outcomes come back
 * through IAPWrapper.
 */
package com.aldelia.plugin;

import java.util.Map;

/** What the engine asks of an in-app-purchase plug-in. */
public interface InterfaceIAP {
    String getVersion();

    void initIAP(Map<String, String> cpInfo, String productList);

    void purchase(String pid, int type);

    void requestProducts();

    void restorePurchase();
}
