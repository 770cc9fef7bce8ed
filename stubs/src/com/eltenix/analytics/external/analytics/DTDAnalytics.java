// Stand-in for the analytics SDK's entry point: records each event it is given in calls.
package com.eltenix.analytics.external.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DTDAnalytics {
    public static final DTDAnalytics INSTANCE = new DTDAnalytics();

    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public void adImpression(String network, double revenue, String placement, String unit) {
        calls.add("adImpression(" + network + "," + revenue + "," + placement + "," + unit + ")");
    }

    public void realCurrencyPayment(String orderId, double price, String productId, String currencyCode) {
        calls.add("realCurrencyPayment(" + orderId + "," + price + "," + productId + "," + currencyCode + ")");
    }
}
