// Stand-in for Google Analytics' hit builders: an event is a map of its fields; each built event is
// recorded in events.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {
    public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        /**
         * Keys are plain field names here, not the SDK's hit parameter keys.
         */
        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder addProduct(Product product) {
            fields.put("product", product.toString());
            return this;
        }

        public EventBuilder setProductAction(ProductAction action) {
            fields.put("productAction", action.toString());
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> event = new LinkedHashMap<>(fields);
            // The SDK's build only returns the map; this list exists only in this stub.
            events.add(event);
            return event;
        }
    }
}
