package com.cyvinix.starbound.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WikiTest {

    /**
     * Article URLs append a page name, with underscores for spaces, to this base.
     */
    static final String WIKI = "http://starbounder.org/";
    WikiArticleActivity a;

    @Before
    public void sites() throws Exception {
        Start.device(false);
    }

    @After
    public void stop() {
        Start.sites.stop();
    }

    void open(String page) {
        // The title extra is replaced once the page's own title arrives, which shown waits for.
        a = Robolectric.buildActivity(WikiArticleActivity.class, new Intent()
                .putExtra("WIKI_ARTICLE_URL", WIKI + page).putExtra("WIKI_ARTICLE_TITLE", "x")).setup().get();
    }

    WebViewClient client() {
        // The client the activity installed, used to play the WebView's own callbacks.
        return shadowOf(a.webview).getWebViewClient();
    }

    String title() {
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    // Waits for the page with this title, then finishes its load as the WebView does.
    void shown(String title) throws Exception {
        Start.await(() -> title.equals(title()));
        assertEquals(title, title());
        // The URL passed here is the base URL that article pages are loaded with.
        client().onPageFinished(a.webview, "http://www.starbounder.org");
    }

    String[] search(MainActivity main, String query, int found) throws Exception {
        EditText field = (EditText) main.findViewById(R.id.wiki_search_field);
        field.setText(query);
        // Fires the search as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListAdapter list = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
        // Waits until the adapter holds exactly found entries; for zero, that means the earlier
        // results are cleared.
        Start.await(() -> list.getCount() == found);
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = (String) list.getItem(i);
        return titles;
    }

    @Test
    public void search() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_wiki, 0);
        Start.idle();
        assertEquals(main.getString(R.string.title_wiki), String.valueOf(main.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Copper Ore", "Iron Ore"), Arrays.asList(search(main, "ore", 2)));
        // The second result must open an article with its underscored URL and its spaced title.
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(1);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(WikiArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(WIKI + "Iron_Ore", article.getStringExtra("WIKI_ARTICLE_URL"));
        assertEquals("Iron Ore", article.getStringExtra("WIKI_ARTICLE_TITLE"));
        assertEquals(0, search(main, "zzz", 0).length);
    }

    @Test
    public void readArticle() throws Exception {
        open("Copper_Bar");
        shown("Copper Bar");
        // Pages load with this base URL, so their relative links resolve against the wiki host.
        assertEquals("http://www.starbounder.org", shadowOf(a.webview).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(a.webview).getLastLoadDataWithBaseURL().data.contains("Made from two"));
        // A page without a title, such as a raw file, keeps the title shown.
        a.onResponse("<html><body>Raw file</body></html>");
        assertEquals("Copper Bar", title());
        assertTrue(shadowOf(a.webview).getLastLoadDataWithBaseURL().data.contains("Raw file"));
    }

    @Test
    public void followLinksAndGoBack() throws Exception {
        open("Copper_Bar");
        shown("Copper Bar");
        // true means the activity loads the link itself instead of letting the WebView navigate.
        assertTrue(client().shouldOverrideUrlLoading(a.webview, WIKI + "Copper_Ore"));
        shown("Copper Ore");
        client().shouldOverrideUrlLoading(a.webview, WIKI + "Iron_Ore");
        shown("Iron Ore");
        // Each back step returns to the previous page; with no page left to return to, back
        // finishes the activity.
        a.onBackPressed();
        shown("Copper Ore");
        a.onBackPressed();
        shown("Copper Bar");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rewriteRules() throws Exception {
        open("Copper_Ore");
        shown("Copper Ore");
        String page = shadowOf(a.webview).getLastLoadDataWithBaseURL().data;
        // The head must hold exactly two stylesheet links to the wiki's load.php and nothing else.
        assertTrue(page.replaceAll("(?s).*<head>(.*)</head>.*", "$1").matches(
                "(<link rel=\"stylesheet\" href=\"http://starbounder.org/mediawiki/load.php[^\"]+\">){2}"));
        assertTrue(page.contains("<body class=\"mediawiki\"><div id=\"globalWrapper\"><div id=\"content\" style=\"width:100%;\""));
        // The side column and page heading are stripped, and so are the category links; the
        // infobox stops floating, and the fixed 600px width is gone.
        assertFalse(page.contains("column-one") || page.contains("firstHeading"));
        assertFalse(page.contains("catlinks"));
        assertTrue(page.contains("<div class=\"infoboxwrapper\" style=\"float:none;\">"));
        assertFalse(page.contains("width:600px"));
    }

    @Test
    public void historyRules() throws Exception {
        open("Copper_Bar");
        shown("Copper Bar");
        // Copper_Ore is left before its load finishes.
        client().shouldOverrideUrlLoading(a.webview, WIKI + "Copper_Ore");
        client().shouldOverrideUrlLoading(a.webview, WIKI + "Iron_Ore");
        // Only the finished page is recorded: history holds Copper_Bar, neither the unfinished
        // Copper_Ore nor the current Iron_Ore.
        assertEquals(Arrays.asList(WIKI + "Copper_Bar"), a.history);
        // One back step returns to Copper_Bar, and the next one finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
