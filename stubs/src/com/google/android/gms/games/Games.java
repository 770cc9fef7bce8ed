// Stand-in for Play Games' entry point: the Games API for a GoogleApiClient, and Players, whose signed-in
// player is the one the start or a test signs in (no one unless signed in).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Object API = new Object();

    public static final class Players {
        public static volatile Player signedIn;

        /** Signs in a player with this id, name and picture URL. */
        public static void signIn(final String id, final String name, final String imageUrl) {
            signedIn = new Player() {
                public String getPlayerId() {
                    return id;
                }

                public String getDisplayName() {
                    return name;
                }

                public String getHiResImageUrl() {
                    return imageUrl;
                }
            };
        }

        /** The signed-in player of a connected client, else null. */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? signedIn : null;
        }
    }
}
