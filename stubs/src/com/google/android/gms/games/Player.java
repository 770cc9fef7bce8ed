// Stand-in for the Play Games signed-in player: its id and display name.
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
