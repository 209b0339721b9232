/*
 * Runs TabsActivity for a chat between a fresh signed-in user, me, and a fresh user, bob, covering
 * both the personal-chat tab and the public-wall tab. Each test seeds rows through Backend's REST
 * calls, made under the sender's session. It binds MessageService by hand through Robolectric's
 * shadow so that the fragment's bindService connects, and opens the activity with bob as
 * RECIPIENT_ID. The list adapter is then read back as "direction name: text" strings. Sends go
 * through the text field and button, and the saved row is then awaited in the backend.
 */
package com.renrolix.chat.girlschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.parse.ParseUser;
import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.fragment.PersonalMessageAdapter;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.messaging.Message;
import com.sinch.android.rtc.messaging.MessageClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.MessageDeliveryInfo;
import com.sinch.android.rtc.messaging.MessageFailureInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    /**
     * JSON of a user made by Backend.newUser; the tests read its objectId, sessionToken and
     * username.
     */
    private JSONObject me;
    private JSONObject bob;

    @Before
    public void logIn() throws Exception {
        me = Backend.newUser("me");
        bob = Backend.newUser("bob");
        // Becoming me's session makes me the ParseUser the activity and service see as current.
        ParseUser.become(me.getString("sessionToken"));
    }

    private static JSONObject pointer(JSONObject user) throws Exception {
        // A Parse pointer to a _User row, in the JSON form the REST API takes for relation fields
        // such as s_user and r_user.
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", user.getString("objectId"));
    }

    /** A row of the personal chat or the public wall, saved by its sender. */
    private static void post(String className, JSONObject sender, JSONObject recipient, String text, boolean withSender) throws Exception {
        // withSender false leaves s_user unset; the wall test uses this for dave's row and still
        // expects his name and picture to show.
        JSONObject row = new JSONObject().put("senderId", sender.getString("objectId"))
                .put("recipientId", recipient.getString("objectId")).put("messageText", text).put("r_user", pointer(recipient));
        if (withSender) {
            row.put("s_user", pointer(sender));
        }
        // Posting with the sender's session token saves the row as that sender.
        Backend.rest("POST", "classes/" + className, row.toString(), sender.getString("sessionToken"));
    }

    /** Binds MessageService for the current user, as the host would, so that the fragment's bindService connects. */
    private static ServiceController<MessageService> bindMessageService() {
        // create() runs onCreate now, and the shadow then hands back this service's binder
        // whenever the app binds to MessageService.
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MessageService.class), service.get().onBind(null));
        return service;
    }

    private TabsActivity openTabs() throws Exception {
        // RECIPIENT_ID names bob as the other side of the chat for both tabs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabsActivity.class)
                .putExtra("RECIPIENT_ID", bob.getString("objectId"));
        return Robolectric.buildActivity(TabsActivity.class, intent).setup().get();
    }

    private static PersonalMessageAdapter adapter(TabsActivity tabs) {
        // Both tabs show their rows in listMessages, so one accessor serves both tests.
        return (PersonalMessageAdapter) ((ListView) tabs.findViewById(R.id.listMessages)).getAdapter();
    }

    private static List<String> rows(TabsActivity tabs) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter(tabs).getCount(); i++) {
            // Each row reads as direction, name and text; in these tests 0 marks a row from the
            // other side and 1 a row from me, so bob's first message reads "0 <bob's username>: hi
            // me".
            rows.add(adapter(tabs).getDirection(i) + " " + adapter(tabs).getItem(i).getName() + ": "
                    + adapter(tabs).getItem(i).getMessageText());
        }
        return rows;
    }

    private static void send(TabsActivity tabs, String text) {
        // Resetting here makes getTextOfLatestToast report only a toast caused by this click.
        ShadowToast.reset();
        ((EditText) tabs.findViewById(R.id.messageBodyField)).setText(text);
        tabs.findViewById(R.id.sendButton).performClick();
    }

    private static void waitForRow(String className, JSONObject where) {
        // This waits until exactly one row matches all fields in where; checked exceptions are
        // wrapped because the lambda cannot throw them.
        Backend.waitFor(() -> {
            try {
                return Backend.find(className, where).length() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void personalChatLoadsBothDirectionsPollsTheOtherSideAndSends() throws Exception {
        post("ParseMessage", bob, me, "hi me", true);
        post("ParseMessage", me, bob, "hi bob", true);
        post("ParseMessage", bob, me, "how are you", true);
        List<String> sent = new ArrayList<>();
        ((MessageService.MessageServiceInterface) bindMessageService().get().onBind(null)).addMessageClientListener(new Listener() {
            @Override
            public void onMessageSent(MessageClient client, Message message, String recipientId) {
                sent.add(recipientId + ": " + message.getTextBody());
            }
        });
        TabsActivity tabs = openTabs();
        Backend.advance(100);
        String b = "0 " + bob.getString("username") + ": ";
        String m = "1 " + me.getString("username") + ": ";
        // The three seeded rows must load in creation order, mixing both directions.
        Backend.waitFor(() -> rows(tabs).size() == 3);
        assertEquals(List.of(b + "hi me", m + "hi bob", b + "how are you"), rows(tabs));

        // This row is me to bob, written as if from another device, so the poll must leave it out.
        post("ParseMessage", me, bob, "from my other phone", true);
        post("ParseMessage", bob, me, "still there?", true);
        // Advancing 20 seconds lets the poll run; it adds only bob's new row, so the count goes
        // from 3 to 4 and "from my other phone" is absent.
        Backend.advance(20000);
        Backend.waitFor(() -> rows(tabs).size() == 4);
        assertEquals(b + "still there?", rows(tabs).get(3));

        // An empty message gives the toast and no row; the sent list below proves it never reached
        // the message client.
        send(tabs, "");
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        send(tabs, "see you");
        // The sent text is shown at once as the fifth row (index 4), marked 1 as mine, without
        // waiting for the backend.
        assertEquals(m + "see you", rows(tabs).get(4));
        assertEquals("", ((EditText) tabs.findViewById(R.id.messageBodyField)).getText().toString());
        // Exactly one send reached the client, addressed to bob's objectId, so the empty attempt
        // made none.
        assertEquals(List.of(bob.getString("objectId") + ": see you"), sent);
        waitForRow("ParseMessage", new JSONObject().put("senderId", me.getString("objectId"))
                .put("recipientId", bob.getString("objectId")).put("messageText", "see you")
                .put("s_user", pointer(me)).put("r_user", pointer(bob)));

        // Leaving the tab releases its service and its poll; coming back loads the whole history again.
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // advance(0) runs the main-looper work that the tab change queued.
        Backend.advance(0);
        // One unbound connection shows that the personal tab released its MessageService binding.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // Duration.ZERO means no task is left scheduled on the main looper, so the poll's delayed
        // callback was removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        Backend.advance(0);
        // The full reload now holds 6 rows: the three seeds, "from my other phone", "still there?"
        // and "see you", so "still there?" sits at index 4.
        Backend.advance(100);
        Backend.waitFor(() -> rows(tabs).size() == 6);
        assertEquals(b + "still there?", rows(tabs).get(4));
    }

    @Test
    public void sendsBeforeTheServiceHasConnected() throws Exception {
        // With MessageService unbindable the service never connects, and the send must still show
        // the row and save it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MessageService.class));
        TabsActivity tabs = openTabs();
        send(tabs, "are you there");
        assertEquals("1 " + me.getString("username") + ": are you there", rows(tabs).get(0));
        // where leaves out the recipient and pointers, so only sender and text are checked here.
        waitForRow("ParseMessage", new JSONObject().put("senderId", me.getString("objectId")).put("messageText", "are you there"));
    }

    @Test
    public void aMessageToAnOfflineRegisteredUserIsPushed() throws Exception {
        // Starting and destroying a MessageService as bob leaves him, in the Sinch stubs, with
        // push data but no started client, which sends the message down the push path.
        ParseUser.become(bob.getString("sessionToken"));
        Robolectric.buildService(MessageService.class).create().destroy();
        ParseUser.become(me.getString("sessionToken"));
        bindMessageService();
        TabsActivity tabs = openTabs();
        send(tabs, "wake up");
        // The test passes when a log under the tag IOException mentions push.example, showing a
        // push request was made and its I/O failure logged.
        Backend.waitFor(() -> !ShadowLog.getLogsForTag("IOException").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("IOException").get(0).msg.contains("push.example"));
    }

    @Test
    public void publicWallListsTheRecipientsRowsWithSendersAndPosts() throws Exception {
        JSONObject carol = Backend.newUser("carol");
        JSONObject dave = Backend.newUser("dave");
        // carol's picture is a plain image_url string, while dave's is an uploaded Parse file
        // under image; the asserts below expect each to surface as getImage.
        Backend.rest("PUT", "users/" + carol.getString("objectId"), "{\"image_url\":\"http://127.0.0.1:1337/carol.png\"}", null);
        // The upload's JSON carries the file's url, and __type File turns it into a Parse file
        // value for the user's image field.
        JSONObject picture = Backend.upload(dave).put("__type", "File");
        Backend.rest("PUT", "users/" + dave.getString("objectId"), new JSONObject().put("image", picture).toString(), null);
        post("ParseMessagePublic", carol, bob, "hello bob", true);
        post("ParseMessagePublic", dave, bob, "nice wall", false);
        // This row goes to carol, so it is not on bob's wall and only two rows are expected.
        post("ParseMessagePublic", dave, carol, "not for bob", true);
        bindMessageService();
        TabsActivity tabs = openTabs();
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The wait also needs the second row's name, because dave's row has no s_user and his name
        // arrives after the row itself.
        Backend.waitFor(() -> rows(tabs).size() == 2 && adapter(tabs).getItem(1).getName() != null);
        assertEquals(List.of("0 " + carol.getString("username") + ": hello bob", "0 " + dave.getString("username") + ": nice wall"), rows(tabs));
        assertEquals("http://127.0.0.1:1337/carol.png", adapter(tabs).getItem(0).getImage());
        assertEquals(picture.getString("url"), adapter(tabs).getItem(1).getImage());

        send(tabs, "");
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        send(tabs, "my post");
        // The post is shown at once as a third row (index 2), marked 1 as mine.
        assertEquals("1 " + me.getString("username") + ": my post", rows(tabs).get(2));
        assertEquals("", ((EditText) tabs.findViewById(R.id.messageBodyField)).getText().toString());
        waitForRow("ParseMessagePublic", new JSONObject().put("senderId", me.getString("objectId"))
                .put("recipientId", bob.getString("objectId")).put("messageText", "my post")
                .put("s_user", pointer(me)).put("r_user", pointer(bob)));
    }

    /**
     * A listener whose callbacks do nothing, so the test can override just onMessageSent.
     */
    private static class Listener implements MessageClientListener {
        @Override
        public void onIncomingMessage(MessageClient client, Message message) {
        }

        @Override
        public void onMessageSent(MessageClient client, Message message, String recipientId) {
        }

        @Override
        public void onMessageFailed(MessageClient client, Message message, MessageFailureInfo failureInfo) {
        }

        @Override
        public void onMessageDelivered(MessageClient client, MessageDeliveryInfo deliveryInfo) {
        }

        @Override
        public void onShouldSendPushData(MessageClient client, Message message, List<PushPair> pushPairs) {
        }
    }
}
