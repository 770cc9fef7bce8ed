// Stand-in for the Facebook SDK's game request content and its builder.
package com.facebook.share.model;

public class GameRequestContent {
    public enum Filters {
        APP_NON_USERS
    }

    public String message, title;
    public Filters filters;

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setFilters(Filters filters) {
            content.filters = filters;
            return this;
        }

        /**
         * Unlike the SDK, every call returns one shared instance.
         */
        public GameRequestContent build() {
            return content;
        }
    }
}
