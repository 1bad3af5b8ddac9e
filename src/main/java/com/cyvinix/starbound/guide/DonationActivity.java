/*
 * Shows six donation tiers in a list and runs Google Play in-app purchases for them. onCreate
 * builds the billing helper from the key that magic() assembles and starts setup. When setup
 * succeeds, queryInventory fetches details for all six SKUs, and the query listener rebuilds
 * productList in a fixed tier order. productList is the same list instance the adapter displays.
 * Tapping a row starts the purchase flow for a tier not yet owned. The purchase listener then
 * marks that tier owned by its fixed position and sets MainActivity.adsDisabled. onActivityResult
 * passes results to the helper and re-queries, and onDestroy disposes the helper.
 */
package com.cyvinix.starbound.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvinix.starbound.guide.analytics.AnalyticsApplication;
import com.cyvinix.starbound.guide.billing.helper.IabHelper;
import com.cyvinix.starbound.guide.billing.helper.IabResult;
import com.cyvinix.starbound.guide.billing.helper.Inventory;
import com.cyvinix.starbound.guide.billing.helper.Purchase;

import java.util.ArrayList;
import java.util.List;

public class DonationActivity extends AppCompatActivity implements DonationItemAdapter.OnItemClickListener {

     DonationItemAdapter adapter;
     /**
      * Handed to the adapter in onCreate, so clearing and refilling it here changes what the list
      * shows once the adapter is notified.
      */
     private ArrayList<DonationItem> productList;
     RecyclerView recyclerView;

    /**
     * Each SKU string must match the case labels in DonationItemAdapter.onBindViewHolder, or that
     * tier's row gets no icon of its own.
     */
    public final static String SKU_PIXEL = "donation.tier.pixel";

    public final static String SKU_SILVER = "donation.tier.silver";

    public final static String SKU_GOLD = "donation.tier.gold";

    public final static String SKU_DIAMOND = "donation.tier.diamond";

    public final static String SKU_PLATINUM = "donation.tier.platinum";

    public final static String SKU_SOLARIUM = "donation.tier.solarium";

    private Tracker mTracker;


    /**
     * Set in onCreate and nulled in onDestroy; onItemClick checks it for null before starting a
     * purchase.
     */
    IabHelper mBillingHelper;

    /**
     * Set only by a successful inventory query; onItemClick reads it for tiers already marked
     * owned.
     */
    Inventory mInventory;


    // Base64-encoded billing public key, stored as character codes in chunks
    static int[] keyChunk1 = {
            'Y', 'O', 'U', 'R', '_', 'P', 'U', 'B', 'L', 'I', 'C', '_', 'K', 'E', 'Y'
    };

    static int[] keyChunk2 = {};
    static int[] keyChunk3 = {};
    static int[] keyChunk4 = {};
    static int[] keyChunk5 = {};
    static int[] keyChunk6 = {};
    static int[] keyChunk7 = {};
    static int[] keyChunk8 = {};

    /**
     * Joins the eight chunks in order, casting each int to a char, so an empty chunk adds nothing
     * to the result.
     */
    public static String magic() {
        String tmp = "";
        for (int ch : keyChunk1) {
            tmp += (char) ch;
        }
        for (int ch : keyChunk2) {
            tmp += (char) ch;
        }
        for (int ch : keyChunk3) {
            tmp += (char) ch;
        }
        for (int ch : keyChunk4) {
            tmp += (char) ch;
        }
        for (int ch : keyChunk5) {
            tmp += (char) ch;
        }
        for (int ch : keyChunk6) {
            tmp += (char) ch;
        }
        for (int ch : keyChunk7) {
            tmp += (char) ch;
        }
        for (int ch : keyChunk8) {
            tmp += (char) ch;
        }
        return tmp;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        productList = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // The assembled key goes to IabHelper, which uses it to check purchase signatures.
        String base64EncodedPublicKey = magic();

        // Kept in a local so the anonymous setup listener can use the activity as the Toast
        // context.
        final DonationActivity activity = this;

        mBillingHelper = new IabHelper(this, base64EncodedPublicKey);

        // Setup finishes asynchronously, so the list is empty until the inventory query below
        // returns.
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("LEL", "Problem setting up In-app Billing: " + result);
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    queryInventory();
                }
            }
        });

        // Passing productList itself, not a copy, is what lets the query listener update the rows
        // in place.
        adapter = new DonationItemAdapter(productList, this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so each visit sends one "Donations" screen-view
        // hit.
        mTracker.setScreenName("Donations");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up button: if the parent must be recreated in a new task, its back stack is built
            // first. Either way this screen finishes.
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                    finish();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
                // On failure it returns early and leaves productList as it was, which is empty
                // after the first query.
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    // Is it a failure?
                    if (result.isFailure()) {
                        return;
                    }

                    mInventory = inventory;

                    // Cleared before refilling so a re-query after a purchase replaces the six
                    // rows instead of appending six more.
                    productList.clear();

                    // Each item gets title, description and price from the queried SKU details,
                    // plus whether the inventory already holds a purchase for it.
                    DonationItem pixel = new DonationItem(SKU_PIXEL, inventory.getSkuDetails(SKU_PIXEL).getTitle(), inventory.getSkuDetails(SKU_PIXEL).getDescription(), inventory.getSkuDetails(SKU_PIXEL).getPrice(), inventory.hasPurchase(SKU_PIXEL));
                    DonationItem silver = new DonationItem(SKU_SILVER, inventory.getSkuDetails(SKU_SILVER).getTitle(), inventory.getSkuDetails(SKU_SILVER).getDescription(), inventory.getSkuDetails(SKU_SILVER).getPrice(), inventory.hasPurchase(SKU_SILVER));
                    DonationItem gold = new DonationItem(SKU_GOLD, inventory.getSkuDetails(SKU_GOLD).getTitle(), inventory.getSkuDetails(SKU_GOLD).getDescription(), inventory.getSkuDetails(SKU_GOLD).getPrice(), inventory.hasPurchase(SKU_GOLD));
                    DonationItem diamond = new DonationItem(SKU_DIAMOND, inventory.getSkuDetails(SKU_DIAMOND).getTitle(), inventory.getSkuDetails(SKU_DIAMOND).getDescription(), inventory.getSkuDetails(SKU_DIAMOND).getPrice(), inventory.hasPurchase(SKU_DIAMOND));
                    DonationItem platinum = new DonationItem(SKU_PLATINUM, inventory.getSkuDetails(SKU_PLATINUM).getTitle(), inventory.getSkuDetails(SKU_PLATINUM).getDescription(), inventory.getSkuDetails(SKU_PLATINUM).getPrice(), inventory.hasPurchase(SKU_PLATINUM));
                    DonationItem solarium = new DonationItem(SKU_SOLARIUM, inventory.getSkuDetails(SKU_SOLARIUM).getTitle(), inventory.getSkuDetails(SKU_SOLARIUM).getDescription(), inventory.getSkuDetails(SKU_SOLARIUM).getPrice(), inventory.hasPurchase(SKU_SOLARIUM));
                    // The add order fixes positions 0 to 5, which the purchase listener's
                    // productList.get(n) calls rely on. For example, SKU_GOLD always sits at index
                    // 2.
                    productList.add(pixel);
                    productList.add(silver);
                    productList.add(gold);
                    productList.add(diamond);
                    productList.add(platinum);
                    productList.add(solarium);
                    adapter.notifyDataSetChanged();

                }
            };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase)
        {
            if (result.isFailure()) {
                return;
            }

            // A successful purchase of any tier sets adsDisabled. The owned flag changes in the
            // list here, and onActivityResult's re-query later rebuilds the rows.
            switch (purchase.getSku()) {
                case SKU_PIXEL:
                    productList.get(0).setIsOwned(true);
                    MainActivity.adsDisabled = true;
                    break;
                case SKU_SILVER:
                    productList.get(1).setIsOwned(true);
                    MainActivity.adsDisabled = true;
                    break;
                case SKU_GOLD:
                    productList.get(2).setIsOwned(true);
                    MainActivity.adsDisabled = true;
                    break;
                case SKU_DIAMOND:
                    productList.get(3).setIsOwned(true);
                    MainActivity.adsDisabled = true;
                    break;
                case SKU_PLATINUM:
                    productList.get(4).setIsOwned(true);
                    MainActivity.adsDisabled = true;
                    break;
                case SKU_SOLARIUM:
                    productList.get(5).setIsOwned(true);
                    MainActivity.adsDisabled = true;
                    break;
            }
        }
    };

    /**
     * Passing true with this SKU list asks the helper for each SKU's details, which the query
     * listener reads through getSkuDetails.
     */
    private void queryInventory() {
        List<String> additionalSkuList = new ArrayList<> ();
        additionalSkuList.add(SKU_PIXEL);
        additionalSkuList.add(SKU_SILVER);
        additionalSkuList.add(SKU_GOLD);
        additionalSkuList.add(SKU_DIAMOND);
        additionalSkuList.add(SKU_PLATINUM);
        additionalSkuList.add(SKU_SOLARIUM);
        mBillingHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            queryInventory();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the helper's connection to the billing service. Nulling it makes later clicks
        // skip the purchase flow.
        if (mBillingHelper != null) mBillingHelper.dispose();
        mBillingHelper = null;

    }

    @Override
    public void onItemClick(View v, DonationItem o) {
        int pos = productList.indexOf(o);
        if (mBillingHelper != null) {
            if (!productList.get(pos).getIsOwned()) {
                // Uses request code 1 and an empty developer payload; the result comes back
                // through onActivityResult to mPurchaseFinishedListener.
                mBillingHelper.launchPurchaseFlow(this, productList.get(pos).getProductSKU(), 1,
                        mPurchaseFinishedListener, "");
            } else {
                // The notice appears only when the last queried inventory also holds a purchase
                // for this SKU.
                Purchase mPurchase = mInventory.getPurchase(productList.get(pos).getProductSKU());
                if (mPurchase != null) {
                    Toast.makeText(this, "You already own that!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
