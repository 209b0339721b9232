/*
 * Copies the RECIPIENT_ID extra into one Bundle under "recipientId" and passes that same Bundle to
 * both tabs, so the two fragments read the same user's id. The tab host creates each fragment from
 * its class, with those arguments, through the support fragment manager.
 */
package com.renrolix.chat.girlschat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.fragment.FragmentPersonalMessage;
import com.renrolix.chat.girlschat.fragment.FragmentPublicMessage;

/** The tabs of one user, whose id arrives as RECIPIENT_ID: a personal chat and a public wall. */
public class TabsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        Bundle args = new Bundle();
        args.putString("recipientId", getIntent().getStringExtra("RECIPIENT_ID"));

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup runs before any addTab, so the host has its fragment manager and the tabcontent
        // container to place fragments into.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("personal").setIndicator(getString(R.string.tab_personal)),
                FragmentPersonalMessage.class, args);
        tabHost.addTab(tabHost.newTabSpec("public").setIndicator(getString(R.string.tab_public)),
                FragmentPublicMessage.class, args);
    }
}
