/*
 * Binds a list of DonationItem to rows inflated from donation_row and forwards row taps to one
 * listener. It keeps the caller's list reference rather than copying it, so the owner's changes
 * appear after a notifyDataSetChanged. onBindViewHolder tags each row with its item and picks the
 * tier icon by matching the SKU string. The adapter-wide onClick reads that tag back and hands it
 * to the listener, which setOnItemClickListener must set before any row is tapped.
 */
package com.cyvinix.starbound.guide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DonationItemAdapter extends RecyclerView.Adapter<DonationItemAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * The same list instance the constructor receives, shared with the owning activity.
     */
    private List<DonationItem> donationItems;

    private OnItemClickListener onItemClickListener;

    /**
     * Used to load tier drawables in onBindViewHolder.
     */
    private Context context;

    public DonationItemAdapter(List<DonationItem> items, Context context) {
        this.donationItems = items;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, DonationItem o);
    }

    /**
     * Looks up the four views once per inflated row so binding doesn't repeat the findViewById
     * calls.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView tierIcon;
        public TextView tierTitle;
        public TextView tierDescription;
        public TextView tierPrice;
        public ViewHolder(View itemView) {
            super(itemView);
            tierIcon = (ImageView) itemView.findViewById(R.id.donation_tier_icon);
            tierTitle = (TextView) itemView.findViewById(R.id.donation_tier_title);
            tierDescription = (TextView) itemView.findViewById(R.id.donation_tier_description);
            tierPrice = (TextView) itemView.findViewById(R.id.donation_tier_price);
        }
    }

    @Override
    public DonationItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View donationTierView = inflater.inflate(R.layout.donation_row, parent, false);
        // The adapter itself handles clicks for every row and tells rows apart by their tag, not
        // by position.
        donationTierView.setOnClickListener(this);

        ViewHolder viewHolder = new ViewHolder(donationTierView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DonationItemAdapter.ViewHolder holder, int position) {
        DonationItem donation = this.donationItems.get(position);
        // An SKU outside these six cases leaves the icon unchanged, so a recycled row keeps
        // whatever icon it showed before.
        switch (donation.getProductSKU()) {
            case "donation.tier.pixel":
                holder.tierIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pixel_tier));
                break;
            case "donation.tier.silver":
                holder.tierIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.silver_tier));
                break;
            case "donation.tier.gold":
                holder.tierIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.gold_tier));
                break;
            case "donation.tier.diamond":
                holder.tierIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.diamond_tier));
                break;
            case "donation.tier.platinum":
                holder.tierIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.platinum_tier));
                break;
            case "donation.tier.solarium":
                holder.tierIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.solarium_tier));
                break;
        }
        holder.tierTitle.setText(donation.getProductName());
        holder.tierDescription.setText(donation.getProductDescription());
        holder.tierPrice.setText(donation.getProductPrice());
        // The tag is what onClick reads to learn which item was tapped.
        holder.itemView.setTag(donation);

    }

    /**
     * Replaces the contents in place, so the shared list the caller passed in changes too. The
     * view redraws only after notifyDataSetChanged.
     */
    public void newDataSet(List<DonationItem> newList) {
        this.donationItems.clear();
        this.donationItems.addAll(newList);
    }

    @Override
    public int getItemCount() {
        return this.donationItems.size();
    }

    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder carries the bound item, so the listener gets the tapped
        // DonationItem directly.
        onItemClickListener.onItemClick(v, (DonationItem)v.getTag());
    }
}
