/*
 * Shows an article page by fetching its HTML through a shared Volley request queue, rewriting that
 * markup and handing the result to a WebView, rather than letting the WebView load pages itself.
 * onCreate reads the start URL and title from the launching intent, sets up the toolbar, banner ad
 * and analytics tracker, then calls loadURL. The response arrives in onResponse, which sets the
 * toolbar title and renders the edited page. Link taps are intercepted and sent back through
 * loadURL, and a private list of earlier URLs drives the back button.
 */
package com.cyvinix.starbound.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvinix.starbound.guide.analytics.AnalyticsApplication;

import java.util.ArrayList;
import java.util.List;

public class WikiArticleActivity extends AppCompatActivity implements Response.Listener<String> {

    String originalUrl;
    WebView webview;
    /**
     * URL of the most recently requested page; onPageFinished copies it into lastUrl once the page
     * has rendered.
     */
    String currentUrl;
    /**
     * URL of the page last fully rendered; it is pushed onto history when a link is followed from
     * it.
     */
    String lastUrl;
    /**
     * Stack of earlier page URLs, newest at the end; onBackPressed pops from the end.
     */
    List<String> history;
    /**
     * When true, the next onPageFinished clears the WebView's own history and then resets this
     * flag.
     */
    boolean shouldClearHistory;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wiki_article);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        originalUrl = extras.getString("WIKI_ARTICLE_URL");
        String title = extras.getString("WIKI_ARTICLE_TITLE");
        shouldClearHistory = false;
        history = new ArrayList<String>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // With ads disabled, the AdView is removed from its parent rather than hidden; the cast
        // assumes that parent is a RelativeLayout.
        if(MainActivity.adsDisabled){
            ((RelativeLayout) mAdView.getParent()).removeView(mAdView);
        } else {
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();
            mAdView.loadAd(adRequest);
        }

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        webview = (WebView) findViewById(R.id.wiki_webview);
        setupWebview();
        // Set before the first load so that onPageFinished records the start URL as lastUrl.
        currentUrl = originalUrl;
        loadURL(originalUrl);
    }

    /**
     * Queues a GET for the URL. On success this activity's onResponse renders the page; on failure
     * a short toast appears and the page already shown stays as it is.
     */
    private void loadURL(String url) {
        RequestQueue queue = RequestQueueSingleton.getInstance(getApplicationContext()).getRequestQueue();

        StringRequest stringRequest = new StringRequest
                (Request.Method.GET, url, this, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(WikiArticleActivity.this, R.string.load_failed, Toast.LENGTH_SHORT).show();
                    }
                });

        queue.add(stringRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen view hit is sent on every resume, so coming back to this screen from elsewhere
        // counts again.
        mTracker.setScreenName("Wiki Article");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    finish();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void setupWebview(){
        // The page is fitted to the screen width, and pinch zoom works without on-screen zoom
        // buttons.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Remember the page being left and load the link through the request queue
                if(history.isEmpty() || !history.get(history.size()-1).equals(lastUrl)){
                    history.add(lastUrl);
                }
                currentUrl = url;
                loadURL(url);
                // Returning true stops the WebView from loading the link itself, so every followed
                // page passes through the fetch and rewrite path.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Records the requested URL from currentUrl instead of the url argument, because
                // the content was loaded from a string.
                lastUrl = currentUrl;
                if(shouldClearHistory){
                    webview.clearHistory();
                    shouldClearHistory = false;
                }
            }
        });
    }

    @Override
    public void onResponse(String response) {
        // A response without a <title> element, such as a raw file, keeps the title shown.
        int titleTagStart = response.indexOf("<title>");
        // For a response containing "<title>Foo</title>", the substring runs from just past the
        // opening tag to the start of the closing tag, which gives "Foo".
        int titleTagEnd = response.indexOf("</title>");
        if (titleTagStart >= 0 && titleTagEnd > titleTagStart) {
            String title = response.substring(titleTagStart + "<title>".length(), titleTagEnd);
            getSupportActionBar().setTitle(title);
        }
        // This rewrite chain replaces the whole head with two stylesheet links and strips the body
        // down to the content div at full width. It then drops the category links block and a
        // trailing table section, stops the infobox from floating and removes fixed 600px widths.
        // The (?s) flag lets dots span newlines, the reluctant quantifiers stop at the first
        // closing match, and any pattern that does not match leaves the text unchanged.
        String changedPage = response.replaceAll("<head>(?s)(.+?)</head>", "<head><link rel=\"stylesheet\" href=\"http://starbounder.org/mediawiki/load.php?debug=false&amp;lang=en&amp;modules=ext.socialprofile.responsive%7Cmediawiki.legacy.commonPrint%2Cshared%7Cmediawiki.sectionAnchor%7Cmediawiki.skinning.content.externallinks%7Cmediawiki.skinning.interface%7Cmediawiki.ui.button%7Cskins.monobook.styles&amp;only=styles&amp;skin=monobook&amp;*\"><link rel=\"stylesheet\" href=\"http://starbounder.org/mediawiki/load.php?debug=false&amp;lang=en&amp;modules=site&amp;only=styles&amp;skin=monobook&amp;*\"></head>")
                .replaceAll("(?s)<body (.+?)>.+?<div id=\"content\"(.+?)</div>...<div id=\"column-one\">.+?</body>", "<body $1><div id=\"globalWrapper\"><div id=\"content\" style=\"width:100%;\"$2</div></body>")
                .replaceAll("(?s)<div id=\"content\"(.+?)>.+?<div id=\"bodyContent\"", "<div id=\"content\"$1><div id=\"bodyContent\"")
                .replaceAll("(?s)<div id='catlinks'.+?<!", "<!")
                .replaceAll("(?s)<div style=\"clear:both;\".+?\\n<table class=\"wikitable componenttable\".+?<!-- end content -->", "<!-- end content -->")
                .replaceAll("<div class=\"infoboxwrapper\"", "<div class=\"infoboxwrapper\" style=\"float:none;\"")
                .replaceAll("width:600px;", "");
        // The base URL makes relative links, images and styles resolve against the site, so tapped
        // links reach shouldOverrideUrlLoading as absolute URLs.
        webview.loadDataWithBaseURL( "http://www.starbounder.org", changedPage, "text/html", "UTF-8", null);
    }

    /**
     * Pops the newest entry from history and reloads it. For example, history [A, B] loads B and
     * leaves [A]. With an empty history the default behaviour closes the activity.
     */
    public void onBackPressed() {
        if(history.size() > 0) {
            currentUrl = history.get(history.size()-1);
            loadURL(currentUrl);
            history.remove(history.size()-1);
        } else {
            super.onBackPressed();
        }
    }
}
