/*
 * Drives FacebookHelper inside a Robolectric-built MyActivity. It checks what reaches the game
 * through the ShadowMyActivity.calls log, and what is sent to Facebook through static lists on the
 * Facebook classes (requests, recipients, shown dialogs). Because that static state outlives a
 * test, clear() resets it before each one. start() builds the activity, and settle() drains every
 * source of pending work before any assertion. login() chains start(), a preset account,
 * facebook.login() and the returning screen, so most tests begin from a logged-in helper.
 */
package com.galsatix.mahjongvillage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.lib.ShadowMyActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sfs2x.client.SmartFox;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    /**
     * org.json's lenient parser accepts the single-quoted keys and values. Friends 11 and 22 plus
     * the user's own id 33 give the "11,22,33" friend list the tests expect.
     */
    private static final String ACCOUNT = "{id:'33',name:'Me',friends:[{id:'11',name:'Ann'},{id:'22',name:'Bob'}]}";
    private final List<String> calls = ShadowMyActivity.calls;
    /**
     * Holds the threads that exist when the test object is built, so settle() joins only threads
     * started later. The set persists across calls to settle(), so each thread is joined at most
     * once per test.
     */
    private final Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
    private ActivityController<MyActivity> controller;
    private MyActivity activity;

    @Before
    public void clear() {
        calls.clear();
        LoginManager.account = null;
        GraphRequest.requests.clear();
        // Picture downloads read this resource. A test sets the field to null to make a download
        // fail.
        GraphRequest.pictureUrl = getClass().getResource("/fb_picture.png").toString();
        GameRequestDialog.recipients = null;
        ShareDialog.shown.clear();
    }

    private FacebookHelper start() throws Exception {
        // setup() runs create, start and resume. settle() then lets startup work, such as the
        // cache read and the first requests, finish before the helper is returned.
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        settle();
        return activity.facebookHelper;
    }

    // The Facebook screen (login, game request) that login() or inviteFriends() started returns.
    private void screenReturns() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Delivers RESULT_OK for the last activity this activity started, as if that screen had
        // finished. It must follow a login() or inviteFriends() call that actually started a
        // screen.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
        settle();
    }

    private FacebookHelper login() throws Exception {
        FacebookHelper facebook = start();
        LoginManager.account = new JSONObject(ACCOUNT);
        facebook.login();
        screenReturns();
        return facebook;
    }

    // Runs the loopers, the game server's events and the picture downloads until all are done.
    private void settle() throws Exception {
        // Repeats until a whole pass finds no pending game-server event, no new worker thread and
        // no queued looper work. Each of these can queue work on another, so a single pass would
        // not be enough.
        for (boolean busy = true; busy; ) {
            busy = SmartFox.awaitEvents();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // "Thread-" is the default name java.lang.Thread gives unnamed threads, which
                // separates the download workers from framework threads. Each join waits at most
                // 10 s.
                if (seen.add(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(10000);
                    busy = true;
                }
            }
            // Both the GL looper and the main looper are idled on every pass, so anything one
            // posts to the other is caught on the next pass.
            for (Looper looper : new Looper[] {activity.getGLLooper(), Looper.getMainLooper()}) {
                // isIdle is read before idle(), so work that runs in this pass marks the pass as
                // busy and forces another.
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void loginTellsTheGameAndLogsInToTheTournamentsAgain() throws Exception {
        // With no account preset, the returning screen tells the game nothing and the tournament
        // server stays logged out.
        FacebookHelper facebook = start();
        facebook.login();
        screenReturns();
        assertFalse(calls.toString(), calls.toString().contains("facebook"));
        assertFalse(activity.multiplayerHelper.isLogined());

        LoginManager.account = new JSONObject(ACCOUNT);
        facebook.login();
        screenReturns();
        assertTrue(calls.contains("facebookOnLogin(true)"));
        assertEquals("33", facebook.getFacebookId());
        assertEquals("Me", facebook.getName());
        assertEquals("11,22,33", facebook.getFacebookFriends());
        assertTrue(activity.multiplayerHelper.isLogined());

        // Clearing the log first leaves only what logout() reports.
        calls.clear();
        facebook.logout();
        settle();
        assertEquals(asList("facebookOnLogin(false)"), calls);
    }

    @Test
    public void aSecondStartReadsTheCacheBeforeAnyRequest() throws Exception {
        // The first run leaves the cache behind. Clearing the request list afterwards makes the
        // empty check below about the second start alone.
        login().logout();
        controller.pause().stop().destroy();
        GraphRequest.requests.clear();
        FacebookHelper facebook = start();
        assertEquals("Me", facebook.getName());
        assertEquals("11,22,33", facebook.getFacebookFriends());
        assertTrue(GraphRequest.requests.isEmpty());

        // the ended activity's token tracker no longer answers a login
        calls.clear();
        facebook.login();
        screenReturns();
        // Counting exactly one call proves the destroyed activity did not add a second callback.
        assertEquals(1, calls.stream().filter("facebookOnLogin(true)"::equals).count());
        assertEquals(asList("/me/", "/me/friends"), GraphRequest.requests);
    }

    @Test
    public void picturesAreSavedOneAfterTheOtherAndNotFetchedAgain() throws Exception {
        // A null picture URL makes the first download, for friend 11, fail.
        GraphRequest.pictureUrl = null;
        FacebookHelper facebook = login();
        // a failed picture ends the chain
        assertEquals(asList("/me/", "/me/friends", "/11/picture"), GraphRequest.requests);

        GraphRequest.requests.clear();
        GraphRequest.pictureUrl = getClass().getResource("/fb_picture.png").toString();
        // Restarting the chain by hand fetches each friend's picture and then the user's own, each
        // only after the previous one is saved.
        facebook.getNextPicture();
        settle();
        assertEquals(asList("/11/picture", "/22/picture", "/33/picture"), GraphRequest.requests);
        for (String id : new String[] {"11", "22", "33"}) {
            // Each picture is saved as fbImage_<id>.png in the activity's files directory.
            assertTrue(new File(activity.getFilesDir(), "fbImage_" + id + ".png").length() > 0);
        }

        GraphRequest.requests.clear();
        // A new start finds the saved files, so it requests only the profile and the friend list.
        start();
        assertEquals(asList("/me/", "/me/friends"), GraphRequest.requests);
    }

    @Test
    public void invitesReportOnlyRecipientsWhoAreNotFriends() throws Exception {
        FacebookHelper facebook = login();
        calls.clear();
        // In the first invite 22 is already a friend, leaving 44 and 55; each id is followed by a
        // comma. In the second invite every recipient is already a friend, so it reports nothing.
        GameRequestDialog.recipients = asList("22", "44", "55");
        facebook.inviteFriends();
        screenReturns();
        GameRequestDialog.recipients = asList("11", "33");
        facebook.inviteFriends();
        screenReturns();
        assertEquals(2, GameRequestDialog.shown.size());
        assertEquals(asList("facebookOnInvite(44,55,)"), calls);
    }

    @Test
    public void postPhotoSharesTheCroppedScreenshotAndPostLinkTheStoreLink() throws Exception {
        FacebookHelper facebook = start();
        // No capture file exists yet, so nothing is shared.
        facebook.postPhoto(0.1, 0.25, 0.5, 0.5);
        assertTrue(ShareDialog.shown.isEmpty());

        // The arguments are fractions of x, y, width and height. On 1000x800 this gives a crop at
        // (100, 200) of size 500x400, so the red pixel lands at (0, 0) of the shared bitmap.
        Bitmap screen = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        screen.setPixel(100, 200, Color.RED);
        // postPhoto reads this file name from the files directory; mode 0 is MODE_PRIVATE.
        try (OutputStream out = activity.openFileOutput("CaptureScreenTest.png", 0)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        facebook.postPhoto(0.1, 0.25, 0.5, 0.5);
        Bitmap shared = ((SharePhotoContent) ShareDialog.shown.get(0)).photos.get(0).bitmap;
        assertEquals(500, shared.getWidth());
        assertEquals(400, shared.getHeight());
        assertEquals(Color.RED, shared.getPixel(0, 0));

        // The text given to postLink becomes the quote, and the link is the app's store page.
        facebook.postLink("My score");
        ShareLinkContent link = (ShareLinkContent) ShareDialog.shown.get(1);
        assertEquals("https://play.google.com/store/apps/details?id=com.galsatix.mahjongvillage.google.free", link.contentUrl.toString());
        assertEquals("My score", link.quote);
    }
}
