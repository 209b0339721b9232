/*
 * Keeps two parallel lists, messages and directions. addMessage appends to both together, so index
 * i of one always pairs with index i of the other. getView re-binds every view it touches on each
 * call, including clearing the picture when a message has none, because ListView hands back
 * recycled rows. Each add calls notifyDataSetChanged, so the attached list redraws after every
 * message.
 */
package com.renrolix.chat.girlschat.fragment;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.chat.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a tab: direction 1 is the current user's own message, shown on the right, and 0
 * another user's, shown on the left, each with the sender's name, text and picture.
 */
public class PersonalMessageAdapter extends BaseAdapter {
    /**
     * getView compares only against this constant, so any direction other than 1, not just 0, is
     * drawn on the left.
     */
    public static final int DIRECTION_OUTGOING = 1;

    private final List<ParseMessagePublic> messages = new ArrayList<>();
    private final List<Integer> directions = new ArrayList<>();
    private final Activity activity;

    public PersonalMessageAdapter(Activity activity) {
        this.activity = activity;
    }

    public void addMessage(ParseMessagePublic message, int direction) {
        messages.add(message);
        directions.add(direction);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ParseMessagePublic getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id. It stays stable because addMessage only ever
        // appends.
        return position;
    }

    public int getDirection(int position) {
        return directions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with attachToRoot false so the ListView adds the row itself. A recycled row
            // skips this step and is re-bound below.
            convertView = LayoutInflater.from(activity).inflate(R.layout.message_row, parent, false);
        }
        ParseMessagePublic message = getItem(position);
        ((LinearLayout) convertView.findViewById(R.id.message_row)).setGravity(
                getDirection(position) == DIRECTION_OUTGOING ? Gravity.RIGHT : Gravity.LEFT);
        ((TextView) convertView.findViewById(R.id.txtSender)).setText(message.getName());
        ((TextView) convertView.findViewById(R.id.txtText)).setText(message.getMessageText());

        ImageView picture = (ImageView) convertView.findViewById(R.id.imgSender);
        if (message.getImage() != null && !message.getImage().isEmpty()) {
            Picasso.with(activity).load(message.getImage()).into(picture);
        } else {
            // Cleared explicitly because a recycled row may still show the previous message's
            // picture.
            picture.setImageDrawable(null);
        }
        return convertView;
    }
}
