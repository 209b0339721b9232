/*
 * Binds a list of chat messages to rows of a list view, one row per message. getView reuses
 * recycled rows through a ViewHolder kept in each row's tag, then shows either the message's
 * image, loaded by Picasso, or its text body, along with the sender's name and a profile picture.
 * The picture comes from the sender's uploaded file, else a stored image URL, else an identicon
 * URL that getProfileUrl derives from the user id.
 */
package com.renrolix.chat.girlschat.parsechat;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.chat.R;
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

@SuppressWarnings("ALL")
public class ChatAdapter extends ArrayAdapter<Message> {
  Context context;
  private String mUserId;
  public ChatAdapter(Context context, String userId, List<Message> chatMessages) {
    // Passes 0 as the layout resource because getView inflates its own row layout.
    super(context, 0, chatMessages);
    this.context = context;
    this.mUserId = userId;
  }




  /**
   * Caches the child views of one row so a recycled row skips the findViewById lookups.
   */
  final class ViewHolder {
    public TextView userNameLeft;
    public ImageView imageLeft;
    public ImageView message_image;
    public LinearLayout message_row;
    public TextView body;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_item, parent, false);

      holder = new ViewHolder();

      holder.imageLeft = (ImageView) convertView.findViewById(R.id.ivProfileLeft);
      holder.message_row = (LinearLayout) convertView.findViewById(R.id.message_row);
      holder.message_image = (ImageView) convertView.findViewById(R.id.message_image);
      holder.userNameLeft = (TextView) convertView.findViewById(R.id.tvNameLeft);
      holder.body = (TextView) convertView.findViewById(R.id.tvBody);

      convertView.setTag(holder);
    }

    Message chatMessage = getItem(position);

    // Works both for a freshly inflated row and a recycled one, since the holder was attached with
    // setTag at inflation.
    holder = (ViewHolder) convertView.getTag();

    // Messages carrying an image are shown as an image instead of text
    boolean hasImage=true;
    if(chatMessage.getImage()==null)
      hasImage=false;




    // These are reset on every bind because a recycled row may still hold settings from the
    // message it showed before.
    holder.imageLeft.setVisibility(View.VISIBLE);
    holder.body.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

    final ImageView profileView = holder.imageLeft;
    final ImageView message_image = holder.message_image;
    final TextView txtName= holder.userNameLeft;
    final TextView txtBody= holder.body;
    try {
      if(hasImage) {
        // Both branches set both visibilities so a recycled row never keeps the image or text
        // state of its previous message.
        holder.message_image.setVisibility(View.VISIBLE);
        txtBody.setVisibility(View.GONE);
        Picasso.with(getContext()).load(chatMessage.getImage().getUrl())
            .into(message_image);
      }else{
        holder.message_image.setVisibility(View.GONE);
        txtBody.setVisibility(View.VISIBLE);
      }
        // A null name is cleared to an empty string so a recycled row does not keep the previous
        // sender's name.
        if(chatMessage.getUserName()!=null)
          txtName.setText(chatMessage.getUserName());
        else
          txtName.setText("");
        txtBody.setText(chatMessage.getBody());
        // The uploaded file takes precedence; a null or empty image_url falls through to the
        // identicon.
        if(chatMessage.getUser().getParseFile("image")!=null){
          Picasso.with(getContext()).load(chatMessage.getUser().getParseFile("image").getUrl()).into(profileView);
        }
        else
        if(chatMessage.getUser().get("image_url")!=null&&!chatMessage.getUser().get("image_url").toString().equals("")){
          Picasso.with(getContext()).load(chatMessage.getUser().get("image_url").toString()).into(profileView);
        }else {
          Picasso.with(getContext()).load(getProfileUrl(chatMessage.getUserId())).into(profileView);
        }

    } catch (Exception e) {
      // Any exception while binding is only logged, and the row is returned with whatever was set
      // before it.
      Log.e("Exception",e.toString()+ "");
      e.printStackTrace();
    }

    return convertView;
  }




  /**
   * Builds an identicon avatar URL from the MD5 of the user id, as 32 hex digits. If hashing
   * throws, the URL is built with an empty hash.
   */
  private static String getProfileUrl(final String userId) {
    String hex = "";
    try {
      final MessageDigest digest = MessageDigest.getInstance("MD5");
      final byte[] hash = digest.digest(userId.getBytes());
      // Signum 1 reads the digest as a non-negative number, so the hex has no minus sign.
      final BigInteger bigInt = new BigInteger(1, hash);
      // Pads to 32 digits, since BigInteger drops leading zero bytes: a digest starting with byte
      // 0x0a still yields a string starting "0a".
      hex = String.format("%032x", bigInt);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "http://www.gravatar.com/avatar/" + hex + "?d=identicon";
  }
}
