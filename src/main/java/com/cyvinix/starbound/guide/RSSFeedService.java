/*
 * Fetches an RSS feed in the background, stores its items through the news post content provider
 * and then tells the user what arrived. onHandleIntent copies the feed URL and request flags into
 * fields, then getNewsPostsFromFeed parses items into NewsPost objects, inserts them, counts
 * unread rows and picks how to report. When the app is not in the foreground it shows a
 * notification. When it is, a toast appears only for app-start or manual-refresh runs. Toasts go
 * through the Handler built in onCreate, and a manual refresh also signals the ResultReceiver from
 * the intent.
 */
package com.cyvinix.starbound.guide;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.cyvinix.starbound.guide.contentproviders.NewsPostContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSFeedService extends IntentService {

	/**
	 * Items parsed in the current run; onHandleIntent replaces it with a new list for every
	 * intent, so earlier runs never carry over.
	 */
	ArrayList <NewsPost> m_newsposts;
	/**
	 * Built in onCreate, which runs on the main thread, so toasts posted to it are shown from
	 * there and not from the worker thread.
	 */
	Handler mHandler;
	String feedURL;
	/**
	 * Assigned only when the intent is a manual refresh.
	 */
	ResultReceiver mReceiver;
	Boolean isManualRefresh;
	Boolean isFromAppStart;

	public RSSFeedService() {
       // The name is used for the worker thread that handles intents one at a time.
       super("RSS Feed Service");
    }

	@Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	feedURL = intent.getStringExtra("FeedURL");
    	
        // The alarm flag only adds a log line; it does not change the work done.
        if (intent.getBooleanExtra("isFromAlarm", false)) {
        	Log.d("StarboundGuideAlarm", "Retrieve news alarm fired.");
        }
        isManualRefresh = intent.getBooleanExtra("isManualRefresh", false);
        isFromAppStart = intent.getBooleanExtra("isFromAppStart", false);
        if (isManualRefresh) {
        	mReceiver = intent.getParcelableExtra("Receiver");
        }
        
    	m_newsposts = new ArrayList<>();
    	getNewsPostsFromFeed();
    }

    private void getNewsPostsFromFeed() {
        // Set only after the whole document parses without an exception. When no post is added, it
        // picks no_new_posts over load_failed for the toast.
        boolean feedRead = false;
		try {
			URL url = new URL(feedURL);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces off, prefixed tags arrive under their full names, which is why the
			// comparisons below match "dc:creator" and "content:encoded".
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(this.getInputStream(url), "UTF-8");
			int eventType = xpp.getEventType();
	        NewsPost post = null;
	        Boolean insideItem = false;
	        // A START_TAG for item opens a new post, child tags inside it fill fields from their
	        // text via nextText, and the closing item tag adds the post to the list. insideItem
	        // keeps the channel's own title and link from touching a null post.
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equalsIgnoreCase("item")) {
						insideItem = true;
						post = new NewsPost();
					} else if (xpp.getName().equalsIgnoreCase("title")) {
						if (insideItem) {
                            post.setPostTitle(xpp.nextText());
						}
					} else if (xpp.getName().equalsIgnoreCase("link")) {
						if (insideItem) {
                            post.setPostURI(xpp.nextText());
						}
					} else if (xpp.getName().equalsIgnoreCase("pubDate")) {
						if (insideItem) {
                            post.setPostDate(xpp.nextText());
						}
					} else if (xpp.getName().equalsIgnoreCase("dc:creator")) {
						if (insideItem) {
                            post.setPostAuthor(xpp.nextText());
						}
					} else if (xpp.getName().equalsIgnoreCase("description")) {
						if (insideItem) {
                            post.setPostDescription(xpp.nextText());
						}
					} else if (xpp.getName().equalsIgnoreCase("content:encoded")) {
						if (insideItem) {
							post.setPostContent(xpp.nextText());
						}
					}
	          } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("item")) {
	        	  // Adds the post, then resets so that tags between items are ignored.
	        	  m_newsposts.add(post);
	              post = null;
	              insideItem = false;
	          }
	          eventType = xpp.next();
	        }
	        feedRead = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
        ArrayList<Uri> addedPostList = new ArrayList<>();
        // Walks from the last parsed item to the first, so the item listed last in the feed is
        // inserted first.
        for (int i = m_newsposts.size() - 1; i >= 0; i--) {
        	ContentValues values = new ContentValues();
            values.put("title", m_newsposts.get(i).getPostTitle());
            values.put("uri", m_newsposts.get(i).getPostURI());
            values.put("date", m_newsposts.get(i).getPostDate());
            values.put("author", m_newsposts.get(i).getPostAuthor());
            String descriptionRaw = m_newsposts.get(i).getPostDescription();
            Spanned descriptionSpanned = Html.fromHtml(descriptionRaw);
            String descriptionText = descriptionSpanned.toString();
            values.put("description", descriptionText);
            values.put("content", m_newsposts.get(i).getPostContent());
            // Every row is inserted as unread; a duplicate does not change the stored row, as
            // shown by the path check below.
            values.put("unread", 1);
            // Example: a new row returns a path such as newsposts/42 and is counted, while a
            // duplicate returns newsposts/0 and is skipped. addedPostList therefore holds only
            // rows created in this run.
            Uri id = getContentResolver().insert(NewsPostContentProvider.CONTENT_URI, values);
            // A path ending in 0 means the post was already stored
            if (!id.getPath().equalsIgnoreCase("newsposts/0")) {
            	addedPostList.add(id);
            }
        }
        
        // The app counts as running only when a process with this package name is at foreground
        // importance; in the background it gets the notification instead of toasts.
        Boolean appIsRunning = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals("com.cyvinix.starbound.guide") && procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                appIsRunning = true;
                Log.d("StarboundCodex", "App is running");
            }
        }
        
    	String[] projection = {"unread"};
    	String selection = "unread = 1";
        // Counts every unread row in the provider, not only this run's, for the notification text.
        Cursor cursor = getContentResolver().query(NewsPostContentProvider.CONTENT_URI, projection, selection, null, null);
    	int unreadPostCount = cursor.getCount();
    	cursor.close();
        
        // Number of rows created in this run; this count, not the unread total, decides which
        // message is shown.
        int postCount = addedPostList.size();
        // A feed that could not be fetched or read tells so, not that there is nothing new.
        final int noPostsMessage = feedRead ? R.string.no_new_posts : R.string.load_failed;
        
        if (!appIsRunning) {
	        if (postCount > 0) {
	        	
	        	// Example text: 2 added and 5 unread in total gives "2 new posts, 5 unread".
	        	NotificationCompat.Builder mBuilder =
	        			new NotificationCompat.Builder(this)
	        			.setSmallIcon(R.drawable.ic_notification)
	        			.setContentTitle("Starbound News Feed")
                        .setColor(getResources().getColor(R.color.starbound))
	        			.setContentText(postCount + " new posts, " + unreadPostCount + " unread")
	        			.setAutoCancel(true);
	        	

	            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            	// The LED settings are stored as strings. The colour is parsed by
            	// Color.parseColor, and the on and off times are parsed as integer milliseconds
            	// for setLights.
            	Boolean flashLEDPref = sharedPref.getBoolean("pref_flash_led", true);
	        	String ledColorPref = sharedPref.getString("pref_led_color", getResources().getString(R.string.pref_led_color_default));
            	String ledOnTimePref = sharedPref.getString("pref_led_on_time", getResources().getString(R.string.pref_led_on_time_default));
            	String ledOffTimePref = sharedPref.getString("pref_led_off_time", getResources().getString(R.string.pref_led_off_time_default));

	            if (flashLEDPref) {
	            	mBuilder.setLights(Color.parseColor(ledColorPref), Integer.valueOf(ledOnTimePref), Integer.valueOf(ledOffTimePref));
	            }
	            
	        	// Tapping opens MainActivity on top of a back stack built from NewsWebActivity's
	        	// declared parent chain.
	        	Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
	
	        	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	        	stackBuilder.addParentStack(NewsWebActivity.class);
	
	        	stackBuilder.addNextIntent(resultIntent);
	        	PendingIntent resultPendingIntent =
	        	        stackBuilder.getPendingIntent(
	        	            0,
	        	            PendingIntent.FLAG_UPDATE_CURRENT
	        	        );
	        	mBuilder.setContentIntent(resultPendingIntent);
	        	NotificationManager mNotificationManager =
	        		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        	// A fixed id makes each new notification replace the previous one instead of
	        	// stacking.
	        	mNotificationManager.notify(1111, mBuilder.build());
	        }
        } else {
        	// The app-start case is checked first, so a run flagged both ways shows one toast and
        	// never signals the receiver.
        	if (isFromAppStart) {
        		if (postCount == 0) {
        			// With zero added posts it shows the message picked from feedRead; one post
        			// shows a fixed text, and more show the count, for example 3 gives "3 unread
        			// posts".
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					Toast.makeText(RSSFeedService.this, noPostsMessage, Toast.LENGTH_SHORT).show();
        				}
        			});
        		} else if (postCount == 1) {
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					Toast.makeText(RSSFeedService.this,"1 unread post", Toast.LENGTH_LONG).show();
        				}
        			});
        		} else if (postCount > 1) {
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					Toast.makeText(RSSFeedService.this,postCount + " unread posts", Toast.LENGTH_LONG).show();
        				}
        			});
        		}
        	} else if (isManualRefresh) {
        		// Same three-way choice of message as the app-start case, followed by the receiver
        		// signal.
        		if (postCount == 0) {
    				mHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(RSSFeedService.this, noPostsMessage, Toast.LENGTH_SHORT).show();
    					}
    				});
    			} else if (postCount == 1) {
    				mHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(RSSFeedService.this,"1 unread post", Toast.LENGTH_LONG).show();
    					}
    				});
    			} else if (postCount > 1) {
    				mHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(RSSFeedService.this,postCount + " unread posts", Toast.LENGTH_LONG).show();
    					}
    				});
    			}
        		// Sent with code 0 and no data whatever the count, and only when the app is in the
        		// foreground.
        		mReceiver.send(0, null);
        	}
        }
	}

	/**
	 * On an I/O failure this returns null instead of throwing, and that null is passed straight to
	 * the parser's setInput.
	 */
	private InputStream getInputStream(URL url) {
        try {
            return url.openConnection().getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
