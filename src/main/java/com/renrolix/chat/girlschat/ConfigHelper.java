/*
 * Serves the admin's chat settings from the Parse config the SDK last fetched. fetchConfig only
 * starts an asynchronous fetch. Every getter then reads ParseConfig.getCurrentConfig() afresh, so
 * a getter called before the fetch finishes reads the cached or empty config and returns its
 * default. The string and bool helpers fix the defaults at "" and false, while getters that need
 * other defaults call the config directly. Numbered keys are built by appending the number to a
 * fixed prefix, so getImageId(2) reads imageId2.
 */
package com.renrolix.chat.girlschat;

import android.util.Log;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

/**
 * The admin's settings, kept in the Parse Server's config (PUT /parse/config with the master key).
 * Each getter reads the key named like it without "get"; a key the server lacks gives false, "" or
 * 0, but the table, the chat limit and the image interval, whose defaults run an open chat.
 */
public class ConfigHelper {

    /**
     * Starts the fetch and returns at once. A successful result needs no handling here, because
     * the SDK stores it as the current config that config() reads. A failure is only logged, so
     * the getters keep serving whatever config was current before.
     */
    public void fetchConfig() {
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e != null) {
                    Log.e("ConfigHelper", "config not fetched: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Looked up on every call rather than kept in a field, so a fetch that completes later is seen
     * by the next getter without any other change.
     */
    private ParseConfig config() {
        return ParseConfig.getCurrentConfig();
    }

    private String string(String key) {
        return config().getString(key, "");
    }

    private boolean bool(String key) {
        return config().getBoolean(key, false);
    }

    public String getNoteChat() { return string("noteChat"); }
    public String getTable() { return config().getString("table", "Message"); }
    public int getChatLimit() { return config().getInt("chatLimit", 100); }
    public int getImageShow() { return config().getInt("imageShow", 1); }
    public double getSafe() { return config().getDouble("safe", 0); }

    public boolean getCheckBanned() { return bool("checkBanned"); }
    public boolean getCheckMessage() { return bool("checkMessage"); }
    public boolean getAllowImage() { return bool("allowImage"); }
    public boolean getAllowImageUser() { return bool("allowImageUser"); }
    public boolean getCheckMessageImage() { return bool("checkMessageImage"); }
    public boolean getCheckProfileImage() { return bool("checkProfileImage"); }
    public boolean getCheckIgnoreMessage() { return bool("checkIgnoreMessage"); }
    public boolean getCheckDuplicate() { return bool("checkDuplicate"); }
    public boolean getCheckShowLatestVersion() { return bool("checkShowLatestVersion"); }
    public boolean getCheckShowApp() { return bool("checkShowApp"); }

    public String getAbuseString1() { return string("abuseString1"); }
    public String getAbuseString2() { return string("abuseString2"); }
    public String getAbuseString3() { return string("abuseString3"); }
    public String getAbuseString4() { return string("abuseString4"); }
    public String getAbuseString5() { return string("abuseString5"); }
    public String getAbuseString6() { return string("abuseString6"); }
    public String getAbuseString7() { return string("abuseString7"); }
    public String getAbuseString8() { return string("abuseString8"); }
    public String getAbuseString9() { return string("abuseString9"); }
    public String getAbuseString10() { return string("abuseString10"); }
    public String getAbuseString11() { return string("abuseString11"); }
    public String getAbuseString12() { return string("abuseString12"); }

    public String getBannedString1() { return string("bannedString1"); }
    public String getBannedString2() { return string("bannedString2"); }
    public String getBannedString3() { return string("bannedString3"); }
    public String getBannedString4() { return string("bannedString4"); }

    public boolean getCheckBanned_Ids1() { return bool("checkBanned_Ids1"); }
    public boolean getCheckBanned_Ids2() { return bool("checkBanned_Ids2"); }
    public boolean getCheckBanned_Ids3() { return bool("checkBanned_Ids3"); }
    public String getBanned_Ids() { return string("banned_Ids"); }
    public String getBanned_Ids2() { return string("banned_Ids2"); }
    public String getBanned_Ids3() { return string("banned_Ids3"); }

    /**
     * n is appended as plain decimal digits with no padding, so n = 5 reads imageId5, and
     * getAdImage(5) reads adImage5, the key the test config sets.
     */
    public String getImageId(int n) { return string("imageId" + n); }
    public String getImageSecret(int n) { return string("imageSecret" + n); }
    public boolean getAdShow(int n) { return bool("adShow" + n); }
    public String getAdImage(int n) { return string("adImage" + n); }
    public String getAdPackage(int n) { return string("adPackage" + n); }
}
