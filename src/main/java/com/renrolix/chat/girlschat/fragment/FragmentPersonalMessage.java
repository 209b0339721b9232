/*
 * Runs a one-to-one chat screen between the signed-in user and the user whose id arrives in the
 * "recipientId" argument, storing each message as a ParseMessage row. onCreateView binds to
 * MessageService, loads both users' names and pictures, wires the send button and starts a Handler
 * loop that calls populateMessageHistory. A send saves the row, shows it at once as outgoing and
 * hands the text to the bound service. The service's listener bumps count when a send is confirmed
 * and fires a push request when asked for push data. The shared date field lets later polls fetch
 * only newer rows, and onDestroyView stops the loop, drops the listener and unbinds.
 */
package com.renrolix.chat.girlschat.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.renrolix.chat.R;
import com.renrolix.chat.girlschat.MessageService;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.messaging.Message;
import com.sinch.android.rtc.messaging.MessageClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.MessageDeliveryInfo;
import com.sinch.android.rtc.messaging.MessageFailureInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class FragmentPersonalMessage extends Fragment {
	
	private String recipientId;
	private String currentUserId;
	private EditText messageBodyField;
	private String messageBody;
	private MessageService.MessageServiceInterface messageService;
	private ServiceConnection serviceConnection = new MyServiceConnection();
	private MessageClientListener messageClientListener = new MyMessageClientListener();
	private ListView messagesList;
	private PersonalMessageAdapter personalMessageAdapter;
	/**
	 * The two users' pictures and names. They stay "" when no picture is set or the lookup fails.
	 */
	private String lastMessage = "";
	private String recipientImage = "";
	private String recipientUsername = "";
	private String currentUserImage = "";
	private String currentUsername = "";
	/**
	 * createdAt of the newest message loaded so far. It is null until the first poll of each new
	 * view returns, so that poll fetches the full history into the view's new adapter.
	 */
	Date date;
	ParseUser rec_user;
	
	private InterstitialAd interstitial;
	
	
	/**
	 * Reset to 0 on each send click and incremented in onMessageSent, so it counts sent
	 * confirmations since the last click.
	 */
	int count = 0;
	private Handler handler = new Handler();
	
	/**
	 * 0 until the first poll runs, then fixed at 20.
	 */
	int delaySeconds = 0;
	
	
	
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// Polls for new messages every 20 seconds.
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			populateMessageHistory();
			// 20 * 1000 = 20000 ms pass before the next poll. The first run is posted 100 ms after
			// the view is created.
			delaySeconds = 20;
			handler.postDelayed(this, delaySeconds * 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		recipientId = getArguments().getString("recipientId");
		currentUserId = ParseUser.getCurrentUser().getObjectId();

		View myInflatedView = inflater.inflate(R.layout.messaging, container, false);
		
		AdView mAdView = (AdView) myInflatedView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		Random r = new Random();
		// nextInt(3) yields 0, 1 or 2 and only 1 loads an interstitial, so about one view in three
		// shows one.
		int i = r.nextInt(3);
		
		if(i == 1){
			
		interstitial = new InterstitialAd(getActivity().getApplicationContext());
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitial.loadAd(adRequest);
        // The listener shows the ad as soon as it reports loaded; a failed load is ignored.
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {

                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
              }

              @Override
              public void onAdFailedToLoad(int errorCode) {
              }

        });
		
		}
		
		

	
		Context appContext = getActivity().getApplicationContext();

		
		

		// Bound through the application context, so onDestroyView must unbind through that same
		// context, which it does.
		appContext.bindService(new Intent(appContext, MessageService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);

		
		
		
        messagesList = (ListView)myInflatedView.findViewById(R.id.listMessages);
        
        personalMessageAdapter = new PersonalMessageAdapter(getActivity());
        messagesList.setAdapter(personalMessageAdapter);
        date = null;
		
		try {
			
	

            if (ParseUser.getCurrentUser().getParseFile("image") != null ) {
                this.currentUserImage = ParseUser.getCurrentUser().getParseFile("image").getUrl().toString();
            } else if ((ParseUser.getCurrentUser().get("image_url") != null)
                    && !ParseUser.getCurrentUser().get("image_url").toString().equals("")) {
                this.currentUserImage = ParseUser.getCurrentUser().get("image_url").toString();
            }
            currentUsername = ParseUser.getCurrentUser().getUsername();
            
            // If this lookup throws, rec_user stays null and the recipient's fields stay "".
            rec_user = ParseUser.getQuery().get(recipientId);
           

            if (rec_user.getParseFile("image") != null ) {
                this.recipientImage = rec_user.getParseFile("image").getUrl().toString();
            } else if ((rec_user.get("image_url") != null)
                    && !rec_user.get("image_url").toString().equals("")) {
                this.recipientImage = rec_user.get("image_url").toString();
            }
            recipientUsername = rec_user.getUsername();

		} catch (ParseException e)  {
			e.printStackTrace();
		}
		
		messageBodyField = (EditText)myInflatedView.findViewById(R.id.messageBodyField);
		(myInflatedView.findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The same emptiness check runs again in sendMessage, which re-reads the field.
				messageBody = messageBodyField.getText().toString();

				if (messageBody.isEmpty()) {
					Toast.makeText(getActivity().getApplicationContext(), "Please enter a message", Toast.LENGTH_LONG).show();
					return;
				}
				
				count = 0;
				
				ParseObject parseMessage = new ParseObject("ParseMessage");
				parseMessage.put("senderId", currentUserId);
				parseMessage.put("recipientId", recipientId);
				parseMessage.put("messageText", messageBody);
				parseMessage.put("s_user", ParseUser.getCurrentUser());
				parseMessage.put("r_user", rec_user);
				// Saved with no callback, so a failed save is neither reported nor retried, and
				// the row stays on screen.
				parseMessage.saveInBackground();
				ParseMessagePublic m = new ParseMessagePublic(); 
				m.setMessageText(messageBody);
				m.setRecipientId(recipientId);
				m.setSenderId(currentUserId);
				
				  if (ParseUser.getCurrentUser().getParseFile("image") != null ) {
		                m.setImage(ParseUser.getCurrentUser().getParseFile("image").getUrl());
		            } else if (ParseUser.getCurrentUser().get("image_url") != null
		                    && !ParseUser.getCurrentUser().get("image_url").toString().equals("")) {
		               
		                m.setImage(ParseUser.getCurrentUser().get("image_url").toString());
		            }
				  m.setName(ParseUser.getCurrentUser().getUsername());
				 
				personalMessageAdapter.addMessage(m, PersonalMessageAdapter.DIRECTION_OUTGOING);
				
			// Must come after the local echo because sendMessage clears the input field.
			sendMessage();
				

			}
		});
		// The first poll runs after 100 ms, and each later poll is scheduled by the runnable
		// itself.
		handler.postDelayed(runnable, 100);
		
		return myInflatedView;
}

	@Override
	public void onDestroyView() {
		// Without this the runnable would keep rescheduling itself after the view is gone.
		handler.removeCallbacks(runnable);
		if (messageService != null) {
			messageService.removeMessageClientListener(messageClientListener);
		}
		getActivity().getApplicationContext().unbindService(serviceConnection);
		super.onDestroyView();
	}

	
	/**
	 * Each poll appends to the adapter without clearing it, so only the date filter keeps rows
	 * from being added twice.
	 */
	private void populateMessageHistory() {
		
		String[] userIds = {currentUserId, recipientId};
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ParseMessage");
		// Both fields are limited to the pair of ids, which matches messages sent in either
		// direction between the two users.
		query.whereContainedIn("recipientId", Arrays.asList(userIds));
		query.whereContainedIn("senderId", Arrays.asList(userIds));
		query.include("r_user");
		query.include("s_user");
		// Later polls return only rows newer than the last loaded one and sent by the other party,
		// because the user's own sends were already added locally on click.
		if(date != null){
			query.whereGreaterThan("createdAt", date);
			query.whereNotEqualTo("senderId", currentUserId);
			
		}
		// Ascending with a limit of 400 means the first load holds at most the 400 oldest rows;
		// later polls resume after the last createdAt loaded.
		query.setLimit(400);
		query.orderByAscending("createdAt");
		
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> messageList, ParseException e) {
				if (e == null) {
					
					
					
				
					for (int i = 0; i < messageList.size(); i++) {
						
						try {
							// Set before the fields are read, so a row that fails below still
							// moves the cursor; with ascending order the last row leaves date at
							// the newest createdAt.
							date = messageList.get(i).getCreatedAt();
							ParseMessagePublic m = new ParseMessagePublic(); 
							// A missing field makes toString throw, and the catch below skips only
							// that row.
							m.setMessageText(messageList.get(i).get("messageText").toString());
							m.setRecipientId(messageList.get(i).get("recipientId").toString());
							m.setSenderId(messageList.get(i).get("senderId").toString());
							
							
							if(messageList.get(i).get("senderId").toString().equals(currentUserId)) {
							
							m.setImage(currentUserImage);
							
							m.setName(currentUsername);
							
							personalMessageAdapter.addMessage(m, PersonalMessageAdapter.DIRECTION_OUTGOING);
							}
							else {
								m.setImage(recipientImage);
								m.setName(recipientUsername);
								
								// 0 is passed as the direction for messages from the other party.
								personalMessageAdapter.addMessage(m, 0);
							}
							
						}  catch (Exception e1) {
							 e1.printStackTrace();
							}
					}
				}
			}
		});
	}

	/**
	 * The Parse row is the stored copy; this only forwards the text through the messaging service
	 * and then empties the input.
	 */
	private void sendMessage() {
		messageBody = messageBodyField.getText().toString();
		if (messageBody.isEmpty()) {
			Toast.makeText(getActivity().getApplicationContext(), "Please enter a message", Toast.LENGTH_LONG).show();
			return;
		}

		// Until the service has connected, the message goes only to Parse, where the other party's
		// poll finds it.
		if (messageService != null) {
			messageService.sendMessage(recipientId, messageBody);
		}
		messageBodyField.setText("");
	}


	
	
	/**
	 * Keeps messageService set only while the service is bound, and sendMessage checks it for
	 * null.
	 */
	private class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The listener is registered on every connection and removed when the view is destroyed.
			messageService = (MessageService.MessageServiceInterface) iBinder;
			messageService.addMessageClientListener(messageClientListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			messageService = null;
		}
	}

	/**
	 * Only onMessageSent and onShouldSendPushData act; the other callbacks are empty.
	 */
	private class MyMessageClientListener implements MessageClientListener {
		@Override
		public void onMessageFailed(MessageClient client, Message message, MessageFailureInfo failureInfo) {
		}

		@Override
		public void onIncomingMessage(MessageClient client, Message message) {
			
		
		}

		@Override
		public void onMessageSent(MessageClient client, Message message, String recipientId) {
			
			count = count + 1;
		}

		@Override
		public void onMessageDelivered(MessageClient client, MessageDeliveryInfo deliveryInfo) {
		}

		@Override
		public void onShouldSendPushData(MessageClient client, Message message, List<PushPair> pushPairs){
		
			

			// Only the first push pair is used, and its bytes become the registration id using the
			// platform's default charset.
			final String regId = new String(pushPairs.get(0).getPushData());

			// Runs the HTTP POST off the main thread, because the callback can arrive on it.
			class SendPushTask extends AsyncTask<Void, Void, Void> {
				
				
				@Override
				protected Void doInBackground(Void... params) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost("https://push.example/?reg_id=" + regId);

					HttpResponse response;
					try {
						response = httpclient.execute(httppost);

						ResponseHandler<String> handler = new BasicResponseHandler();
						// BasicResponseHandler throws HttpResponseException, a
						// ClientProtocolException, for a status of 300 or above, so such replies
						// are logged below instead of their body.
						String body = handler.handleResponse(response);

						Log.d("HttpResponse", body);
					} catch (ClientProtocolException e) {
						Log.d("ClientProtocolException", e.toString());
					} catch (IOException e) {
						Log.d("IOException", e.toString());
					}

					return null;
				}
			}

			new SendPushTask().execute();
		
		}
	}}
