/*
 * Tests Tournament against WebApiServer. It covers registering the signed-in player, sending
 * scores (one of them while the server answers 500), reading the current and previous tournament
 * and the reward, and uploading and downloading the player's picture. It reuses startSignedIn,
 * await and Answers from ManyLeaderboardAdapterTest, so each listener callback is read in order
 * from one queue. A second test checks that a Tournament built with no player signed in still
 * answers its listener, with a failure.
 */
package com.galsatix.tournaments;

import static com.galsatix.ratings.ManyLeaderboardAdapterTest.await;
import static com.galsatix.ratings.ManyLeaderboardAdapterTest.startSignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsatix.mahjongvillage.MyActivity;
import com.galsatix.ratings.ManyLeaderboardAdapterTest.Answers;
import com.google.android.gms.games.Games;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import webapi.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class TournamentTest {
    private final Answers listener = new Answers();

    @After
    public void signOut() {
        Games.Players.signedIn = null;
    }

    @Test
    public void tournamentRegistersScoresAndRewardsThePlayer() throws Exception {
        MyActivity activity = startSignedIn();
        Tournament tournament = new Tournament(activity, activity.googleApiClient);
        // The test waits until the constructor's own gamer update has reached the server before
        // the test's calls begin.
        await(() -> WebApiServer.requests.contains("POST /tournaments/gamer/update/") ? true : null);
        tournament.update(listener);
        assertTrue(listener.next());
        tournament.updateScoreAsWinner(1100, listener);
        assertTrue(listener.next());
        WebApiServer.failWith = 500;                          // kept, and sent with the next score
        tournament.updateScoreAsWinner(1110, listener);
        assertFalse(listener.next());
        WebApiServer.failWith = 0;
        tournament.updateScoreAsLoser(1100, listener);
        assertTrue(listener.next());
        tournament.getTournament(listener);
        assertTrue(listener.next());
        // Worked count: the wins at 1100 and 1110 (the second one failed) and the loss at 1100
        // give win 2, loss 1 and score 1100. So the failed win was sent along with the loss.
        assertEquals("[{\"uuid\":\"p1\",\"score\":1100,\"win\":2,\"loss\":1,\"name\":\"Ann\",\"tournament_id\":1,"
                + "\"image\":\"\",\"place\":1}]", tournament.getCurrentTournamentJson());

        // no previous tournament yet, then the ended one and its reward
        tournament.getPreviousTournament(listener, 0);
        assertTrue(listener.next());
        assertNull(tournament.getPreviousTournamentJson());
        // After endTournament, the same request returns the ended tournament, which holds Ann's
        // score of 1100.
        WebApiServer.endTournament();
        tournament.getPreviousTournament(listener, 0);
        assertTrue(listener.next());
        assertEquals(1100, new JSONArray(tournament.getPreviousTournamentJson()).getJSONObject(0).getInt("score"));
        tournament.getReward(listener);
        assertTrue(listener.next());
        // The reward reports place 1 in tournament 1, the tournament that just ended.
        assertEquals(1, tournament.getRewardedPlace());
        assertEquals(1, tournament.getRewardedTournamentID());

        // the picture is uploaded (a failed upload is reported and made again), then anyone can download it
        WebApiServer.failWith = 500;
        tournament.downloadImage(listener::add);
        assertFalse(listener.next());
        WebApiServer.failWith = 0;
        tournament.downloadImage(listener::add);
        assertTrue(listener.next());
        // A separate downloader, given only the id "p1", shows that the uploaded picture can be
        // fetched without the Tournament.
        UserImageDownloader downloader = new UserImageDownloader();
        downloader.setContext(activity);
        downloader.setUserImageDownloadListener((ok, id) -> listener.add(ok && id.equals("p1")));
        downloader.execute("p1");
        assertTrue(listener.next());
        assertTrue(new File(activity.getFilesDir(), "userImage_p1.png").exists());

        // With the server answering 500, getTournament reports failure to the listener.
        WebApiServer.failWith = 500;
        tournament.getTournament(listener);
        assertFalse(listener.next());
    }

    @Test
    public void aTournamentMadeBeforeSignInAnswersItsRequests() throws Exception {
        WebApiServer.start();
        // No one is signed in and the server is not reset, so the update below finds no player and
        // the listener hears false.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        Tournament tournament = new Tournament(activity, activity.googleApiClient);
        tournament.update(listener);                          // no such player: 404
        assertFalse(listener.next());
    }
}
