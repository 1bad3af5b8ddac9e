package com.cyvinix.starbound.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvinix.starbound.guide.contentproviders.NewsPostContentProvider;
import com.cyvinix.starbound.guide.stubs.StandInSites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewsFeedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Start.device(false);
    }

    @After
    public void tearDown() {
        Start.sites.stop();
    }

    private void launch(int rows) throws Exception {
        main = (MainActivity) Start.launch();
        list = (ListView) main.findViewById(android.R.id.list);
        // await gives up quietly after its tries, so the assert that follows turns a wrong row
        // count into a failure. Launching again reruns the start-up refresh against whatever feed
        // is served now.
        Start.await(() -> list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
    }

    private void serve(String date, String author) throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        feed.deleteOnExit();
        // The single item takes its pubDate and dc:creator from the parameters; the other fields
        // are fixed, with the title New.
        Files.write(feed.toPath(), ("<rss><channel><item><title>New</title><link>http://playstarbound.com/new</link><pubDate>"
                + date + "</pubDate><dc:creator>" + author + "</dc:creator><description>D</description>"
                + "<content:encoded>C</content:encoded></item></channel></rss>").getBytes("UTF-8"));
        // The running sites are stopped before the replacement starts. The new instance goes into
        // Start.sites, so tearDown stops it.
        Start.sites.stop();
        Start.sites = StandInSites.start(feed, new File("stubs/site/wiki"));
    }

    private String text(int row, int id) {
        return Start.text(list.getChildAt(row), id);
    }

    private int background(int row) {
        // Yields the drawable resource the row's background was inflated from, for example
        // list_item_border_read once the post is read.
        return shadowOf(list.getChildAt(row).getBackground()).getCreatedFromResId();
    }

    private void awaitBackground(int row, int id) throws Exception {
        // The background changes some time after the trigger, so it is polled before the assert.
        Start.await(() -> background(row) == id);
        assertEquals(id, background(row));
    }

    // The news section refreshes at start, toasts the count and lists each post.
    @Test
    public void refreshAtStartListsPosts() throws Exception {
        launch(3);
        assertEquals("3 unread posts", ShadowToast.getTextOfLatestToast());
        assertEquals("Modding Night", text(0, R.id.title_text));
        assertEquals("Ship Pets Reworked", text(1, R.id.title_text));
        assertEquals("Winter Update Is Live", text(2, R.id.title_text));
        // trim drops surrounding whitespace; the ampersand must reach the row as a plain
        // character.
        assertEquals("The winter update is out & live now.", text(2, R.id.description_text).trim());
    }

    // A tap opens the post, rewritten, shareable, with Up to MainActivity; the row turns read.
    @Test
    public void readPost() throws Exception {
        launch(3);
        // Clicks the third row with its own row id, which the opened intent must carry inside a
        // content URI.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), open.getComponent().getClassName());
        Uri uri = open.getParcelableExtra("vnd.android.cursor.item/newspost");
        // The URI is the provider's CONTENT_URI followed by a slash and the clicked row's id.
        assertEquals(NewsPostContentProvider.CONTENT_URI + "/" + list.getItemIdAtPosition(2), uri.toString());
        // The web activity is built from the captured intent, as the system would start it.
        NewsWebActivity web = Robolectric.buildActivity(NewsWebActivity.class, open).setup().get();
        Start.idle();
        assertEquals("Winter Update Is Live", web.getSupportActionBar().getTitle());
        // URL-decodes the loaded data before matching the rewritten video link, image, wrapper and
        // comment-thread link.
        String html = URLDecoder.decode(shadowOf((WebView) web.findViewById(R.id.news_webview)).getLastLoadData().data, "UTF-8");
        assertTrue(html.contains("<br><a href=\"http://www.youtube.com/embed/abc\">Launch video</a><br>"));
        assertTrue(html.contains("<img style=\"max-width:100%;\" src=\"http://playstarbound.com/a.png\" width=\"100%\" />"));
        assertTrue(html.contains("<div style=\"width: 100%\">"));
        assertTrue(html.contains("<a href=\"http://playstarbound.com/winter-update-is-live/#comments\">Comment Thread</a>"));
        // The share intent lives in an ActivityChooserModel keyed by the history file name. That
        // class has no public access from here, so reflection fetches the model and its intent.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object chooser = get.invoke(null, web, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Intent share = (Intent) chooser.getClass().getMethod("getIntent").invoke(chooser);
        assertEquals("http://playstarbound.com/winter-update-is-live", share.getStringExtra(Intent.EXTRA_TEXT));
        // Up arrives as the home menu item; it must finish the activity, with MainActivity
        // declared as its parent.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(web));
        // Back in the list, the third row now shows the read background.
        awaitBackground(2, R.drawable.list_item_border_read);
    }

    // The news menu's mark_all_read marks every post read.
    @Test
    public void markAllRead() throws Exception {
        launch(3);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mark_all_read, 0);
        for (int i = 0; i < 3; i++) {
            awaitBackground(i, R.drawable.list_item_border_read);
        }
    }

    // A manual refresh toasts the count and answers the receiver with 0.
    @Test
    public void manualRefresh() throws Exception {
        launch(3);
        // Serves one post whose pubDate is not yet stored, so exactly one new post is expected.
        serve("Sat, 12 Dec 2026 09:00:00 +0000", "Yew");
        List<Integer> codes = new ArrayList<>();
        app.startService(new Intent(app, RSSFeedService.class).putExtra("FeedURL", "http://playstarbound.com/feed/")
                .putExtra("isManualRefresh", true).putExtra("Receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        codes.add(code);
                    }
                }));
        Start.runServices();
        assertEquals("1 unread post", ShadowToast.getTextOfLatestToast());
        // Exactly one result was sent, and its code is 0.
        assertEquals("[0]", codes.toString());
        // The new post appears as a fourth row, at the end of the list.
        Start.await(() -> list.getChildCount() == 4);
        assertEquals("New", text(3, R.id.title_text));
    }

    // A post whose date is already stored is not added again.
    @Test
    public void storedPostIsNotAddedAgain() throws Exception {
        launch(3);
        // The served pubDate equals the one stored for the third post. The second launch's refresh
        // therefore adds nothing, toasts no_new_posts and keeps three rows.
        serve("Tue, 08 Dec 2026 10:00:00 +0000", "Yew");
        launch(3);
        assertEquals(app.getString(R.string.no_new_posts), ShadowToast.getTextOfLatestToast());
    }

    // Only the " +0000" suffix is removed from the date.
    @Test
    public void dateSuffix() throws Exception {
        launch(3);
        // The third post's date shows with its +0000 suffix cut off.
        assertEquals("Tue, 08 Dec 2026 10:00:00", text(2, R.id.date_posted));
        // A +0100 date counts as a new post and keeps its suffix, so the list grows to four rows.
        serve("Sat, 12 Dec 2026 09:00:00 +0100", "Yew");
        launch(4);
        assertEquals("Sat, 12 Dec 2026 09:00:00 +0100", text(3, R.id.date_posted));
    }

    // GrandCedar shows as Cedar; each known author gets an avatar, case-insensitively.
    @Test
    public void authorMapping() throws Exception {
        launch(3);
        // Rows are checked by index; the third row's author name is shortened for display.
        assertEquals("Cedar", text(2, R.id.author_text));
        assertEquals("Birch", text(1, R.id.author_text));
        // Avatar resources expected for rows 0, 1 and 2, in list order.
        int[] avatars = {R.drawable.mollygos2, R.drawable.kyrenav2, R.drawable.omni};
        for (int i = 0; i < 3; i++) {
            ImageView av = (ImageView) list.getChildAt(i).findViewById(R.id.author_av);
            assertEquals(avatars[i], shadowOf(av.getDrawable()).getCreatedFromResId());
        }
    }

    // Unread rows and read rows get their own backgrounds.
    @Test
    public void readAndUnreadRows() throws Exception {
        launch(3);
        // Marks the second row read through the content provider, not the UI. The list must pick
        // up the change by itself, and its neighbours stay unread.
        NewsPostContentProvider.markItemRead(app, list.getItemIdAtPosition(1));
        awaitBackground(1, R.drawable.list_item_border_read);
        assertEquals(R.drawable.list_item_border_unread, background(0));
        assertEquals(R.drawable.list_item_border_unread, background(2));
    }

    // With the site down, the refresh stores nothing, does not crash and says it failed.
    @Test
    public void unreadableFeed() throws Exception {
        String port = System.getProperty("http.proxyPort");
        Start.sites.stop();
        // After the sites stop, the HTTP proxy is pointed back at loopback and the saved port, so
        // the feed request fails to connect.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // With no feed, the start-up refresh leaves the list empty.
        launch(0);
        // A failed fetch stores no posts in the provider.
        assertEquals(0, app.getContentResolver().query(NewsPostContentProvider.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(app.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
    }
}
