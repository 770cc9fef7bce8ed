/*
 * Tests ManyLeaderboardAdapter against WebApiServer with a Play Games player signed in. It checks
 * score updates, the retry of failed sends, the user and leaderboard JSON, and the uploaded
 * picture. Answers queues each success or failure callback, and await reads that queue while
 * idling the main looper, because the web API answers on other threads. startSignedIn, await and
 * Answers are public and static so that TournamentTest reuses them. The @After hook clears the
 * signed-in player so that no test passes it on to the next.
 */
package com.galsatix.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsatix.mahjongvillage.MyActivity;
import com.galsatix.tournaments.TournamentListener;
import com.google.android.gms.games.Games;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import webapi.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class ManyLeaderboardAdapterTest {
    /** The answers of the web API's listeners, in order. */
    public static class Answers extends LinkedBlockingQueue<Boolean> implements LeaderBoardListener, TournamentListener {
        public void onSuccess() {
            add(true);
        }

        public void onFailure() {
            add(false);
        }

        /**
         * poll gives null while nothing has come, so await keeps idling the looper until an answer
         * is queued.
         */
        public boolean next() throws InterruptedException {
            return await(this::poll);
        }
    }

    private final Answers listener = new Answers();

    /** Starts the program with Ann signed in to Play Games and an empty web API. */
    public static MyActivity startSignedIn() throws Exception {
        WebApiServer.start();
        // reset gives each test an empty web API, so the scores and places asserted below come
        // only from this test.
        WebApiServer.reset();
        // The sign-in happens before the activity is built, so the activity starts with Ann
        // already signed in.
        Games.Players.signIn("p1", "Ann", new File("res/drawable/notify.png").toURI().toString());
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void signOut() {
        Games.Players.signedIn = null;
    }

    @Test
    public void leaderboardsKeepScoresCachedSendsAndThePicture() throws Exception {
        MyActivity activity = startSignedIn();
        ManyLeaderboardAdapter boards = new ManyLeaderboardAdapter(activity, activity.googleApiClient, new int[] {1, 2});
        // This is asked before leaderboardsInited turns true, and the call still reports success.
        boards.getPartialLeaderBoard(2, listener, 10);       // while the boards still load
        assertTrue(listener.next());
        await(() -> boards.leaderboardsInited() ? true : null);
        boards.updateScoreAsWinner(1, 1010, listener);
        assertTrue(listener.next());
        boards.updateScoreAsLoser(1, 1005, listener);
        assertTrue(listener.next());
        // Board 2 got no scores, so Ann still has 1000, no wins or losses, and place -1.
        assertEquals("{\"google_api\":\"p1\",\"name\":\"Ann\",\"score\":1000,\"win\":0,\"loss\":0,\"place\":-1}",
                boards.getUserJson(2));

        // failed sends are kept and sent with the next update
        WebApiServer.failWith = 500;
        boards.updateScoreAsWinner(1, 1015, listener);
        assertFalse(listener.next());
        boards.updateScoreAsWinner(1, 1020, listener);
        assertFalse(listener.next());
        WebApiServer.failWith = 0;
        boards.update(1, listener);
        assertTrue(listener.next());

        boards.downloadImage(listener::add);
        assertTrue(listener.next());
        // The upload request may reach the server after downloadImage answers, so the test waits
        // for it in the request log before reading the board.
        await(() -> WebApiServer.requests.contains("POST /leaders/image/set/leaderboard=1/user=p1/") ? true : null);
        boards.getPartialLeaderBoard(1, listener, 10);
        assertTrue(listener.next());
        JSONObject leader = new JSONArray(boards.getLeaderBoardJson(1)).getJSONObject(0);
        // Worked count: the wins at 1010, 1015 and 1020 and the loss at 1005 give win 3 and loss
        // 1, with the last score, 1020, kept. So both failed sends did reach the server with
        // update.
        assertEquals("{\"google_api\":\"p1\",\"name\":\"Ann\",\"score\":1020,\"win\":3,\"loss\":1,"
                + "\"image\":\"mini\\/u_p1.png\",\"place\":1}", leader.toString());
        assertTrue(new File(activity.getFilesDir(), "p1.png").exists());
    }

    /** Idles the main looper until the value is there (the web API answers on other threads). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // There are at most 2000 rounds of idling plus a 5 ms sleep, so the wait is bounded to
        // roughly ten seconds before the test fails.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            TimeUnit.MILLISECONDS.sleep(5);
        }
        throw new AssertionError("no answer from the web API");
    }
}
