/*
 * Exercises LoginActivity's sign-up and login against the backend, then checks that MainActivty's
 * chat button starts ChatActivity. submit fills both fields, clicks one button and blocks until
 * either an activity start or a toast shows up, because failure gives only a toast and success
 * gives only an intent. The intent it returns, or null, is what each step asserts on. A random
 * user name keeps reruns from clashing with accounts left by earlier runs.
 */
package com.renrolix.chat.girlschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;
import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.parsechat.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static Intent submit(Activity login, String username, String password, int button) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // Without this reset a toast from the previous submit would make shownToastCount positive
        // and end the wait before this click had any effect.
        ShadowToast.reset();
        login.findViewById(button).performClick();
        // Either outcome ends the wait: a started activity on success or a toast on rejection.
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        // getNextStartedActivity consumes the intent, so the next submit's wait cannot see an old
        // start; it is null when only a toast appeared, which the assertNull checks rely on.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signsUpLogsInAndOpensTheRoom() {
        // Eight characters of a random UUID make the name new on every run, so sign-up is not
        // refused as a duplicate.
        String name = "ann" + UUID.randomUUID().toString().substring(0, 8);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        // An empty password is rejected with the fill_in_fields toast and nothing is started.
        assertNull(submit(login, name, "", R.id.btSignup));
        assertEquals(login.getString(R.string.fill_in_fields), ShadowToast.getTextOfLatestToast());

        Intent main = submit(login, name, "secret", R.id.btSignup);
        assertEquals(MainActivty.class.getName(), main.getComponent().getClassName());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());

        // Logging out first makes the second LoginActivity start with no current user, so the
        // login below is checked on its own.
        ParseUser.logOut();
        login = Robolectric.setupActivity(LoginActivity.class);
        // A wrong password for an existing user starts no activity.
        assertNull(submit(login, name, "wrong", R.id.btLogin));
        main = submit(login, name, "secret", R.id.btLogin);
        assertEquals(MainActivty.class.getName(), main.getComponent().getClassName());

        MainActivty mainActivity = Robolectric.setupActivity(MainActivty.class);
        mainActivity.findViewById(R.id.btChat).performClick();
        assertEquals(ChatActivity.class.getName(),
                shadowOf(mainActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
