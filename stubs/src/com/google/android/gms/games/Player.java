// Stand-in for the Play Games signed-in player: its id, display name and picture URL.
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();

    String getHiResImageUrl();
}
