/*
 * Runs a public wall that lists the ParseMessagePublic rows addressed to one user and lets the
 * signed-in user post there. onCreateView loads a banner ad, sets up the adapter, starts CheckData
 * to run populateMessageHistory once and wires the send button to sendMessage.
 * populateMessageHistory turns each row into a display item, taking the sender's name and picture
 * from the included s_user pointer, or from a second _User lookup that updates the item later.
 * sendMessage saves a new row, shows it at once as outgoing and clears the input. The list loads
 * only once per view and is not polled.
 */
package com.renrolix.chat.girlschat.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.parse.SaveCallback;

import java.util.List;

/**
 * Public wall of the user whose id arrives in the "recipientId" argument. It lists the
 * ParseMessagePublic rows addressed to that user and posts new ones there.
 */
public class FragmentPublicMessage extends Fragment {
	private String recipientId;
	private String currentUserId;
	private EditText messageBodyField;
	private String messageBody;

	private MessageService.MessageServiceInterface messageService;
	private ListView messagesList;
	private PublicMessageAdapter publicMessageAdapter;
	
	ProgressBar progressBar;
	
	
	protected ProgressDialog proDialog;
	
		
	private InterstitialAd interstitial;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		recipientId = getArguments().getString("recipientId");
		currentUserId = ParseUser.getCurrentUser().getObjectId();

		View myInflatedView = inflater.inflate(R.layout.messaging, container, false);
		
		AdView mAdView = (AdView) myInflatedView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		
	

		
        messagesList = (ListView)myInflatedView.findViewById(R.id.listMessages);
        
        publicMessageAdapter = new PublicMessageAdapter(getActivity());
        messagesList.setAdapter(publicMessageAdapter);
		
      
    // The history loads once here; new posts by others appear only when the view is created again.
    new CheckData().execute();

	
	

		messageBodyField = (EditText)myInflatedView.findViewById(R.id.messageBodyField);
		(myInflatedView.findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				sendMessage();
			}
		});

		
		return myInflatedView;
	}

	/**
	 * The query only starts here, and rows reach the adapter later in the callback on the main
	 * thread.
	 */
	private void populateMessageHistory() {



		ParseQuery<ParseObject> query = ParseQuery.getQuery("ParseMessagePublic");
		// Filtered on the wall owner alone, so posts from every sender are included.
		query.whereEqualTo("recipientId", recipientId);
		query.include("r_user");
		query.include("s_user");
		query.orderByAscending("createdAt");
		// Ascending with a limit of 100 gives the 100 oldest posts.
		query.setLimit(100);

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> messageList, ParseException e) {
				if (e == null) {
					for (int i = 0; i < messageList.size(); i++) {
						
					
						try {
						ParseMessagePublic m = new ParseMessagePublic(); 
						m.setMessageText(messageList.get(i).get("messageText").toString());
						m.setRecipientId(messageList.get(i).get("recipientId").toString());
						m.setSenderId(messageList.get(i).get("senderId").toString());
						
	                    // Because of include("s_user"), the sender's fields come back with the
	                    // row; if the pointer is null, the sender is fetched by senderId instead.
	                    if (messageList.get(i).getParseUser("s_user") != null) { 
	                    	m.setName(messageList.get(i).getParseUser("s_user").get("username").toString());
	                        if (messageList.get(i).getParseUser("s_user").getParseFile("image") != null ) {  
	                            
	                            m.setImage(messageList.get(i).getParseUser("s_user").getParseFile("image").getUrl());
	                            // These logs run only when the sender has an uploaded image.
	                            Log.e("name" , m.getName());
	                            Log.e("image" , m.getImage());
	                        } else if (messageList.get(i).getParseUser("s_user").get("image_url") != null
	                                && !messageList.get(i).getParseUser("s_user").get("image_url").toString().equals("")) {
	                            m.setImage(messageList.get(i).getParseUser("s_user").get("image_url").toString());
	                            
	                        }
	                    } else {
	                        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
	                        query.whereEqualTo("objectId", messageList.get(i).get("senderId").toString());
	                        // This lookup finishes after m has already been added to the adapter,
	                        // so the item first shows no name or image until notifyDataSetChanged
	                        // redraws it.
	                        query.findInBackground(new FindCallback<ParseObject>() {
	                            @Override
	                            public void done(List<ParseObject> users, ParseException e) {
	                                if (e == null) {
	                                    
	                                	try{
	                                		
	                                    
	                                	// An empty result makes get(0) throw, which the catch
	                                	// logs, leaving the item without a name.
	                                	m.setName(users.get(0).get("username").toString());
	                                	
	                                	
	                                
	                                   
	                                    if(users.get(0).getParseFile("image") != null){
	                                	 
	                                    	m.setImage(users.get(0).getParseFile("image").getUrl().toString());
	                                    	
	                                    }
	                                    else if (users.get(0).get("image_url") != null
	                                            && !users.get(0).get("image_url").toString().equals("")) {
	                                    	
	                                    	m.setImage(users.get(0).get("image_url").toString());
	                                    
	                                    }
	                                    publicMessageAdapter.notifyDataSetChanged();
	                                }catch (Exception e1) {
	                                		e1.printStackTrace();
	                                	}
	                                	
	                                	
	                                }
	                            }
	                        });
	                         
	                    }
						
						// Posts by the signed-in user show as outgoing and all others are given
						// direction 0.
						if (messageList.get(i).get("senderId").toString().equals(currentUserId)) {
							
							
							publicMessageAdapter.addMessage(m, PublicMessageAdapter.DIRECTION_OUTGOING);
						} else {
							
							publicMessageAdapter.addMessage(m, 0);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				}
			}
		});
	}

	/**
	 * An empty input shows a toast and saves nothing.
	 */
	private void sendMessage() {
		messageBody = messageBodyField.getText().toString();
		if (messageBody.isEmpty()) {
			Toast.makeText(getActivity().getApplicationContext(), "Please enter a message", Toast.LENGTH_LONG).show();
			return;
		}

		
		
		ParseObject parseMessage = new ParseObject("ParseMessagePublic");
		parseMessage.put("senderId", currentUserId);
		parseMessage.put("recipientId", recipientId);
		parseMessage.put("messageText", messageBody);
		parseMessage.put("s_user", ParseUser.getCurrentUser());
		try {
			// A blocking fetch of the wall owner; if it throws, the row is saved without r_user.
			parseMessage.put("r_user", ParseUser.getQuery().get(recipientId));
		} catch (ParseException e) {
			e.printStackTrace();
		}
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
	
		// The message is shown before the save completes; a failed save is told to the user.
		publicMessageAdapter.addMessage(m, PublicMessageAdapter.DIRECTION_OUTGOING);
		parseMessage.saveInBackground(new SaveCallback(){

			 @Override
			    public void done(ParseException saveException) {
				if (saveException != null) {
					Toast.makeText(messagesList.getContext(), "Message not sent", Toast.LENGTH_LONG).show();
				}

			}});
	
		// Cleared as soon as the save has started, without waiting for its result.
		messageBodyField.setText("");
	}

	/**
	 * Empty hooks that CheckData calls before and after loading.
	 */
	protected void startLoading() {
		
	}

	protected void stopLoading() {
		
	}

	/**
	 * doInBackground only starts the query, so onPostExecute runs once the query has started, not
	 * when its rows arrive.
	 */
	class CheckData  extends AsyncTask<Void, Void, String> { 
		@Override
		protected String doInBackground(Void... params) {
			startLoading();
			populateMessageHistory();
		
			return "";
		}
		
		protected void onPostExecute(String msg) { 
			stopLoading();
			
		}
	}
}
