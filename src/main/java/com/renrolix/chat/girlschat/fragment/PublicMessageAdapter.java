/*
 * Inherits all of the row logic unchanged, so any change to PersonalMessageAdapter also changes
 * the public wall.
 */
package com.renrolix.chat.girlschat.fragment;

import android.app.Activity;

/** The public wall's rows, shown as the personal chat shows its own. */
public class PublicMessageAdapter extends PersonalMessageAdapter {

    public PublicMessageAdapter(Activity activity) {
        super(activity);
    }
}
