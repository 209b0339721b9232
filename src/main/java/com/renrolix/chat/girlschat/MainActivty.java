/*
 * Shows the main layout and wires its single button to start ChatActivity on top of this screen.
 * It keeps no state, so coming back to it just shows the same layout.
 */
package com.renrolix.chat.girlschat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.parsechat.ChatActivity;

/** The screen after login, and where the chat room's back leads: its button opens the room. */
public class MainActivty extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivty.this, ChatActivity.class));
            }
        });
    }
}
