// Stand-in for the Facebook SDK's Graph request error: its message.
package com.facebook;

public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + message;
    }
}
