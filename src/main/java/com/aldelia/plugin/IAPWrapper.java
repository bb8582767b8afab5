/*
 * Turns the plug-in's outcomes into calls on one static listener, each tagged with its kind;
 * boolean outcomes become 0 for success and 1 for failure.
 */
package com.aldelia.plugin;

/** Hands every result of the plug-in to the engine, through the one listener that the host sets. */
public class IAPWrapper {
    /** kind: "init", "request", "pay" or "restore"; code: the result code (for init and restore, 0 when it went well). */
    public interface ResultListener {
        void onResult(String kind, int code, String... info);
    }

    /**
     * There is only one listener: a later setResultListener replaces the earlier one, and a result
     * that arrives before any is set throws NullPointerException.
     */
    private static ResultListener sListener;

    public static void setResultListener(ResultListener listener) {
        sListener = listener;
    }

    public static void onInitialized(boolean bOk) {
        sListener.onResult("init", bOk ? 0 : 1);
    }

    public static void onRequestResult(InterfaceIAP adapter, int ret, String msg, String data) {
        sListener.onResult("request", ret, msg, data);
    }

    /** info: a message, or the sku and purchase JSON, with the signature and order id when there are. */
    public static void onPayResult(InterfaceIAP adapter, int ret, String... info) {
        // info is passed on as the listener's own array, not wrapped in a second one.
        sListener.onResult("pay", ret, info);
    }

    public static void onRestoreComplete(boolean bRet, String msg) {
        sListener.onResult("restore", bRet ? 0 : 1, msg);
    }
}
