// Stand-in for the analytics SDK's entry point: records what it is given.
package com.eltenix.analytics.external.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DTDAnalytics {
    public static final DTDAnalytics INSTANCE = new DTDAnalytics();

    public final List<String> payments = Collections.synchronizedList(new ArrayList<String>());

    public void realCurrencyPayment(String orderId, double price, String productId, String currencyCode) {
        payments.add(orderId + "," + price + "," + productId + "," + currencyCode);
    }
}
