/*
 * Talks to the local Parse Server through HttpURLConnection, outside the app's SDK. Tests use it
 * to set up users, messages, files and config, and to read back what the app saved. Every request
 * goes through the byte-array rest method. That method chooses master-key, session or anonymous
 * access and fails the test on any status of 400 or above. changeConfig, waitFor and advance tie
 * the server to the app by pumping Robolectric's main looper until the app's state catches up.
 */
package com.renrolix.chat.girlschat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The local Parse Server of server/config.json, reached as its admin, and waits on the app's main looper. */
public class Backend {
    static final String URL = "http://127.0.0.1:1337/parse/";
    /**
     * Tests rely on these base keys. noteChat must be non-empty, as the sign that the app has
     * fetched the config. abuseString1, abuseString2 and bannedString1 supply the refused words.
     * adShow3, adImage5, adPackage5, checkMessageImage and the banned-id keys stay off or empty
     * until a test sets them.
     */
    static final String BASE_CONFIG = "{\"noteChat\":\"Welcome to the room\",\"checkMessage\":true,"
            + "\"abuseString1\":\"idiot\",\"abuseString2\":\"moron\",\"bannedString1\":\"spam\",\"checkBanned\":true,"
            + "\"checkDuplicate\":true,\"checkShowLatestVersion\":true,\"checkShowApp\":true,"
            + "\"allowImage\":true,\"checkIgnoreMessage\":true,\"checkMessageImage\":false,"
            + "\"checkProfileImage\":false,\"adShow3\":false,\"adImage5\":\"\",\"adPackage5\":\"\","
            + "\"checkBanned_Ids1\":false,\"banned_Ids\":\"\"}";

    public static JSONObject rest(String method, String path, String body, String sessionToken) throws Exception {
        // A null body stays null, so a GET sends nothing. Text bodies are sent as UTF-8 JSON.
        return rest(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json", sessionToken);
    }

    /** With the master key when sessionToken is null, as that user's session, or as nobody when it is "". */
    public static JSONObject rest(String method, String path, byte[] body, String type, String sessionToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "renrolix-chat");
        c.setRequestProperty("Content-Type", type);
        if (sessionToken == null) {
            c.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        } else if (!sessionToken.isEmpty()) {
            c.setRequestProperty("X-Parse-Session-Token", sessionToken);
        }
        // setDoOutput is turned on only when there is a body, because HttpURLConnection switches a
        // GET to POST once output is enabled.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Status codes from 400 up are read through the error stream, because getInputStream
        // throws on them. The text then goes into the assertion message, so a failed call shows
        // the server's reason.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \\A delimiter makes next() return the whole stream as one token. An empty body would
        // make next() throw.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertTrue(method + " " + path + ": " + text, c.getResponseCode() < 400);
        return new JSONObject(text);
    }

    /** Signs up a new user with password "secret": its objectId and sessionToken. */
    public static JSONObject newUser(String prefix) throws Exception {
        // Eight characters of a random UUID make each name unique, so runs never collide with
        // users left on the server by earlier runs.
        String name = prefix + UUID.randomUUID().toString().substring(0, 8);
        // Sent with "", so no key or session is attached, as for an ordinary sign-up. The reply
        // holds objectId and sessionToken but no username, so the name is added to the returned
        // object.
        JSONObject user = rest("POST", "users", "{\"username\":\"" + name + "\",\"password\":\"secret\"}", "");
        return user.put("username", name);
    }

    /** A room message as another app would post it, by that user. */
    public static JSONObject postMessage(JSONObject user, String body, String version) throws Exception {
        // userId and the user pointer both name the author, matching what Message writes. The row
        // is saved with that user's session rather than the master key. version is a parameter so
        // a test can post a row the room filters out, such as "5".
        return rest("POST", "classes/Message", new JSONObject().put("userId", user.getString("objectId"))
                .put("user", new JSONObject().put("__type", "Pointer").put("className", "_User")
                        .put("objectId", user.getString("objectId")))
                .put("body", body).put("app", "2").put("version", version).toString(), user.getString("sessionToken"));
    }

    /** A picture of the given width, as a PNG file. */
    public static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The height is half the width, so png(700) gives a 700 by 350 image. The pixels are left
        // black; only the size varies.
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A picture uploaded by that user: its name and URL. */
    public static JSONObject upload(JSONObject user) throws Exception {
        return rest("POST", "files/pic.png", png(64), "image/png", user.getString("sessionToken"));
    }

    /** A picture message in the room, uploaded and posted by that user: the picture's URL. */
    public static String postPicture(JSONObject user) throws Exception {
        JSONObject file = upload(user);
        // The message is posted with an empty body and gets the file through a second request, so
        // for a short time the row exists without its image.
        JSONObject message = postMessage(user, "", "8");
        rest("PUT", "classes/Message/" + message.getString("objectId"), new JSONObject().put("image",
                file.put("__type", "File")).toString(), user.getString("sessionToken"));
        return file.getString("url");
    }

    /** The rows of a class that match a where clause, as the admin sees them. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        // The where clause is URL-encoded JSON. Sending a null session means the master key is
        // used, so every row matches regardless of its access rules.
        return rest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"),
                null, null).getJSONArray("results");
    }

    /** Sets the server's config to the base one; each test class starts from it. */
    public static void resetConfig() throws Exception {
        // A config PUT updates only the keys it names. Every key a test changes is in the base
        // set, so writing the base set again undoes all such changes.
        rest("PUT", "config", "{\"params\":" + BASE_CONFIG + "}", null);
    }

    /** Once the app has fetched the base config, changes keys of it on the server and in the app. */
    public static void changeConfig(String key, Object value) throws Exception {
        // Waits first so the app's own first fetch, started in MyApplication, cannot arrive after
        // this change and overwrite it with the base values.
        waitFor(() -> !MyApplication.getConfigHelper().getNoteChat().isEmpty());
        rest("PUT", "config", new JSONObject().put("params", new JSONObject().put(key, value)).toString(), null);
        // The blocking get makes the changed config the SDK's current one before the test
        // continues, so ConfigHelper's next getter sees the change.
        ParseConfig.get();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The limit is 20 seconds. Each round checks the condition, runs what the main looper has
        // due, then sleeps 20 ms so network threads can post their callbacks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app's clock run on, so that delayed posts (the polls) run. */
    public static void advance(long millis) {
        // idleFor moves the paused looper's clock forward and runs each task that comes due.
        // advance(10000) therefore fires anything scheduled within ten seconds without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
