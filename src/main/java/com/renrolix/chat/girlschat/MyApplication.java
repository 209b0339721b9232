/*
 * Runs once per process, before any activity. The Message subclass is registered before
 * Parse.initialize, as the SDK expects. The single ConfigHelper is then created and its first
 * fetch started. The static getter hands that one instance to every screen. Nothing waits for the
 * fetch, so early readers get the getters' defaults.
 */
package com.renrolix.chat.girlschat;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;
import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.parsechat.Message;

/**
 * Registers the Parse subclasses, connects to the Parse Server named in the resources and starts
 * fetching the server's config, which the config helper then serves to the screens.
 */
public class MyApplication extends Application {
    private static ConfigHelper configHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        ParseObject.registerSubclass(Message.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        configHelper = new ConfigHelper();
        configHelper.fetchConfig();
    }

    public static ConfigHelper getConfigHelper() {
        return configHelper;
    }
}
