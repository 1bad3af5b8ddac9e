/*
 * Robolectric tests of the donation flow, from the navigation menu through DonationActivity to
 * IabHelper, driven by the StandInStore that Start.device returns. They check the six tier rows
 * against the store's listings, how a purchase affects ownership and the ad banner, and the case
 * with no store. They also test IabHelper's request-code matching, failure mapping and inventory
 * parsing directly.
 */
package com.cyvinix.starbound.guide;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.cyvinix.starbound.guide.DonationActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;
import com.cyvinix.starbound.guide.billing.helper.IabHelper;
import com.cyvinix.starbound.guide.billing.helper.IabResult;
import com.cyvinix.starbound.guide.billing.helper.Inventory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DonationTest {
    /**
     * The expected title, description and price of each row, in row order. Index 2 is the Gold row
     * that owned() and the purchase tests use with SKU_GOLD.
     */
    static final String[][] TIERS = {
            {"Pixel Tier", "A single pixel of thanks.", "$0.99"},
            {"Silver Tier", "A silver coin for the codex.", "$1.99"},
            {"Gold Tier", "A gold bar for the codex.", "$4.99"},
            {"Diamond Tier", "A diamond for the codex.", "$9.99"},
            {"Platinum Tier", "A platinum bar for the codex.", "$19.99"},
            {"Solarium Tier", "A solarium star for the codex.", "$49.99"}};
    /**
     * Icons in the same order as TIERS, compared by drawable constant state.
     */
    static final int[] ICONS = {R.drawable.pixel_tier, R.drawable.silver_tier, R.drawable.gold_tier,
            R.drawable.diamond_tier, R.drawable.platinum_tier, R.drawable.solarium_tier};

    @After
    public void tearDown() {
        // MainActivity.adsDisabled is static and the purchase test expects it to flip, so it is
        // reset to keep one test's outcome from leaking into the next.
        Start.sites.stop();
        MainActivity.adsDisabled = false;
    }

    /**
     * Opens Donate from the navigation drawer and builds DonationActivity from the intent
     * MainActivity started. It then waits until rows children are laid out; rows is 0 when no
     * tiers are expected.
     */
    static DonationActivity donations(Activity main, int rows) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_donate, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DonationActivity.class.getName(), intent.getComponent().getClassName());
        DonationActivity d = Robolectric.buildActivity(DonationActivity.class, intent).setup().get();
        Start.await(() -> d.recyclerView.getChildCount() == rows);
        return d;
    }

    /**
     * Returns null when the screen has no adView, which is how a removed banner is detected.
     */
    static String ad(Activity a) {
        TextView banner = (TextView) a.findViewById(R.id.adView);
        return banner == null ? null : banner.getText().toString();
    }

    static boolean owned(DonationActivity d) {
        // Reads the DonationItem stored as the third row's tag, which is the Gold row per TIERS.
        return ((DonationItem) d.recyclerView.getChildAt(2).getTag()).getIsOwned();
    }

    /** Donate lists six tiers: icon and the store's title, description, price. */
    @Test
    public void tiers() throws Exception {
        Start.device(true);
        DonationActivity d = donations(Start.launch(), 6);
        assertEquals("Donate", d.getSupportActionBar().getTitle().toString());
        for (int i = 0; i < 6; i++) {
            View row = d.recyclerView.getChildAt(i);
            // Constant states are compared because getDrawable returns a new Drawable on each
            // call, while drawables from the same resource share one state.
            assertSame(d.getResources().getDrawable(ICONS[i]).getConstantState(),
                    ((ImageView) row.findViewById(R.id.donation_tier_icon)).getDrawable().getConstantState());
            assertArrayEquals(TIERS[i], new String[] {Start.text(row, R.id.donation_tier_title),
                    Start.text(row, R.id.donation_tier_description), Start.text(row, R.id.donation_tier_price)});
        }
    }

    /** A tap buys: unpaid stays unowned, paid owns the tier and turns ads off. */
    @Test
    public void purchase() throws Exception {
        StandInStore store = Start.device(true);
        DonationActivity d = donations(Start.launch(), 6);
        // Pass 0 answers the purchase screen without payment, and pass 1 answers it after
        // markBought; both must end with a refreshed inventory.
        for (int paid = 0; paid < 2; paid++) {
            // Kept so the test can detect that the activity replaced its inventory after the
            // answer.
            Inventory before = d.mInventory;
            d.recyclerView.getChildAt(2).performClick();
            if (paid == 1) store.markBought(SKU_GOLD);
            // The screen started must equal the store's purchase screen, so the buy intent was
            // passed on as given.
            assertTrue(shadowOf(d).getNextStartedActivityForResult().intent.filterEquals(store.purchaseScreen()));
            // Returns the store's result code and answer as the activity result of that purchase
            // screen.
            shadowOf(d).receiveResult(store.purchaseScreen(), store.purchaseResultCode(), store.purchaseAnswer());
            // Ownership and the ad flag must change right after the answer, before any inventory
            // refresh.
            assertEquals(paid == 1, owned(d));
            assertEquals(paid == 1, MainActivity.adsDisabled);
            // Then the test waits for a new inventory and a settled layout, and checks that the
            // refresh kept the same ownership.
            Start.await(() -> d.mInventory != before && !d.recyclerView.isLayoutRequested());
            assertNotSame(before, d.mInventory);
            assertEquals(paid == 1, owned(d));
        }
        // A third tap on the now-owned tier must only show a toast and start no purchase screen.
        d.recyclerView.getChildAt(2).performClick();
        assertEquals("You already own that!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivityForResult());
    }

    /** Three screens load the banner; with a tier bought MainActivity removes it. */
    @Test
    public void ads() throws Exception {
        StandInStore store = Start.device(true);
        MainActivity main = (MainActivity) Start.launch();
        // The banner loads asynchronously, so the test waits for its text before asserting.
        Start.await(() -> "Ad banner".equals(ad(main)));
        assertEquals("Ad banner", ad(main));
        ListView news = (ListView) main.findViewById(android.R.id.list);
        Start.await(() -> news.getChildCount() > 0);
        news.performItemClick(news.getChildAt(0), 0, news.getItemIdAtPosition(0));
        assertEquals("Ad banner", ad(Robolectric.buildActivity(NewsWebActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get()));
        // Calls the WikiSearchFragment listener method directly instead of going through a search.
        main.onWikiArticleSelected("Copper Bar", "http://starbounder.org/Copper_Bar");
        assertEquals("Ad banner", ad(Robolectric.buildActivity(WikiArticleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get()));
        // Buying any tier, here Pixel, is enough: a freshly launched MainActivity must then drop
        // its banner.
        store.markBought(SKU_PIXEL);
        MainActivity bought = (MainActivity) Start.launch();
        Start.await(() -> bought.findViewById(R.id.adView) == null);
        assertNull(bought.findViewById(R.id.adView));
    }

    /** No store: setup failure toasted, no tiers, banner kept. */
    @Test
    public void noStore() throws Exception {
        // With false there is no store, and the toast checked below is IabHelper's unavailable
        // message from the failed setup.
        Start.device(false);
        MainActivity main = (MainActivity) Start.launch();
        DonationActivity d = donations(main, 0);
        // Runs pending main-thread work so the setup failure toast exists before it is read.
        Start.idle();
        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, d.recyclerView.getAdapter().getItemCount());
        assertNotNull(main.findViewById(R.id.adView));
    }

    /** Only the pending request code is handled; cancelled, failed, unreadable answers fail. */
    @Test
    public void purchaseAnswers() throws Exception {
        StandInStore store = Start.device(true);
        Activity act = Robolectric.setupActivity(Activity.class);
        IabHelper helper = new IabHelper(act, magic());
        List<IabResult> results = new ArrayList<>();
        // Setup results and purchase results share one list, and the first entry must be a
        // successful setup.
        helper.startSetup(results::add);
        Start.await(() -> !results.isEmpty());
        assertTrue(results.remove(0).isSuccess());
        // Case 0 is RESULT_CANCELED with the store's answer; case 1 is RESULT_OK with response
        // code 6; case 2 is RESULT_OK with JSON lacking productId. All three must fail: cases 0
        // and 1 through the else branch, case 2 through the JSONException.
        int[] codes = {RESULT_CANCELED, RESULT_OK, RESULT_OK};
        for (int i = 0; i < 3; i++) {
            helper.launchPurchaseFlow(act, SKU_GOLD, 7, (result, purchase) -> {
                assertNull(purchase);
                results.add(result);
            }, "");
            Intent answer = new Intent[] {store.purchaseAnswer(), new Intent().putExtra("RESPONSE_CODE", 6),
                    new Intent().putExtra("INAPP_PURCHASE_DATA", "{}")}[i];
            // Code 8 is not the pending 7, so nothing is handled and no result arrives.
            assertFalse(helper.handleActivityResult(8, codes[i], answer));
            assertTrue(results.isEmpty());
            assertTrue(helper.handleActivityResult(7, codes[i], answer));
            assertTrue(results.remove(0).isFailure());
            // The first match cleared the listener, so the same answer is refused the second time.
            assertFalse(helper.handleActivityResult(7, codes[i], answer));
        }
    }

    /** The query parses purchases and SKU details, answering on the main thread. */
    @Test
    public void queryParsing() throws Exception {
        // Only Gold is owned; Pixel and an unknown SKU are added as extra details to look up.
        Start.device(true).markBought(SKU_GOLD);
        IabHelper helper = new IabHelper(Robolectric.setupActivity(Activity.class), magic());
        Object[] got = new Object[2];
        // The query starts from the setup callback, so it runs only once the service is bound; the
        // setup result itself is not checked.
        helper.startSetup(setup -> helper.queryInventoryAsync(true, Arrays.asList(SKU_PIXEL, "no.such.tier"),
                (result, inventory) -> {
                    got[0] = inventory;
                    got[1] = Thread.currentThread();
                }));
        Start.await(() -> got[0] != null);
        Inventory inv = (Inventory) got[0];
        // The listener must run on the main looper's thread, not the query thread.
        assertSame(Looper.getMainLooper().getThread(), got[1]);
        assertEquals(SKU_GOLD, inv.getPurchase(SKU_GOLD).getSku());
        assertTrue(inv.hasPurchase(SKU_GOLD));
        assertFalse(inv.hasPurchase(SKU_PIXEL));
        assertNull(inv.getPurchase(SKU_PIXEL));
        // Details cover the owned SKU and the extra ones: [gold] plus [pixel, no.such.tier] asks
        // for all three, and only the unknown one comes back without details.
        assertEquals(TIERS[2][0], inv.getSkuDetails(SKU_GOLD).getTitle());
        assertEquals(TIERS[0][2], inv.getSkuDetails(SKU_PIXEL).getPrice());
        assertNull(inv.getSkuDetails("no.such.tier"));
    }
}
