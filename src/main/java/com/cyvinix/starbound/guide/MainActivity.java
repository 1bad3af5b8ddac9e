/*
 * Hosts the navigation drawer and swaps the news feed and wiki search fragments into one
 * container, keeping the chosen section across recreation in the saved state bundle. On creation
 * it starts in-app billing setup. The resulting inventory query decides, through the shared static
 * adsDisabled flag, whether the banner ad is loaded or removed. If the auto-refresh preference is
 * on, it also schedules a repeating alarm that starts the RSS feed service. Fragments call back
 * into it when they attach, to set the pending title, and when the user picks a news post or wiki
 * article, which it opens in a separate activity.
 */
package com.cyvinix.starbound.guide;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cyvinix.starbound.guide.billing.helper.IabHelper;
import com.cyvinix.starbound.guide.billing.helper.IabResult;
import com.cyvinix.starbound.guide.billing.helper.Inventory;
import com.cyvinix.starbound.guide.contentproviders.NewsPostContentProvider;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        NewsFeedFragment.OnNewsArticleSelectedListener,
        WikiSearchFragment.OnWikiArticleSelectedListener
{

    /**
     * Title for the current section, set by onSectionAttached and onNavigationItemSelected; only
     * restoreActionBar applies it to the action bar.
     */
    private CharSequence mTitle;
    /**
     * Menu id of the last content section shown, news or wiki, saved under LAST_NAV so recreation
     * restores the same fragment and checked item; settings and donate never overwrite it.
     */
    private int lastNav;

    private IabHelper mBillingHelper;
    /**
     * Static, so the value outlives this activity instance; onCreate resets it, the inventory
     * callback sets it, and onResume reads it to drop the ad view.
     */
    public static boolean adsDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Clears a value left by an earlier instance in the same process, so ads stay on until
        // this launch's inventory query finds a donation.
        adsDisabled = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.primary_text_material_light));

        // Setup runs asynchronously and the inventory query starts only from its success callback,
        // so a failed setup leaves the ad view untouched and adsDisabled false.
        mBillingHelper = new IabHelper(this, DonateActivity.magic());
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("StarboundCodex", "Problem setting up In-app Billing: " + result);
                } else {
                    List<String> additionalSkuList = new ArrayList<>();
                    additionalSkuList.add("donation.tier.pixel");
                    additionalSkuList.add("donation.tier.silver");
                    additionalSkuList.add("donation.tier.gold");
                    additionalSkuList.add("donation.tier.diamond");
                    additionalSkuList.add("donation.tier.platinum");
                    additionalSkuList.add("donation.tier.solarium");

                    // All six donation SKUs are queried; the listener below treats a purchase of
                    // any one of them as reason to hide ads.
                    mBillingHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
                }
            }
        });

        // With readAgain false the XML defaults are applied only on first run, so later user
        // choices are not overwritten before being read below.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean autoRefreshPref = sharedPref.getBoolean("pref_auto_refresh", false);

        if (autoRefreshPref)
        {
            // The interval is stored as a string of milliseconds and parsed with Integer.valueOf,
            // which throws NumberFormatException on a non-numeric value; the default 1800000 ms is
            // 30 minutes.
            String refreshIntervalPref = sharedPref.getString("pref_refresh_interval", "1800000");
            AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            Intent mServiceIntent = new Intent(this, RSSFeedService.class);
            mServiceIntent.putExtra("FeedURL", "http://playstarbound.com/feed/");
            mServiceIntent.putExtra("isFromAlarm", true);
            // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every
            // launch, so scheduling again replaces the earlier alarm rather than adding a second
            // one.
            PendingIntent pIntent = PendingIntent.getService(this, 0, mServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first run fires 30000 ms (30 s) from now, then roughly once per interval;
            // inexact repeats let the system batch them, and RTC_WAKEUP wakes the device.
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+30000,
                    Integer.valueOf(refreshIntervalPref), pIntent);
        }

        // A fresh start defaults to the news section; on recreation the saved LAST_NAV id is
        // restored, and a missing key yields 0, which matches no case below, so no fragment is
        // placed.
        if (savedInstanceState == null)
        {
            navigationView.setCheckedItem(R.id.nav_news);
            lastNav = R.id.nav_news;
        } else
        {
            lastNav = savedInstanceState.getInt("LAST_NAV");
            navigationView.setCheckedItem(lastNav);
        }

        switch (lastNav)
        {
            case R.id.nav_news:
                // Section numbers 1 and 2 must match the cases in onSectionAttached, which the
                // fragment calls with this number when it attaches.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, NewsFeedFragment.newInstance(1))
                        .commit();
                break;

            case R.id.nav_wiki:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, WikiSearchFragment.newInstance(2))
                        .commit();
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Covers the case where an inventory query, in this or an earlier instance, already found
        // a donation; the cast assumes the ad view sits directly in a RelativeLayout.
        if (adsDisabled)
        {
            AdView mAdView = (AdView) findViewById(R.id.adView);

            if (mAdView != null)
            {
                ((RelativeLayout)mAdView.getParent()).removeView(mAdView);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("LAST_NAV", lastNav);
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The mark-all-read item comes from the news fragment's own menu; the event still goes to
        // super, whose result is returned.
        if (item.getItemId() == R.id.mark_all_read)
        {
            NewsPostContentProvider.markAllItemsRead(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Content sections replace the container fragment and record lastNav, while settings and
        // donate open separate activities and leave lastNav unchanged, so the restored section
        // stays a content one. The drawer closes for every item, and returning true shows the
        // tapped item as selected.
        int id = item.getItemId();
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (id == R.id.nav_news)
        {
            lastNav = id;
            fragmentManager.beginTransaction()
                    .replace(R.id.container, NewsFeedFragment.newInstance(1))
                    .commit();
            mTitle = getString(R.string.title_news_feed);
        }
        else if (id == R.id.nav_wiki)
        {
            lastNav = id;
            fragmentManager.beginTransaction()
                    .replace(R.id.container, WikiSearchFragment.newInstance(2))
                    .commit();
            mTitle = getString(R.string.title_wiki);
        }
        else if (id == R.id.nav_settings)
        {
            Intent startOptionsActivity = new Intent(this, OptionsMenu.class);
            startActivity(startOptionsActivity);
        }
        else if (id == R.id.nav_donate)
        {
            Intent startDonationActivity = new Intent(this, DonationActivity.class);
            startActivity(startDonationActivity);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Each section fragment calls this from onAttach with its section number; numbers outside 1 to
     * 4 leave mTitle unchanged.
     */
    public void onSectionAttached(int number)
    {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_news_feed);
                break;
            case 2:
                mTitle = getString(R.string.title_wiki);
                break;
            case 3:
                mTitle = getString(R.string.title_settings);
                break;
            case 4:
                mTitle = getString(R.string.title_donate);
                break;
        }
    }

    /**
     * The assert only runs when assertions are enabled, so otherwise a missing action bar fails at
     * the next call.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public void onNewsArticleSelected(long id)
    {
        Log.d("StarboundCodex", "News article selected");

        Intent i = new Intent(this, NewsWebActivity.class);
        // The item URI is built by appending the row id, so id 42 gives CONTENT_URI followed by
        // /42; the post is marked read before the viewer starts.
        Uri newsPostUri = Uri.parse(NewsPostContentProvider.CONTENT_URI + "/" + id );
        i.putExtra("vnd.android.cursor.item/newspost", newsPostUri);
        NewsPostContentProvider.markItemRead(getApplicationContext(), id);
        startActivity(i);
    }

    @Override
    public void onWikiArticleSelected(String title, String url)
    {
        Intent i = new Intent(this, WikiArticleActivity.class);
        i.putExtra("WIKI_ARTICLE_URL", url);
        i.putExtra("WIKI_ARTICLE_TITLE", title);
        startActivity(i);
    }

    /**
     * Created with the activity instance, so it already exists when the setup callback starts the
     * query. On completion it decides the ad state: owning any one of the six donation SKUs hides
     * the ad view and sets adsDisabled, while owning none loads a fresh ad request.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            if (result.isFailure())
            {
                ((RelativeLayout)mAdView.getParent()).removeView(mAdView);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest adRequest = adRequestBuilder.build();
                mAdView.loadAd(adRequest);
            } else
            {
                if (inventory.hasPurchase("donation.tier.pixel") || inventory.hasPurchase("donation.tier.silver") ||
                        inventory.hasPurchase("donation.tier.gold") || inventory.hasPurchase("donation.tier.diamond") ||
                        inventory.hasPurchase("donation.tier.platinum") || inventory.hasPurchase("donation.tier.solarium"))
                {
                    adsDisabled = true;
                    // The null check covers a layout without the ad view; the removal itself
                    // assumes a RelativeLayout parent.
                    if (mAdView != null)
                    {
                        ((RelativeLayout)mAdView.getParent()).removeView(mAdView);
                    }
                } else
                {
                    adsDisabled = false;
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    AdRequest adRequest = adRequestBuilder.build();
                    mAdView.loadAd(adRequest);
                }
            }
        }
    };
}
