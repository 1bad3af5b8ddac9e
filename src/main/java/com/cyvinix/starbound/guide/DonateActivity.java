/*
 * Lists donation tiers and sells them through the in-app billing helper. onCreate builds the
 * helper from the key that magic() assembles and starts setup; on success, queryInventory asks for
 * the six tier SKUs and the query listener stores the Inventory and refreshes the list. A tapped
 * row either launches the purchase flow for its SKU or, if already owned, checks the stored
 * inventory. The purchase listener marks a row owned by fixed index and sets
 * MainActivity.adsDisabled. productList is shared by the adapter and both listeners, so each
 * change to it is followed by an adapter refresh.
 */
package com.cyvinix.starbound.guide;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvinix.starbound.guide.billing.helper.IabHelper;
import com.cyvinix.starbound.guide.billing.helper.IabResult;
import com.cyvinix.starbound.guide.billing.helper.Inventory;
import com.cyvinix.starbound.guide.billing.helper.Purchase;

import java.util.ArrayList;
import java.util.List;

public class DonateActivity extends ListActivity {

	/**
	 * The order of these SKUs matters: queryInventory adds them in this order, and the purchase
	 * listener maps each one to a fixed productList index from 0 to 5.
	 */
	public static final String SKU_PIXEL = "donation.tier.pixel";
	public static final String SKU_SILVER = "donation.tier.silver";
	public static final String SKU_GOLD = "donation.tier.gold";
	public static final String SKU_DIAMOND = "donation.tier.diamond";
	public static final String SKU_PLATINUM = "donation.tier.platinum";
	public static final String SKU_SOLARIUM = "donation.tier.solarium";

	/**
	 * Set to null in onDestroy; the click handler ignores taps while it is null.
	 */
	IabHelper mBillingHelper;

	// Parts of the base64-encoded billing public key, joined in order 1..8 by magic()
	static int[] encodedKeyPart7 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '7' };
	static int[] encodedKeyPart4 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '4' };
	static int[] encodedKeyPart2 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '2' };
	static int[] encodedKeyPart5 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '5' };
	static int[] encodedKeyPart1 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '1' };
	static int[] encodedKeyPart8 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '8' };
	static int[] encodedKeyPart3 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '3' };
	static int[] encodedKeyPart6 = new int[] { 'K', 'E', 'Y', '_', 'P', 'A',
			'R', 'T', '_', '6' };

	/**
	 * Casts each int to a char and appends it, walking the parts in numeric order 1 to 8 rather
	 * than in declaration order. The result is the key given to the IabHelper constructor.
	 */
	public static String magic() {
		String tmp = "";

		for (int i : encodedKeyPart1) {
			tmp += (char) i;
		}
		for (int i : encodedKeyPart2) {
			tmp += (char) i;
		}
		for (int i : encodedKeyPart3) {
			tmp += (char) i;
		}
		for (int i : encodedKeyPart4) {
			tmp += (char) i;
		}
		for (int i : encodedKeyPart5) {
			tmp += (char) i;
		}
		for (int i : encodedKeyPart6) {
			tmp += (char) i;
		}
		for (int i : encodedKeyPart7) {
			tmp += (char) i;
		}
		for (int i : encodedKeyPart8) {
			tmp += (char) i;
		}

		return tmp;
	}

	/**
	 * ArrayAdapter keeps this same list reference, so listeners that change it must call
	 * notifyDataSetChanged for the ListView to show the change.
	 */
	private ArrayList<DonationItem> productList;
	/**
	 * Stays null until the first successful inventory query; the click handler reads it for rows
	 * marked owned.
	 */
	Inventory mInventory;
	private DonationItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		productList = new ArrayList<DonationItem>();

		// Set up billing helper
		String encodedKeyBase64 = magic();
		mBillingHelper = new IabHelper(this, encodedKeyBase64);

		// Captured for the Toast inside the anonymous listener, where this would refer to the
		// listener.
		final Context activity = this;

		// Query the inventory once billing setup succeeds
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("LEL", "Problem setting up In-app Billing: " + result);
					Toast.makeText(activity, result.getMessage(),
							Toast.LENGTH_LONG).show();
				} else {
					queryInventory();
				}
			}
		});

		this.setContentView(R.layout.activity_donate);

		adapter = new DonationItemAdapter(this, R.layout.donation_row,
				productList);

		this.getListView().setAdapter(adapter);

	}

	// Listener that's called when we finish querying the items and subscriptions we
	// own
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// A failed query leaves the previous inventory and list untouched.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			mInventory = inventory;

			productList.clear();

			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * The true flag asks the helper for the details of these six SKUs along with the purchases the
	 * user owns.
	 */
	private void queryInventory() {
		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(SKU_PIXEL);
		additionalSkuList.add(SKU_SILVER);
		additionalSkuList.add(SKU_GOLD);
		additionalSkuList.add(SKU_DIAMOND);
		additionalSkuList.add(SKU_PLATINUM);
		additionalSkuList.add(SKU_SOLARIUM);

		mBillingHelper.queryInventoryAsync(true, additionalSkuList,
				mQueryFinishedListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the helper for handling
		if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// Requery inventory
			queryInventory();

			// Force list to requery
			forceListUpdate();
		}
	}

	/**
	 * Setting the adapter again and invalidating the views makes the ListView rebuild every
	 * visible row, not just reuse the old ones.
	 */
	private void forceListUpdate() {
		this.getListView().setAdapter(adapter);
		adapter.notifyDataSetChanged();
		this.getListView().invalidateViews();
	}

	@Override
	public void onDestroy() {
		// The helper is released, and nulling the field makes later taps do nothing.
		super.onDestroy();
		if (mBillingHelper != null)
			mBillingHelper.dispose();
		mBillingHelper = null;

	}

	@Override
	protected void onListItemClick(ListView l, View v,
			int position, long id) {
		// This is where the donation magic happens
		// Get item, launch purchase flow

		if (mBillingHelper != null) {
			// The row position indexes productList directly.
			if (!productList.get(position).getIsOwned()) {
				// Request code 1 marks the purchase result that comes back through
				// onActivityResult; the developer payload is an empty string.
				mBillingHelper.launchPurchaseFlow(this, productList.get(
						position).getProductSKU(), 1, mPurchaseFinishedListener,
						"");
			} else {
				// An owned row is checked against the last queried inventory; the toast appears
				// only if that inventory holds a purchase for the SKU.
				Purchase mPurchase = mInventory.getPurchase(productList.get(
						position).getProductSKU());

				if (mPurchase != null) {
					Toast.makeText(this, "You already own that!",
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed or cancelled purchase leaves every row as it was.
			if (result.isFailure()) {
				return;
			}

			// Each SKU sets a fixed row as owned, for example SKU_GOLD sets index 2, so the list
			// must hold at least that many rows. Any other SKU changes nothing.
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

	private class DonationItemAdapter extends ArrayAdapter<DonationItem> {
		public DonationItemAdapter(Context context, int textViewResourceId,
				ArrayList<DonationItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Rows are filled only when a new view is inflated; a recycled convertView is returned
			// unchanged.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.donation_row, null);

				ImageView mIcon = (ImageView) v.findViewById(R.id.donation_tier_icon);
				TextView mTitle = (TextView) v.findViewById(R.id.donation_tier_title);
				TextView mDescription = (TextView) v.findViewById(R.id.donation_tier_description);
				TextView mPrice = (TextView) v.findViewById(R.id.donation_tier_price);

				// The background goes on the title's grandparent, so the row layout must nest the
				// title two levels under a LinearLayout or this cast fails.
				LinearLayout rootView = (LinearLayout) mTitle.getParent()
						.getParent();

				mTitle.setText(productList.get(position).getProductName());
				mDescription.setText(productList.get(position)
						.getProductDescription());
				mPrice.setText(productList.get(position).getProductPrice());

				// The catch covers a null SKU or a missing icon view; the icon is then left as the
				// layout's default, as it is for a SKU outside the six.
				try {
					if (productList.get(position).getProductSKU().equals(SKU_PIXEL))
						mIcon.setImageDrawable(getResources().getDrawable(R.drawable.pixel_tier));
					else if (productList.get(position).getProductSKU()
							.equals(SKU_SILVER))
						mIcon.setImageDrawable(getResources().getDrawable(R.drawable.silver_tier));
					else if (productList.get(position).getProductSKU()
							.equals(SKU_GOLD))
						mIcon.setImageDrawable(getResources().getDrawable(R.drawable.gold_tier));
					else if (productList.get(position).getProductSKU().equals(SKU_DIAMOND))
						mIcon.setImageDrawable(getResources().getDrawable(R.drawable.diamond_tier));
					else if (productList.get(position).getProductSKU()
							.equals(SKU_PLATINUM))
						mIcon.setImageDrawable(getResources().getDrawable(R.drawable.platinum_tier));
					else if (productList.get(position).getProductSKU()
							.equals(SKU_SOLARIUM))
						mIcon.setImageDrawable(getResources().getDrawable(R.drawable.solarium_tier));
				} catch (NullPointerException e) {
				}

				// Owned rows get the "read" border and unowned rows get the "unread" one.
				if (productList.get(position).getIsOwned()) {

					// setBackground exists from API 16 on. On older devices, setBackgroundColor
					// replaces the drawable just set with a flat colour.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						rootView.setBackground(getResources().getDrawable(
								R.drawable.list_item_border_read));
					else {
						rootView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.list_item_border_read));
						rootView.setBackgroundColor(Color
								.parseColor("#333333"));
					}

				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						rootView.setBackground(getResources().getDrawable(
								R.drawable.list_item_border_unread));
					else {
						rootView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.list_item_border_unread));
						rootView.setBackgroundColor(Color
								.parseColor("#444444"));
					}
				}

			}

			return v;

		}// end getView

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue;

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// When this activity runs in another app's task, the parent stack is rebuilt before
			// finishing; otherwise finishing returns to the existing parent.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent)
						.startActivities();
				finish();
			} else {
				finish();
			}
			returnValue = true;
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

}
