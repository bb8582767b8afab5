/*
 * Plain holder with public fields for one configured item; nothing here checks their values.
 */
package com.aldelia.plugin;

/** One item of the engine's item list: its name there, the store's product id, consumable (0) or not (1). */
public class IapItem {
    public String name;
    public String productId;
    public int type;
}
