/*
 * Runs a public chat room backed by Parse. It polls the configured message table on a timer,
 * merges new rows into an in-memory list shown by ChatAdapter, and posts text or image messages
 * for the current user. onCreate wires the views through startWithCurrentUser and
 * setupMessagePosting, then starts a Handler poll loop; the loop's run count controls when the
 * send and image buttons are enabled, and onStop and onRestart pause and resume it. Outgoing text
 * passes saveLastMessage and a set of ban checks before it is saved. Picked images are scaled,
 * uploaded as a ParseFile, optionally screened by CheckImage, and then posted to the chat or set
 * as the profile picture, depending on the static type field. Blocking from the context menu flags
 * a message row, which the sender's own client later turns into a user ban in receiveMessage.
 */
package com.renrolix.chat.girlschat.parsechat;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarifai.api.ClarifaiClient;
import com.clarifai.api.RecognitionRequest;
import com.clarifai.api.RecognitionResult;
import com.clarifai.api.Tag;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.LoginActivity;
import com.renrolix.chat.girlschat.MainActivty;
import com.renrolix.chat.girlschat.MyApplication;
import com.renrolix.chat.girlschat.TabsActivity;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ChatActivity extends Activity {
    /**
     * Column matched against sUserId when receiveMessage looks for this user's messages that were
     * flagged banned.
     */
    public static final String USER_ID_KEY = "userId";

    private static final String TAG = ChatActivity.class.getName();
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * SELECT_PICTURE is the activity-result request code, while CHAT and PROFILE are values of
     * type; SELECT_PICTURE and CHAT share the value 1 but are never compared with each other.
     */
    private static final int SELECT_PICTURE = 1, PROFILE = 2, CHAT = 1;

    private EditText etMessage;
    private ImageView image_preview;
    private InterstitialAd interstitial;

    private Button btSend, btClose, btImage;
    private RelativeLayout llSend;

    private ListView lvChat;
    /**
     * Holds every message shown in lvChat. mAdapter wraps this same list, so it is changed in
     * place and followed by notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Message> mMessages;
    private ChatAdapter mAdapter;

    private ImageView ad_image;
    private TextView note_chat_textview;

    private String image_name;
    private String selectedImagePath;
    /**
     * The latest uploaded image, shared by onActivityResult, CheckImage, chat_image and
     * save_profile; CheckImage sets it to null when the image is rejected.
     */
    ParseFile file;
    /**
     * createdAt of the newest message from the latest non-empty fetch; receiveMessage then asks
     * only for rows created after it.
     */
    Date date;
    ProgressDialog progress;
    /**
     * Static, so it is shared by every instance of this activity; it is set in
     * startWithCurrentUser and compared with each message's user id.
     */
    private static String sUserId;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    /**
     * User ids appended one after another with no separator, mirrored in the ignore_ids
     * preference; receiveMessage drops a message when its user id occurs anywhere in this string.
     */
    String ignore_ids = "";
    /**
     * Set to false right after a send so the next scheduled poll skips its fetch, which the send
     * callback has just done; that poll then sets it back to true.
     */
    Boolean refresh = true;

    PhotoViewAttacher mAttacher;
    private Handler handler = new Handler();
    int delaySeconds = 0;

    /**
     * True while image_preview covers the chat; onBackPressed and btClose read it to restore the
     * chat views.
     */
    private boolean preview = false;
    int number2 = 0;
    private static final String LOG_TAG = "Interstitial";

    /**
     * Static, so the choice survives the trip through the picker and the permission dialog. It
     * picks the upload file name and whether the upload becomes a chat post or the profile
     * picture.
     */
    private static int type = CHAT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Random r2 = new Random();
        number2 = r2.nextInt(5);
        note_chat_textview = (TextView) findViewById(R.id.txtNoteChat);
        // The note is shown only when one is configured; receiveMessage reapplies it on every
        // poll.
        if (!MyApplication.getConfigHelper().getNoteChat().equals("")) {
            note_chat_textview.setVisibility(View.VISIBLE);
            note_chat_textview.setText(MyApplication.getConfigHelper().getNoteChat());
        }
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // One request object is built here and used for both the banner and the interstitial.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .build();
        mAdView.loadAd(adRequest);
        Random ran = new Random();
        // nextInt(3) gives 0, 1 or 2, so the interstitial is created on about one visit in three.
        int x = ran.nextInt(3);
        if (x == 1) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitial.loadAd(adRequest);

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(LOG_TAG, "onAdLoaded");
                    // The ad is shown as soon as it finishes loading, so it can cover the chat
                    // right away.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(LOG_TAG, "Error Code : " + errorCode);
                }
            });
        }

        // startWithCurrentUser looks up every view and installs the listeners. With no current
        // user, login has nothing to do and the views stay unset.
        if (ParseUser.getCurrentUser() != null) {
            startWithCurrentUser();
        } else {
            login();
        }

        // The prefs are read after the views are wired but before the first poll, because
        // receiveMessage and the send handler need ignore_ids and sharedPrefs.
        sharedPrefs = getApplicationContext().getSharedPreferences(
            PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        ignore_ids = sharedPrefs.getString("ignore_ids", "");
        editor = sharedPrefs.edit();
        r = new Random();
        // The first poll runs after 100 ms; the runnable then reschedules itself.
        handler.postDelayed(runnable, 100);
        try {
            // Hides the soft keyboard if some view already has focus when the screen opens.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {e.printStackTrace();}
    }
    // The room polls only while it is on screen.
    @Override
    protected void onStop() {
        handler.removeCallbacks(runnable);
        super.onStop();
    }

    /**
     * Only onRestart restarts the loop, because onCreate has already posted it; posting in onStart
     * as well would run two loops on a fresh start.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        handler.postDelayed(runnable, 100);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // When a send has just fetched, this run skips its fetch but still counts and
            // reschedules, so the button logic below keeps working.
            if (refresh) {
                receiveMessage();
            } else {
                refresh = true;
            }

            // Schedule the next poll: 10 seconds after the first run, then every 30 seconds
            count++;
            if (count == 1) {
                delaySeconds = 10;
            } else {
                delaySeconds = 30;
            }
            // From the second run on, every poll enables btSend, undoing the disable that follows
            // each send.
            if (count > 1) {
                btSend.setEnabled(true);
            }
            try {
                // The image button is enabled only on runs whose count is a multiple of
                // getImageShow(); with 4, that is the fourth, eighth and later runs. Enabling also
                // needs either the global allow flag, or the user's own allow_image field together
                // with the per-user config flag.
                if ((count % MyApplication.getConfigHelper().getImageShow()) == 0) {
                  if(MyApplication.getConfigHelper().getAllowImage()  ||  ((ParseUser.getCurrentUser().fetchIfNeeded().getBoolean("allow_image")) && (MyApplication.getConfigHelper().getAllowImageUser()))) {
                      btImage.setEnabled(true);
                  }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Reposting itself keeps the loop alive; onStop removes it through this same Runnable
            // reference.
            handler.postDelayed(this, delaySeconds * 1000);
        }
    };

    /**
     * Counts runs since start or since the last image post; only runnable and chat_image change
     * it.
     */
    private int count = 0;
    Random r;

    // A configured abuse word refuses every message that contains it; an unset one refuses none.
    private static boolean containsAbuse(String m, String abuseString) {
        return !abuseString.equals("") && m.contains(abuseString);
    }

    /**
     * Acts as the text filter before sending: false drops the message, silently or with a toast,
     * and true lets it go on. The message is lowercased first, so the checks and the stored last
     * message ignore case; for example, sending Hi and then hi counts as a repeat.
     */
    private Boolean saveLastMessage(String m) {
        // With checking off, none of the filters run, including the repeat check.
        if (MyApplication.getConfigHelper().getCheckMessage() == false) {
            return true;
        }
        m = m.toLowerCase();
        if (containsAbuse(m, MyApplication.getConfigHelper().getAbuseString1())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString2())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString3())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString4())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString5())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString6())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString7())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString8())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString9())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString10())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString11())
                || containsAbuse(m, MyApplication.getConfigHelper().getAbuseString12())) {
            return false;
        }
        // Banned strings must equal the whole lowercased message, unlike abuse words, which match
        // anywhere inside it.
        if (MyApplication.getConfigHelper().getBannedString1().equals(m)
                || MyApplication.getConfigHelper().getBannedString2().equals(m)
                || MyApplication.getConfigHelper().getBannedString3().equals(m)
                || MyApplication.getConfigHelper().getBannedString4().equals(m)
                ) {
            return false;
        }
        // Reject messages made of one repeated character
        if (m.length()>1 && (m.contains(" ") || m.contains("."))) {
            // counter starts at 1 and adds one for each character equal to the one before it, so
            // it reaches the length only when every character is the same. For example, ... has
            // length 3 and counter 3 and is rejected, while a.a ends with counter 1. The test runs
            // only on text containing a space or a dot, so a run like aaaa passes.
            int counter = 1;
            for (int i = 1; i < m.length(); i++) {
                if (m.charAt(i) == m.charAt(i - 1)) {
                    counter++;
                }
            }
            if (m.length() == counter) {
                return false;
            } else {
                Log.e("counter", m.length() + " " + counter);
            }
        }

        // Reaching this point stores the message as the last one, even if a ban check in the send
        // handler later stops it from being sent.
        String lastSentMessage = sharedPrefs.getString("last_message", null);

        if (lastSentMessage != null && lastSentMessage.equals(m)) {
            Toast.makeText(getApplicationContext(), "Cant repeat message", Toast.LENGTH_LONG).show();
            return false;
        } else {
            editor = sharedPrefs.edit();
            editor.putString("last_message", m);
            editor.commit();
            return true;
        }

    }

    /**
     * Calls startWithCurrentUser only when a Parse user exists; onCreate reaches this only when
     * none does, so from there it does nothing.
     */
    private void login() {
        if (ParseUser.getCurrentUser() != null) {
            startWithCurrentUser();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);  // first you should call super

        try {
            int viewId = v.getId();
            // fetchIfNeeded may go to the server to read the admin flag. Admins get R.menu.menu
            // and others get menu_normal_user; any failure is printed and no items are added.
            if (viewId == R.id.lvChat && ParseUser.getCurrentUser() != null) {
                Boolean admin = ParseUser.getCurrentUser().fetchIfNeeded().getBoolean("admin");
                if (admin) {
                    getMenuInflater().inflate(R.menu.menu, menu);
                } else {
                    getMenuInflater().inflate(R.menu.menu_normal_user, menu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.position indexes mMessages, which is the adapter's own list, so the pressed row
        // maps to its message.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.view_profile:
                // Only senders with a profile image get the preview; otherwise the item is
                // consumed and nothing is shown.
                if (mMessages.get(info.position).getUser().getParseFile("image") != null) {
                    preview = true;
                    ad_image.setVisibility(View.VISIBLE);
                    note_chat_textview.setVisibility(View.GONE);
                    lvChat.setVisibility(View.GONE);
                    llSend.setVisibility(View.GONE);
                    image_preview.setVisibility(View.VISIBLE);
                    btClose.setVisibility(View.VISIBLE);
                    Picasso.with(getApplicationContext()).load(mMessages.get(info.position).getUser().getParseFile("image").getUrl()).into(image_preview);
                    // PhotoViewAttacher adds pinch zoom and panning to image_preview.
                    mAttacher = new PhotoViewAttacher(image_preview);
                }
                return true;
            case R.id.block:
                ParseUser curUser = ParseUser.getCurrentUser();
                // Flags the message row itself, not the user. The sender's own client turns this
                // into a user ban on its next poll in receiveMessage.
                ParseObject bannedMessage = ParseObject.createWithoutData(MyApplication.getConfigHelper().getTable(), mMessages.get(info.position).getObjectId());

                Log.e("object", ""+ mMessages.get(info.position).getObjectId());
                bannedMessage.put("banned",true);
                bannedMessage.put("banned_by",curUser);
                bannedMessage.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Saved successfully.
                            Log.e("object", "saved");
                            Toast.makeText(getApplicationContext(), "User has been banned", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Error Occurred", Toast.LENGTH_LONG).show();
                            // The save failed.
                        }
                    }
                });
                return true;
            case R.id.ignore:
                String userId = mMessages.get(info.position).getUserId();
                // Re-read from the prefs before appending so the stored value stays the source of
                // truth.
                ignore_ids = sharedPrefs.getString("ignore_ids", "");
                ignore_ids += userId;
                editor = sharedPrefs.edit();
                editor.putString("ignore_ids", ignore_ids);
                editor.commit();
                Toast.makeText(getApplicationContext(), mMessages.get(info.position).getUser().getUsername()+" Put in Ignore List", Toast.LENGTH_LONG).show();

                // With the config flag on, the ignore is announced in the public chat as a message
                // from the current user, after the same ban checks the send button runs; a banned
                // user ignores silently.
                if (MyApplication.getConfigHelper().getCheckIgnoreMessage()) {
                    try {
                        if (ParseUser.getCurrentUser().fetch().getBoolean("banned")) {
                            return true;
                        } else if (MyApplication.getConfigHelper().getCheckBanned_Ids1() && MyApplication.getConfigHelper().getBanned_Ids().contains(LoginActivity.id(getApplicationContext()))) {
                            return true;
                        } else if (MyApplication.getConfigHelper().getCheckBanned_Ids2() && MyApplication.getConfigHelper().getBanned_Ids2().contains(LoginActivity.id2())) {
                            return true;
                        } else if (MyApplication.getConfigHelper().getCheckBanned_Ids3() && MyApplication.getConfigHelper().getBanned_Ids3().contains(id3())) {
                            return true;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // A failed check is treated like a ban, so no announcement is posted.
                        return true;
                    }
                    Message message = new Message();
                    message.setUserId(sUserId);
                    message.setUser(ParseUser.getCurrentUser());
                    message.setApp();
                    message.setVersion();
                    message.setBody(mMessages.get(info.position).getUser().getUsername() + " Put in Ignore List");
                    // Or saveEventually(), if you need so.
                    message.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                        }
                    });
                }

                return true;
            case R.id.clear:
                // editor is the one created in onCreate or by an earlier write, so it is set by
                // the time this menu can be used.
                ignore_ids = "";
                editor.putString("ignore_ids", ignore_ids);
                editor.commit();
                Toast.makeText(getApplicationContext(), "  Ignore List Cleared", Toast.LENGTH_LONG).show();
                return true;
            case R.id.personal_message:
                // Opens TabsActivity with the sender's id as RECIPIENT_ID, the same route a plain
                // tap on a message can take.
                Intent i = new Intent(getApplicationContext(), TabsActivity.class);
                // referencing and passing the object
                i.putExtra("RECIPIENT_ID", mAdapter.getItem(info.position).getUserId());

                startActivity(i);
                return true;


            default:
                return super.onContextItemSelected(item);
        }
    }

    // Set up the UI logic and queries for the current user
    private void startWithCurrentUser() {
        try {
            // sUserId must be set before setupMessagePosting, because ChatAdapter receives it and
            // the click handlers compare message owners against it.
            sUserId = ParseUser.getCurrentUser().getObjectId();

            Log.e("getUsername", "getUsername"+ParseUser.getCurrentUser().getUsername());
            Log.e("sUserId", "sUserId"+sUserId);


            setupMessagePosting();
        } catch (Exception e) {
            Log.e("startWithCurrentUser", e.toString());
            e.printStackTrace();
        }
    }

    // Setup button event handler which posts the entered message to Parse
    private void setupMessagePosting() {
        try {
            image_preview = (ImageView) findViewById(R.id.image_preview);
            etMessage = (EditText) findViewById(R.id.etMessage);
            btSend = (Button) findViewById(R.id.btSend);
            btClose = (Button) findViewById(R.id.close);
            btImage = (Button) findViewById(R.id.btImage);
            lvChat = (ListView) findViewById(R.id.lvChat);
            llSend = (RelativeLayout) findViewById(R.id.llSend);
            // A long press on a row leads to onCreateContextMenu.
            registerForContextMenu(lvChat);

            mMessages = new ArrayList<>();
            // The adapter wraps mMessages itself, so receiveMessage updates this list and then
            // notifies the adapter.
            mAdapter = new ChatAdapter(ChatActivity.this,  sUserId, mMessages);

            ad_image = (ImageView) findViewById(R.id.ad_image);

            ad_image.setOnClickListener(new View.OnClickListener() {        @Override           public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MyApplication.getConfigHelper().getAdPackage(5)
                    ))); }    });
            // The ad image is loaded only when slot 3 is enabled and slot 5 has an image URL; a
            // click always opens slot 5's link.
            if(MyApplication.getConfigHelper().getAdShow(3) && MyApplication.getConfigHelper().getAdImage(5).length() > 0) {
                Picasso.with(getApplicationContext()).load(MyApplication.getConfigHelper().getAdImage(5)).into(ad_image);
            }

            lvChat.setAdapter(mAdapter);

            // A tap picks the first of four actions that applies. Your own message opens the
            // picker for a new profile picture, and a message with an image previews it. If the
            // draft does not contain the sender's name, a private chat opens; otherwise the name
            // is removed from the draft and the sender's profile picture is previewed. For
            // example, with the draft hi bob, tapping bob's text message cuts the draft to hi and
            // shows bob's picture if he has one.
            lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    if (mAdapter.getItem(i).getUserId().equals(sUserId)) {
                        // type is set before the permission request so that
                        // onRequestPermissionsResult and onActivityResult send the picked image to
                        // the profile.
                        type = PROFILE;
                        if (ContextCompat.checkSelfPermission(ChatActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                Toast.makeText(ChatActivity.this, "Allow access to your pictures to pick one", Toast.LENGTH_LONG).show();
                            }
                            ActivityCompat.requestPermissions(ChatActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        } else {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                            Toast.makeText(ChatActivity.this, "Upload Profile Picture", Toast.LENGTH_LONG).show();
                        }
                    } else if (mAdapter.getItem(i).getImage() != null) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                        preview = true;
                        ad_image.setVisibility(View.VISIBLE);
                        note_chat_textview.setVisibility(View.GONE);
                        lvChat.setVisibility(View.GONE);
                        llSend.setVisibility(View.GONE);
                        image_preview.setVisibility(View.VISIBLE);
                        btClose.setVisibility(View.VISIBLE);
                        Picasso.with(getApplicationContext()).load(mAdapter.getItem(i).getImage().getUrl()).into(image_preview);
                        mAttacher = new PhotoViewAttacher(image_preview);

                    } else if (!etMessage.getText().toString().contains(mAdapter.getItem(i).getUserName())) {
                        Intent intent = new Intent(getApplicationContext(), TabsActivity.class);
                        // referencing and passing the object
                        intent.putExtra("RECIPIENT_ID", mAdapter.getItem(i).getUserId());
                        startActivity(intent);
                    } else if (mAdapter.getItem(i).getUser().getParseFile("image") != null) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                        etMessage.setText(etMessage.getText().toString().replace(mAdapter.getItem(i).getUserName(), ""));
                        preview = true;
                        ad_image.setVisibility(View.VISIBLE);
                        note_chat_textview.setVisibility(View.GONE);
                        lvChat.setVisibility(View.GONE);
                        llSend.setVisibility(View.GONE);
                        image_preview.setVisibility(View.VISIBLE);
                        btClose.setVisibility(View.VISIBLE);
                        Picasso.with(getApplicationContext()).load(mAdapter.getItem(i).getUser().getParseFile("image").getUrl()).into(image_preview);
                        mAttacher = new PhotoViewAttacher(image_preview);
                    }
                }
            });

            // Undoes the preview layout; the note comes back only if one is configured.
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    preview = false;
                    ad_image.setVisibility(View.GONE);
                    if (!MyApplication.getConfigHelper().getNoteChat().equals("")) {
                        note_chat_textview.setVisibility(View.VISIBLE);
                    }
                    lvChat.setVisibility(View.VISIBLE);
                    llSend.setVisibility(View.VISIBLE);
                    image_preview.setVisibility(View.GONE);
                    btClose.setVisibility(View.GONE);
                }
            });

            btSend.setOnClickListener(new View.OnClickListener() {
                // When send button is clicked, create message object on Parse
                @Override
                public void onClick(View v) {
                    String data = etMessage.getText().toString();

                    // Empty text and a single space are ignored; other blank text goes on to
                    // saveLastMessage.
                    if (data.length() == 0 || data.equals(" ")) {
                        return;
                    } else if (!saveLastMessage(data)) {
                        return;
                    }

                    // The user's banned field is fetched fresh from the server. Then three
                    // configured id lists are matched against LoginActivity.id, LoginActivity.id2
                    // and the ANDROID_ID from id3, each only when its check flag is on. Any hit or
                    // error drops the message silently and keeps the draft.
                    try {
                        if (ParseUser.getCurrentUser().fetch().getBoolean("banned")) {
                            return;
                        } else if (MyApplication.getConfigHelper().getCheckBanned_Ids1() && MyApplication.getConfigHelper().getBanned_Ids().contains(LoginActivity.id(getApplicationContext()))) {
                            return;
                        } else if (MyApplication.getConfigHelper().getCheckBanned_Ids2() && MyApplication.getConfigHelper().getBanned_Ids2().contains(LoginActivity.id2())) {
                            return;
                        } else if (MyApplication.getConfigHelper().getCheckBanned_Ids3() && MyApplication.getConfigHelper().getBanned_Ids3().contains(id3())) {
                            return;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Log.e("setupMessagePosting", e1.toString());
                        return;
                    }

                    Message message = new Message();
                    message.setUserId(sUserId);
                    message.setUser(ParseUser.getCurrentUser());
                    message.setApp();
                    message.setVersion();
                    message.setBody(data);
                    // Or saveEventually(), if you need so.
                    message.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            receiveMessage();
                            refresh = false;
                        }
                    });

                    // The draft is cleared and btSend is disabled right away, before the save
                    // finishes; the next poll with count above 1 enables it again.
                    etMessage.setText("");
                    btSend.setEnabled(false);
                }
            });

            btImage.setOnClickListener(new View.OnClickListener() {
                // When image button is clicked, pick an image to post in the chat
                @Override
                public void onClick(View v) {
                    // type = CHAT makes the picked image a chat post.
                    type = CHAT;
                    if (ContextCompat.checkSelfPermission(ChatActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Toast.makeText(ChatActivity.this, "Allow access to your pictures to pick one", Toast.LENGTH_LONG).show();
                        }
                        ActivityCompat.requestPermissions(ChatActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("setupMessagePosting", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Request code for the storage permission. It shares the value 1 with SELECT_PICTURE, but
     * permission results and activity results arrive in different callbacks.
     */
    static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Returns the device's ANDROID_ID, which is matched against the third banned-id list.
     */
    public String id3() {
        String android_id = Settings.Secure.getString(getContentResolver(),
            Settings.Secure.ANDROID_ID);

        Log.d("Android", "Android ID : " + android_id);
        return android_id;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On grant, the picker opens directly; the handler that asked has already set
                    // type, so the result goes to the right place. A denial does nothing.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                }

                break;
            }
        }
    }

    // Query messages from Parse so we can load them into the chat adapter
    private void receiveMessage() {
        if (!MyApplication.getConfigHelper().getNoteChat().equals("")) {
            note_chat_textview.setVisibility(View.VISIBLE);
            note_chat_textview.setText(MyApplication.getConfigHelper().getNoteChat());
        }

        // When enabled, looks for any message of this user that someone flagged banned. Finding
        // one copies the flag and banned_by onto this user's _User row, which the send-side check
        // later reads through fetch.
        if (MyApplication.getConfigHelper().getCheckBanned()) {

            ParseQuery<ParseObject> query_banned = ParseQuery.getQuery(MyApplication.getConfigHelper().getTable());
            query_banned.whereEqualTo(USER_ID_KEY, sUserId);
            query_banned.whereEqualTo("banned", true);
            query_banned.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject msg, ParseException e) {
                    if (e == null) {
                        if (msg != null) {
                            ParseObject bannedUser = ParseObject.createWithoutData("_User", sUserId);
                            bannedUser.put("banned", true);
                            bannedUser.put("banned_by", msg.getParseUser("banned_by"));
                            bannedUser.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Saved successfully.
                                        Log.e("object", "user saved");
                                    } else {
                                        Log.e("object", "error" + e.getMessage());
                                        // The save failed.
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        // Fetches newest first, up to getChatLimit() rows, including each message's user so names
        // and profile images need no extra fetch.
        ParseQuery<Message> query = ParseQuery.getQuery(Message.class);
        // Configure limit and sort order
        query.setLimit(MyApplication.getConfigHelper().getChatLimit());

        query.orderByDescending("createdAt");
        query.include("user");
        // Only rows newer than date are fetched while the list holds fewer than 400 messages. At
        // 400 or more the filter is dropped and the latest page is fetched again; above 400 the
        // callback empties the list before adding that page.
        if (date != null && mMessages.size() < 400) {
            query.whereGreaterThan("createdAt", date);
        }

        // Optional filters on the version and app columns, each applied only when its config flag
        // is on.
        if (MyApplication.getConfigHelper().getCheckShowLatestVersion()) {
            query.whereGreaterThan("version", "7");
        }

        if (MyApplication.getConfigHelper().getCheckShowApp()) {
            query.whereGreaterThan("app", "1");
        }

        query.findInBackground(new FindCallback<Message>() {
            @Override
            public void done(List<Message> messages, ParseException e) {
                if (e == null) {
                    try {
                        if (messages != null && messages.size() > 0) {
                            // The list is still newest first here, so index 0 gives the newest
                            // createdAt; it must be read before the sort below reorders the list.
                            date = messages.get(0).getCreatedAt();
                            // Reorders by Message's own compareTo, reversed, before the page is
                            // appended.
                            Collections.sort(messages, Collections.reverseOrder());
                            if (!ignore_ids.equals("")) {
                                List<Message> toRemove = new ArrayList<>();
                                for (Message message : messages) {
                                    // Drop messages from ignored users
                                    if (ignore_ids.contains(message.getUserId())) {
                                        toRemove.add(message);
                                        Log.e("removed", message.getUserId());
                                    }
                                }
                                messages.removeAll(toRemove);
                            }

                            // Drops messages already in mMessages, judged by Message equality;
                            // this matters when the date filter is off and the same page comes
                            // back again.
                            if (MyApplication.getConfigHelper().getCheckDuplicate()) {

                                List<Message> toRemove2 = new ArrayList<>();

                                for (Message message : messages) {
                                    if (mMessages.contains(message)) {
                                        toRemove2.add(message);
                                        Log.e("removed2", message.getBody());
                                    }
                                }

                                if (toRemove2.size() > 0) {
                                    messages.removeAll(toRemove2);
                                }
                            }

                            // The first visible row and its pixel offset are saved before the data
                            // changes and restored after, so appending new messages does not move
                            // what the user is reading.
                            int lastViewedPosition = lvChat.getFirstVisiblePosition();
                            int top = (lvChat.getChildAt(0) == null) ? 0 : lvChat.getChildAt(0).getTop();
                            if (mMessages.size() > 400) {
                                mMessages.clear();
                            }
                            mMessages.addAll(messages);
                            mAdapter.notifyDataSetChanged();
                            lvChat.setSelectionFromTop(lastViewedPosition, top);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    Log.d("message", "Error: " + e.getMessage());

                }
            }
        });

    }

    /**
     * Only SELECT_PICTURE results are handled; any result other than OK, including a cancelled
     * picker, shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == SELECT_PICTURE) {
                    Uri imageUri = data.getData();
                    progress = new ProgressDialog(this);
                    progress.setTitle("Loading");
                    progress.setMessage("Wait while uploading...");
                    progress.show();

                    // Decodes at full size, then scales down in steps chosen by width. For
                    // example, a 2400 px wide image falls in the over-2000 band and is divided by
                    // 10 to 240 px; 800 px is divided by 3 to 266; 300 px or less is kept. Height
                    // is divided by the same factor, so the aspect ratio roughly holds.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    Log.e("img", bitmap.getWidth() + " resultCode ");
                    if (bitmap.getWidth() > 3000) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 15, bitmap.getHeight() / 15, false);
                    } else if (bitmap.getWidth() > 2000) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 10, bitmap.getHeight() / 10, false);
                    } else if (bitmap.getWidth() > 1000) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5, false);
                    } else if (bitmap.getWidth() > 600) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 3, bitmap.getHeight() / 3, false);
                    } else if (bitmap.getWidth() > 300) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 80; these bytes become the ParseFile below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] image = stream.toByteArray();
                    String filename = "profile.jpg";
                    if (type == CHAT) {
                        filename = "chat.jpg";
                    }
                    // Stored in the field because CheckImage, chat_image and save_profile all read
                    // file after the upload finishes.
                    this.file = new ParseFile(filename, image);
                    // Upload the file into Parse Cloud
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Toast.makeText(ChatActivity.this, "Error Occurred While uploading image ",
                                    Toast.LENGTH_LONG).show();
                                Log.e("image_error", e.getMessage());
                                hide();
                            } else {

                                // After a successful upload, the check flag for this type decides
                                // between screening with CheckImage first and posting at once.
                                if (type == CHAT) {
                                    if (MyApplication.getConfigHelper().getCheckMessageImage()) {
                                        new CheckImage().execute();
                                    } else {
                                        chat_image();
                                    }
                                } else if (type == PROFILE) {
                                    if (MyApplication.getConfigHelper().getCheckProfileImage()) {
                                        new CheckImage().execute();
                                    } else {
                                        save_profile();
                                    }
                                }
                            }
                            // The dialog is hidden when the upload ends, before any CheckImage
                            // screening finishes.
                            hide();
                        }
                    });
                }
            } else {
                Toast.makeText(this, "Image Not Uploaded ", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            hide();
            Toast.makeText(this, "Error Occured ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Posts the uploaded file as a chat message with an empty body, after the same ban checks as a
     * text send; a hit returns without posting.
     */
    public void chat_image() {
        try {
            if (ParseUser.getCurrentUser().fetch().getBoolean("banned")) {
                return;
            } else if (MyApplication.getConfigHelper().getCheckBanned_Ids1() && MyApplication.getConfigHelper().getBanned_Ids().contains(LoginActivity.id(getApplicationContext()))) {
                return;
            } else if (MyApplication.getConfigHelper().getCheckBanned_Ids2() && MyApplication.getConfigHelper().getBanned_Ids2().contains(LoginActivity.id2())) {
                return;
            } else if (MyApplication.getConfigHelper().getCheckBanned_Ids3() && MyApplication.getConfigHelper().getBanned_Ids3().contains(id3())) {
                return;
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
            return;
        }

        final Message message = new Message();
        message.setUserId(sUserId);
        message.setUser(ParseUser.getCurrentUser());
        message.setApp();
        message.setVersion();
        message.setBody("");
        message.setImage(file);
        // Or saveEventually(), if you need so.
        message.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // count is reset so the image button, disabled below, waits a full getImageShow()
                // cycle of polls before it comes back; the next poll also uses the shorter 10
                // second delay.
                count = 0;
                receiveMessage();
                refresh = false;
            }
        });

        etMessage.setText("");
        btImage.setEnabled(false);
    }

    /**
     * Sets the current user's image field to the uploaded file and also records it in an Images
     * row with the user id and type. The two saves are independent and have no order between them,
     * and only a successful user save shows a toast.
     */
    public void save_profile() {

        final ParseUser user = ParseUser.getCurrentUser();
        user.put("image", file);
        user.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Toast.makeText(ChatActivity.this, "Profile Picture Uploaded", Toast.LENGTH_LONG).show();
                }
            }
        });


        ParseObject po = new ParseObject("Images");
        po.put("userId", ParseUser.getCurrentUser().getObjectId());
        po.put("image", file);
        po.put("type", type);

        po.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {

            }
        });

    }


    /**
     * progress stays null until an image is picked, so it is checked before use.
     */
    public void hide() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.hide();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu uses the same R.menu.menu as the admin context menu; only its profile
        // item is handled here.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.profile:
                // type = PROFILE sends the picked image to the profile picture once the upload
                // finishes.
                type = PROFILE;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open preview; otherwise it starts MainActivty.
        if (preview) {
            preview = false;
            ad_image.setVisibility(View.GONE);
            if (!MyApplication.getConfigHelper().getNoteChat().equals("")) {
                note_chat_textview.setVisibility(View.VISIBLE);
            }
            lvChat.setVisibility(View.VISIBLE);
            llSend.setVisibility(View.VISIBLE);
            image_preview.setVisibility(View.GONE);
            btClose.setVisibility(View.GONE);
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivty.class);
            startActivity(i);
        }
    }

    /**
     * Screens the uploaded file with Clarifai on a background thread, then posts it from
     * onPostExecute on the main thread only if it passes.
     */
    class CheckImage extends AsyncTask<Void, Void, String> {

        String msg = "";
        // Whether a tag fell below the safe threshold; the upload is posted once, after the check.
        boolean belowSafe = false;

        @Override
        protected String doInBackground(Void... params) {
            try {
                Random r2 = new Random();
                // Picks one of ten configured credential pairs at random for this request; this
                // number2 is a local variable, separate from the field.
                int number2 = r2.nextInt(10);
                ClarifaiClient clarifai = new ClarifaiClient(MyApplication.getConfigHelper().getImageId(number2), MyApplication.getConfigHelper().getImageSecret(number2));
                // Recognition uses the uploaded file's URL, so it runs only after the upload has
                // finished; only the first result's tags are read.
                List<RecognitionResult> results = clarifai.recognize(new RecognitionRequest(file.getUrl()));

                for (Tag tag : results.get(0).getTags()) {
                    System.out.println(tag.getName() + ": " + tag.getProbability());
                    String tag_name = tag.getName();

                    double probability = tag.getProbability();
                    double safe = MyApplication.getConfigHelper().getSafe();
                    int comparison = Double.compare(probability, safe);
                    Log.e("tags", tag.getName() + ": " + tag.getProbability());


                    Log.e("retval", comparison + ": ");
                    // Each tag is compared with getSafe(). An nsfw tag above it nulls file, which
                    // blocks the post; any tag below it sets belowSafe; a tag exactly equal does
                    // neither. For example, with safe at 0.5, tags nsfw 0.9 and sfw 0.1 null the
                    // file, while sfw 0.95 and nsfw 0.05 keep it and set belowSafe.
                    if (comparison > 0 && tag_name.equals("nsfw")) {
                        Log.e("nsfw", probability + "");
                        file = null;
                        System.out.println("d1 is greater than d2");
                    } else if (comparison < 0) {
                        belowSafe = true;
                    }
                }
            } catch (final Exception ex) {
                // Any failure, including an empty result list, ends the loop and returns an error
                // text instead of the empty string.
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // An error text is shown as a toast and nothing is posted. Otherwise the file is
            // posted only if some tag was below the threshold and no nsfw tag nulled it, going to
            // the chat or the profile according to type.
            if (!msg.equals("")) {
                Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_LONG).show();
            } else if (belowSafe && file != null) {
                if (type == CHAT) {
                    chat_image();
                } else if (type == PROFILE) {
                    save_profile();
                }
            }
        }
    }
}
