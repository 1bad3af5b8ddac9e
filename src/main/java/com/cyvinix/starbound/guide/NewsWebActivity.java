/*
 * Shows one stored news post in a WebView. onCreate reads the post's title, link, author and HTML
 * body from the provider row whose Uri comes in the launch extras. It sets the toolbar title and
 * author icon, rewrites the HTML to fit the screen and loads it. The link is kept in articleURL,
 * which onCreateOptionsMenu later puts into the share intent, so onCreate must run first. onResume
 * reports a screen view through the tracker that onCreate fetched, and the Up button either
 * rebuilds the parent task or just finishes.
 */
package com.cyvinix.starbound.guide;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvinix.starbound.guide.analytics.AnalyticsApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsWebActivity extends AppCompatActivity {

	/**
	 * Post link read from the cursor in onCreate. It becomes the EXTRA_TEXT of the share intent,
	 * and with "/#comments" appended it becomes the comment thread link.
	 */
	private String articleURL;
	/**
	 * Application-wide analytics tracker, assigned at the end of onCreate and used in onResume,
	 * which the lifecycle always calls after onCreate.
	 */
	private Tracker mTracker;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_web);

		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
		// Uri of the single post row, which the caller places in the extras under this key; the
		// code assumes both the extras and the Uri are present.
		Uri uri = extras.getParcelable("vnd.android.cursor.item/newspost");
		// Only these four columns are read; "date", "description" and "unread" are not needed to
		// render the page.
		String[] projection = {"title", "uri", "author", "content"};

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get the actionbar
        ActionBar actionBar = getSupportActionBar();
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        // Only the first row is read, since the Uri names one post.
        cursor.moveToFirst();

        // Set a colored action bar background programmatically
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.starbound_green));

		//Show the name of the article in the action bar
		actionBar.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));

		//Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Picks an icon by comparing the author case-insensitively against a fixed list; an author
        // not in the list keeps the default icon. This branch runs only on API 14 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
            if (author.equalsIgnoreCase("writer_one")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.tiy));
            } else if (author.equalsIgnoreCase("writer_two")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.kyrenav2));
            } else if (author.equalsIgnoreCase("writer_three") || author.equalsIgnoreCase("writer_three_alt")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.omni));
            } else if (author.equalsIgnoreCase("writer_four")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.mollygos2));
            } else if (author.equalsIgnoreCase("writer_five")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.georgev));
            } else if (author.equalsIgnoreCase("writer_six")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.fetalderp2));
            } else if (author.equalsIgnoreCase("writer_seven")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.dcj00));
            } else if (author.equalsIgnoreCase("writer_eight")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.armagon));
            } else if (author.equalsIgnoreCase("writer_nine")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.bartwe));
            } else if (author.equalsIgnoreCase("writer_ten")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.legris));
            } else if (author.equalsIgnoreCase("writer_eleven")) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.ordona));
            }
        }

        articleURL = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        // The anchor is appended straight onto the stored link, so a link that already ends in "/"
        // gets a doubled slash.
        String commentURL = articleURL + "/#comments";
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        // Closed once all needed columns are copied into locals; nothing reads the cursor after
        // this.
        cursor.close();

		WebView webview = (WebView) findViewById(R.id.news_webview);
		WebSettings wSettings = webview.getSettings();
		wSettings.setJavaScriptEnabled(true);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Density converts the HTML's CSS-pixel widths into physical pixels for the comparison
		// with screenWidth below.
		float density   = metrics.density;

		int screenWidth;
		// getSize needs API 13, so older devices fall back to getWidth; both give the width in
		// physical pixels.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}else{
			screenWidth = display.getWidth();
		}

		// Replace embedded videos with a plain link.
		content = content.replaceAll("<iframe src=\"(.+?)www.(.+?)\" (.+?)</iframe>", "<br><a href=\"http://www.$2\">Launch video</a><br>");

		// Images must take no more than 100%.
		content = content.replaceAll("<img src=\"(.+?)\" (.+?)>", "<img style=\"max-width:100%;\" src=\"$1\" $2>");

		// Create an array list to hold element widths
		ArrayList<Integer> vidWidths = new ArrayList<>();

		// Create a pattern to locate the element widths
		Pattern p = Pattern.compile("width=\"(\\d+?)\"");

		// Create a matcher using the pattern from the string
		Matcher m = p.matcher(content);

		// Collects every width="N" value in document order, from any tag that has one, not only
		// videos; duplicate values are kept.
		while(m.find()){
			vidWidths.add(Integer.valueOf(m.group(1)));
		}

		// Elements wider than the screen are scaled to full width
		for(Integer e : vidWidths)
		{
			// Example: width="640" at density 2.0 is 1280 physical pixels, which is wider than a
			// 1080-pixel screen, so that element is switched to full width.
			if(e * density > screenWidth)
			{
				// Each collected value rewrites only its first remaining occurrence, whether width
				// comes before height or after it, and the height attribute is dropped with it. A
				// width with no adjacent height attribute is left unchanged.
				content = content.replaceFirst("width=\"" + e.toString() + "\" height=\"(\\d+?)\"", "width=\"100%\"");
				content = content.replaceFirst("height=\"(\\d+?)\" width=\"" + e.toString() + "\"", "width=\"100%\"");
			}
		}

		// Inline pixel widths are made full width whatever their size, unlike the attribute widths
		// above, which change only when too wide.
		content = content.replaceAll("style=\"width: (\\d+?)px\"", "style=\"width: 100%\"");

		// Add general formatting and the comment thread link
		content = "<html><head><style type=\"text/css\">body{color: #aaaaaa; background-color: #333333;} a:link{color:#cccccc;} a:visited{color:#999999;}</style></head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /><body>" + content + "<br><a href=\"" + commentURL + "\">Comment Thread</a></body></html>";
		// Encode the content before loading it.
        try {
            // URLEncoder turns spaces into "+", which loadData would not turn back into spaces, so
            // they become %20. A literal plus was already encoded as %2B and is unaffected.
            webview.loadData(URLEncoder.encode(content, "utf-8").replaceAll("\\+", "%20"), "text/html; charset=UTF-8", null);
        } catch (UnsupportedEncodingException e) {
        }

		AdView mAdView = (AdView) findViewById(R.id.adView);
		// Static flag read once per creation. When it is set, the banner is removed from its
		// RelativeLayout parent, not hidden; otherwise a default ad request is loaded.
		if (MainActivity.adsDisabled) {
            RelativeLayout layout = (RelativeLayout) mAdView.getParent();
            layout.removeView(mAdView);
		} else {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            AdRequest adRequest = adRequestBuilder.build();
            mAdView.loadAd(adRequest);
        }

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// Stored for onResume; the cast requires the app's Application class to be
		// AnalyticsApplication.
		mTracker = application.getDefaultTracker();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen name is set before every send so each hit is attributed here; this also runs
		// when returning from a share target.
		mTracker.setScreenName("News Article");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.news_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share_news);
        // The provider can be null, for example if the menu item has no action provider, and
        // setShareIntent checks for that.
        mShareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // articleURL was filled in onCreate, which always runs before the menu is created; the
        // shared text is only the link.
        shareIntent.putExtra(Intent.EXTRA_TEXT, articleURL);
        shareIntent.setType("text/plain");
        setShareIntent(shareIntent);
        return true;
	}

    /**
     * Kept in a field so setShareIntent can reach the provider found during menu creation.
     */
    private ShareActionProvider mShareActionProvider;

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        // Skips the update when no provider was found, instead of failing.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // If the parent activity belongs to another task, a fresh back stack is built from
                // the declared parent chain before finishing. Otherwise finishing alone reveals
                // the parent already underneath.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                    finish();
                } else {
                    finish();
                }
                result = true;
                break;
            default:
                // Any other item goes to the superclass, and its result is returned unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
