/*
 * Checks that a player signed in to Play Games logs into the tournament server under their Play
 * Games id. The activity sees the sign-in, and the account carries the Play Games name. After the
 * saved id is wiped and the connection dropped, the next login still finds the same account.
 */
package com.galsatix.tournaments_sfs;

import static com.galsatix.tournaments_sfs.MultiplayerHelperTest.last;
import static com.galsatix.tournaments_sfs.MultiplayerHelperTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsatix.mahjongvillage.MyActivity;
import com.google.android.gms.games.Games;

import org.cocos2dx.lib.ShadowMyActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sfs2x.client.InProcessZone;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesLoginTest {
    @After
    public void signOut() {
        Games.Players.signedIn = null;
    }

    @Test
    public void signedInPlayerLogsInWithItsPlayGamesId() throws Exception {
        ShadowMyActivity.calls.clear();
        InProcessZone.reset();
        // The sign-in happens before the activity is built, so the activity starts authenticated.
        Games.Players.signIn("p1", "Ann", null);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        settle(() -> { });
        assertTrue(activity.gamePlayIsAuthenticated);
        assertEquals("p1", activity.gamePlayPlayer.getPlayerId());

        MultiplayerHelper mp = activity.multiplayerHelper;
        settle(() -> {
            mp.initTournaments();
            mp.getUserJson(0);
        });
        String account = last("nativeUserJson");
        assertEquals("Ann", new JSONObject(account).getString("name"));
        // the same player with another device id (GooglePlay_p1) finds the same account
        activity.getSharedPreferences("sfs", 0).edit().clear().commit();
        // Dropping the connection makes the next getUserJson log in again, this time with no saved
        // id to use.
        settle(() -> MultiplayerHelper.tournamentZone.sfs.killConnection());
        settle(() -> mp.getUserJson(0));
        assertEquals(account, last("nativeUserJson"));
    }
}
