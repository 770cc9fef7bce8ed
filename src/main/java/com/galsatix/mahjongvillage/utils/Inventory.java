package com.galsatix.mahjongvillage.utils;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details found by an inventory query, by product id.
 */
public class Inventory {
    /**
     * A LinkedHashMap keeps purchases in the order they were added. A second purchase with the
     * same first product id replaces the earlier one.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();
    private final Map<String, ProductDetails> mDetailsMap = new HashMap<>();

    /**
     * A purchase of one of BillingHelper.SKU_SUBS is a subscription, any other an in-app product.
     */
    public static String getPurchaseTypeProduct(Purchase purchase) {
        // Only the first product id of a purchase decides its type. It is also the key the
        // purchase is stored under.
        return Arrays.asList(BillingHelper.SKU_SUBS).contains(purchase.getProducts().get(0))
                ? ProductType.SUBS : ProductType.INAPP;
    }

    public void addPurchaseProduct(Purchase purchase) {
        mPurchaseMap.put(purchase.getProducts().get(0), purchase);
    }

    public void addProductDetails(ProductDetails details) {
        mDetailsMap.put(details.getProductId(), details);
    }

    public ProductDetails getProductDetails(String productId) {
        return mDetailsMap.get(productId);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers can change the list without touching the inventory.
        return new ArrayList<>(mPurchaseMap.values());
    }

    /**
     * The product ids of the owned purchases of the given type.
     */
    public List<String> getAllOwnedProducts(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase purchase : mPurchaseMap.values()) {
            if (getPurchaseTypeProduct(purchase).equals(itemType)) {
                result.add(purchase.getProducts().get(0));
            }
        }
        return result;
    }
}
