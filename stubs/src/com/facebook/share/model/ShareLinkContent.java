// Stand-in for the Facebook SDK's link share content and its builder.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    public Uri contentUrl;
    public String quote;

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            content.quote = quote;
            return this;
        }

        /**
         * Unlike the SDK, every call returns one shared instance.
         */
        public ShareLinkContent build() {
            return content;
        }
    }
}
