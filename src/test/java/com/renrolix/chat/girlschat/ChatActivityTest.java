/*
 * Drives ChatActivity under Robolectric against the local Parse Server. Before each test the
 * Message class is emptied, two fresh users are created, and me is made the current user through
 * its session token. The base config is restored before the class and after every test. Helpers
 * open the room and wait until its ChatAdapter holds enough rows, read bodies in adapter order,
 * find a row's on-screen view, and answer the picture chooser. Server state is checked with
 * Backend's master-key queries. Time-driven behavior, polling and the send cooldown, is pushed
 * forward with Backend.advance instead of real sleeps.
 */
package com.renrolix.chat.girlschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.parsechat.ChatActivity;
import com.renrolix.chat.girlschat.parsechat.ChatAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private JSONObject me;
    private JSONObject bob;

    @BeforeClass
    public static void baseConfig() throws Exception {
        Backend.resetConfig();
    }

    @Before
    public void logIn() throws Exception {
        // purge empties the whole Message class, so row counts and the room's list contain only
        // this test's messages.
        Backend.rest("DELETE", "purge/Message", null, null);
        me = Backend.newUser("me");
        bob = Backend.newUser("bob");
        // become makes me the SDK's current user, so the room and everything it saves act as that
        // user.
        ParseUser.become(me.getString("sessionToken"));
    }

    @After
    public void restoreConfig() throws Exception {
        Backend.resetConfig();
    }

    private ChatActivity openRoom(int rows) {
        return openRoom(Robolectric.buildActivity(ChatActivity.class), rows);
    }

    private ChatActivity openRoom(ActivityController<ChatActivity> controller, int rows) {
        // Waits until noteChat, non-empty in the base config, has arrived, so the room is built
        // with the server's settings rather than the getters' defaults.
        Backend.waitFor(() -> !MyApplication.getConfigHelper().getNoteChat().isEmpty());
        ChatActivity room = controller.setup().get();
        // Lets posts the room delayed by up to 100 ms run. The wait below then gives their network
        // replies time to land.
        Backend.advance(100);
        // The check is >=, so a test can pass 0 and continue with an empty room.
        Backend.waitFor(() -> adapter(room).getCount() >= rows);
        return room;
    }

    private static ChatAdapter adapter(ChatActivity room) {
        return (ChatAdapter) ((ListView) room.findViewById(R.id.lvChat)).getAdapter();
    }

    private static List<String> bodies(ChatActivity room) {
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < adapter(room).getCount(); i++) {
            bodies.add(adapter(room).getItem(i).getBody());
        }
        return bodies;
    }

    private static View row(ChatActivity room, String body) {
        int position = bodies(room).indexOf(body);
        ListView list = room.findViewById(R.id.lvChat);
        // getChildAt counts only views on screen, so the adapter position is shifted by the first
        // visible one. A body that is not listed gives indexOf -1, and no matching view.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ChatActivity room, String body) {
        ListView list = room.findViewById(R.id.lvChat);
        int position = bodies(room).indexOf(body);
        list.performItemClick(row(room, body), position, position);
    }

    /** Long-presses a row: the titles of the context menu, and the one chosen, when given, is run. */
    private static List<String> longPress(ChatActivity room, String body, String choice) {
        row(room, body).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        if (choice != null) {
            // The chosen item's position in the dialog's list equals the index of its title.
            items.performItemClick(null, titles.indexOf(choice), 0);
        }
        return titles;
    }

    /** Types and sends a text: whether the room took it, which empties the field. */
    private static boolean send(ChatActivity room, String text) {
        EditText field = room.findViewById(R.id.etMessage);
        field.setText(text);
        // Asserting the button is enabled first means a room that has disabled sending fails here,
        // instead of ignoring the click unnoticed.
        assertTrue(room.findViewById(R.id.btSend).isEnabled());
        room.findViewById(R.id.btSend).performClick();
        // advance(0) runs only the main-looper tasks already due, so the field shows the room's
        // decision before it is read.
        Backend.advance(0);
        // The field being emptied is the only sign of acceptance used here; a refused text stays
        // in the field.
        return field.getText().length() == 0;
    }

    private JSONArray messagesBy(JSONObject user) throws Exception {
        return Backend.find("Message", new JSONObject().put("userId", user.getString("objectId")));
    }

    /** Answers the picture chooser that the room opened with a picture of the given width. */
    private static void pickPicture(ChatActivity room, int width) throws Exception {
        // The room is expected to have started a chooser for a result. The width also names the
        // content URI, so each picture has its own URI.
        Intent chooser = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/" + width);
        // The shadow content resolver serves these PNG bytes when the room opens that URI.
        shadowOf(room.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(Backend.png(width)));
        shadowOf(room).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void listsTheRoomOldestFirstAndPollsNewerRows() throws Exception {
        // Posted in this order so createdAt rises. The version "5" row must stay out of the room,
        // which leaves two listed rows.
        Backend.postMessage(bob, "first hello", "8");
        Backend.postMessage(bob, "from an old version", "5");
        Backend.postMessage(bob, "second hello", "8");
        ChatActivity room = openRoom(2);
        // The list shows the oldest row first, the reverse of Message's natural order.
        assertEquals(List.of("first hello", "second hello"), bodies(room));
        assertEquals(bob.getString("username"),
                ((TextView) row(room, "first hello").findViewById(R.id.tvNameLeft)).getText().toString());
        assertEquals("Welcome to the room", ((TextView) room.findViewById(R.id.txtNoteChat)).getText().toString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.txtNoteChat).getVisibility());

        Backend.postMessage(bob, "third hello", "8");
        // Ten seconds of app time is expected to include a poll for newer rows. The real-time wait
        // below covers the network.
        Backend.advance(10000);
        Backend.waitFor(() -> bodies(room).size() == 3);
        assertEquals(List.of("first hello", "second hello", "third hello"), bodies(room));
    }

    @Test
    public void sendsATextAndRefusesEmptyRepeatedAbusiveAndBannedOnes() throws Exception {
        ChatActivity room = openRoom(0);
        send(room, "");
        // Case does not matter: "You IDIOT" matches abuseString1 and "SPAM" matches bannedString1.
        // Text that is only spaces and a run of dots are refused as well.
        for (String refused : new String[] {" ", "You IDIOT", "SPAM", "....."}) {
            assertFalse(refused, send(room, refused));
        }
        assertTrue(send(room, "on"));
        Backend.waitFor(() -> bodies(room).contains("on"));
        JSONArray mine = messagesBy(me);
        // Exactly one saved row shows that none of the refused texts reached the server.
        assertEquals(1, mine.length());
        JSONObject saved = mine.getJSONObject(0);
        assertEquals("on", saved.getString("body"));
        assertEquals(me.getString("objectId"), saved.getJSONObject("user").getString("objectId"));
        // app and version carry Message's build constants, the values the room lets through when
        // listing.
        assertEquals("2", saved.getString("app"));
        assertEquals("8", saved.getString("version"));
        // Sending is switched off right after a send. The 30 seconds advanced below turn it back
        // on, as the enabled check inside send asserts.
        assertFalse(room.findViewById(R.id.btSend).isEnabled());

        Backend.advance(30000);
        assertFalse(send(room, "on"));
        // The refusal is checked through the toast, because the field stays filled. With
        // checkDuplicate on, repeating the same text is refused even after the wait.
        assertEquals("Cant repeat message", ShadowToast.getTextOfLatestToast());

        Backend.changeConfig("checkBanned_Ids1", true);
        // The install's id from LoginActivity.id sits between other entries of the comma list,
        // after the check flag has been switched on.
        Backend.changeConfig("banned_Ids", "x," + LoginActivity.id(room) + ",y");
        assertFalse(send(room, "from a banned device"));
        // Still one row, so the send from the banned install was not saved.
        assertEquals(1, messagesBy(me).length());
    }

    @Test
    public void postsAPictureIntoTheRoom() throws Exception {
        // Storage permission is not granted yet, so the image button has to ask for it. The shadow
        // answers true when the room asks whether to show a rationale.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ChatActivity room = openRoom(0);
        assertTrue(room.findViewById(R.id.btImage).isEnabled());
        room.findViewById(R.id.btImage).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(room).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is applied to the app before the result is delivered, so any re-check inside
        // the callback also finds the permission granted.
        room.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        pickPicture(room, 700);
        // Waits until the last row carries an image. A picture message has an empty body, which
        // row(room, "") then finds.
        Backend.waitFor(() -> adapter(room).getCount() > 0 && adapter(room).getItem(adapter(room).getCount() - 1).getImage() != null);
        View row = row(room, "");
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_image).getVisibility());
        // A picture row shows the image view and hides the text view.
        assertEquals(View.GONE, row.findViewById(R.id.tvBody).getVisibility());
        String url = messagesBy(me).getJSONObject(0).getJSONObject("image").getString("url");
        // The saved file's URL is under the local server's files path, so the upload went through
        // Parse.
        assertTrue(url, url.startsWith(Backend.URL + "files/"));
    }

    @Test
    public void setsTheProfilePictureByTappingOnesOwnMessage() throws Exception {
        // Granted up front so the tap leads straight to the chooser, with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Backend.postMessage(me, "my own words", "8");
        ChatActivity room = openRoom(1);
        // Tapping one's own message is expected to open the picture chooser. Tapping another
        // user's message opens the tabs instead.
        tap(room, "my own words");
        pickPicture(room, 400);
        // Two effects are awaited separately: the current user's image field, and one row in the
        // Images class with me's userId.
        Backend.waitFor(() -> ParseUser.getCurrentUser().getParseFile("image") != null);
        Backend.waitFor(() -> {
            try {
                return Backend.find("Images", new JSONObject().put("userId", me.getString("objectId"))).length() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JSONObject user = Backend.rest("GET", "users/" + me.getString("objectId"), null, null);
        // Only the end of the name is compared, because Parse Server adds a unique prefix to each
        // uploaded file name.
        assertTrue(user.getJSONObject("image").getString("name").endsWith("profile.jpg"));
    }

    @Test
    public void checksAnUploadWithTheImageServiceBeforePostingIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Backend.changeConfig("checkMessageImage", true);
        // AsyncTasks run on a paused executor, so the test can see the image check queued and run
        // it when it chooses.
        PausedExecutorService imageCheck = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(imageCheck);
        ChatActivity room = openRoom(0);
        room.findViewById(R.id.btImage).performClick();
        pickPicture(room, 200);
        Backend.waitFor(imageCheck::hasQueuedTasks);
        // runAll runs the queued check, and advance(0) then delivers what it posted to the main
        // thread. No saved row is expected afterwards.
        imageCheck.runAll();
        Backend.advance(0);
        assertEquals(0, messagesBy(me).length());
    }

    @Test
    public void previewsAPictureWithTheAdAndClosesWithCloseOrBack() throws Exception {
        Backend.changeConfig("adShow3", true);
        // The ad picture is a file me has just uploaded, so its URL can be loaded from the local
        // server.
        Backend.changeConfig("adImage5", Backend.upload(me).getString("url"));
        Backend.changeConfig("adPackage5", "market://details?id=com.example.ad");
        Backend.postPicture(bob);
        ChatActivity room = openRoom(1);
        // Two passes: the first follows the ad and then closes with the close button, the second
        // closes with back.
        for (int close = 0; close < 2; close++) {
            tap(room, "");
            assertEquals(View.VISIBLE, room.findViewById(R.id.image_preview).getVisibility());
            assertEquals(View.GONE, room.findViewById(R.id.lvChat).getVisibility());
            assertEquals(View.VISIBLE, room.findViewById(R.id.ad_image).getVisibility());
            if (close == 0) {
                room.findViewById(R.id.ad_image).performClick();
                // The ad's click starts an intent whose data is the configured adPackage5 URI.
                assertEquals(Uri.parse("market://details?id=com.example.ad"), shadowOf(room).getNextStartedActivity().getData());
                room.findViewById(R.id.close).performClick();
            } else {
                room.onBackPressed();
                // Back during a preview starts nothing. Back from the list, by contrast, starts
                // MainActivty.
                assertNull(shadowOf(room).getNextStartedActivity());
            }
            assertEquals(View.GONE, room.findViewById(R.id.image_preview).getVisibility());
            assertEquals(View.VISIBLE, room.findViewById(R.id.lvChat).getVisibility());
        }
    }

    @Test
    public void ignoresAnAuthorAndClearsTheIgnoreList() throws Exception {
        Backend.postMessage(bob, "bob talks", "8");
        ChatActivity room = openRoom(1);
        List<String> menu = longPress(room, "bob talks", room.getString(R.string.ignore));
        // An ordinary user's context menu has no block entry.
        assertFalse(menu.contains(room.getString(R.string.block)));
        // The room is expected to add a row with exactly this text once the author is ignored.
        String notice = bob.getString("username") + " Put in Ignore List";
        Backend.postMessage(bob, "bob is ignored", "8");
        // Posted after the ignore and followed by a poll: the notice appears and bob's new message
        // does not.
        Backend.advance(10000);
        Backend.waitFor(() -> bodies(room).contains(notice));
        assertFalse(bodies(room).contains("bob is ignored"));

        // Clear is chosen from the same row's menu, after which bob's later messages show up
        // again.
        longPress(room, "bob talks", room.getString(R.string.clear));
        Backend.postMessage(bob, "bob is back", "8");
        Backend.advance(30000);
        Backend.waitFor(() -> bodies(room).contains("bob is back"));
    }

    @Test
    public void anAdminBlocksAMessageAndItsAuthorCanNoLongerSend() throws Exception {
        // admin is set with the master key. become then loads me again, so the SDK's current user
        // carries the flag.
        Backend.rest("PUT", "users/" + me.getString("objectId"), "{\"admin\":true}", null);
        ParseUser.become(me.getString("sessionToken"));
        JSONObject blocked = Backend.postMessage(bob, "rude words", "8");
        ChatActivity room = openRoom(1);
        // The admin's menu lists block. Choosing it marks the message banned, and bob's own banned
        // flag is awaited below.
        assertTrue(longPress(room, "rude words", room.getString(R.string.block)).contains(room.getString(R.string.block)));
        Backend.waitFor(() -> "User has been banned".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Backend.rest("GET", "classes/Message/" + blocked.getString("objectId"), null, null).getBoolean("banned"));

        ParseUser.become(bob.getString("sessionToken"));
        // Opened as bob, waiting for at least one listed row.
        ChatActivity bobsRoom = openRoom(1);
        Backend.waitFor(() -> {
            try {
                return Backend.rest("GET", "users/" + bob.getString("objectId"), null, null).optBoolean("banned");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // bob's send is refused, and his only saved row is still the blocked one.
        assertFalse(send(bobsRoom, "let me talk"));
        assertEquals(1, messagesBy(bob).length());
    }

    @Test
    public void opensThePersonalTabsOfAnotherUserAndGoesBackToMain() throws Exception {
        Backend.postMessage(bob, "talk to me", "8");
        // The controller is kept so the same room can later be paused, stopped, restarted and
        // resumed.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class);
        ChatActivity room = openRoom(controller, 1);
        tap(room, "talk to me");
        Intent tabs = shadowOf(room).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(bob.getString("objectId"), tabs.getStringExtra("RECIPIENT_ID"));
        // The personal-message entry of the long-press menu starts the tabs for the same author,
        // as the tap did.
        longPress(room, "talk to me", room.getString(R.string.personal_message));
        assertEquals(bob.getString("objectId"), shadowOf(room).getNextStartedActivity().getStringExtra("RECIPIENT_ID"));

        room.onBackPressed();
        // Back from the room starts MainActivty rather than only finishing the room.
        assertEquals(MainActivty.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        // Under MainActivty the room stops polling, and polls again when it comes back.
        controller.pause().stop();
        Backend.advance(5000);
        // No task is scheduled on the main looper at all, so the stopped room has no poll pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        Backend.postMessage(bob, "while you were away", "8");
        // Restarting and resuming bring polling back, and the next load shows the row posted while
        // the room was stopped.
        controller.restart().resume();
        Backend.advance(100);
        Backend.waitFor(() -> bodies(room).contains("while you were away"));
    }
}
