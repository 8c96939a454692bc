/*
 * Shows tags as rows, each with a name, an image and a checked or unchecked marker taken from its
 * selected flag. The adapter reads its own mTags list for the count, item lookup and binding.
 * Images load through the shared image loader: a cached image is set at once, and a download that
 * completes later refreshes the whole list.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubTag;

import java.util.List;

/**
 * Adapter for Tag Selection Screen
 */
public class TagSelectionAdapter extends ArrayAdapter<HubTag> {

    /**
     * The list shown; the constructor and setTags keep the reference they are given rather than
     * copying it.
     */
    private List<HubTag> mTags;

    public TagSelectionAdapter(Context context, List<HubTag> tags) {
        super(context, -1, tags);
        setTags(tags);
    }

    public void setTags(List<HubTag> tags) {
        // Only swaps the reference; nothing here notifies the view, so a caller that changes the
        // list must do that.
        mTags = tags;
    }

    public List<HubTag> getTags() {
        return mTags;
    }

    @Override
    public int getCount() {
        return mTags.size();
    }

    @Override
    public HubTag getItem(int position) {
        // Returns null for an out-of-range position, and getView then returns the row without
        // binding it.
        return (mTags != null && position >= 0 && position < mTags.size()) ? mTags.get(position) : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HubTag item = getItem(position);
        // Only a newly inflated row gets a ViewHolder; a recycled row already carries one in its
        // tag.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.tag_item, parent, false);
            ViewHolder holder = new ViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.tagTitle);
            holder.mainImageView = (ImageView) convertView.findViewById(R.id.tagImage);
            holder.checkedStatusImageView = (ImageView) convertView.findViewById(R.id.tagCheckedStatus);
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        if (item != null) {

            // The default image goes in first, so a recycled row never shows the previous tag's
            // picture while this one loads.
            holder.mainImageView.setImageResource(R.drawable.ic_default_interest);
            Long imageId = item.getImageId();
            if (imageId != null) {
                ElbedorImageLoader.getInstance().getImage(imageId, null, true, new ImageLoader.ImageListener(){

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // An immediate bitmap is set directly on this holder; a later one rebinds
                        // the whole list, which then finds the image in the cache.
                        if (response.getBitmap() != null) {
                            if (isImmediate) {
                                holder.mainImageView.setImageBitmap(response.getBitmap());
                            } else {
                                notifyDataSetChanged();
                            }
                        }
                    }
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs the response body when a network response exists, and a null
                        // message otherwise.
                        Logger.d("TagSelectionAdapter.getView.onErrorResponse", error!=null && error.networkResponse!=null? "HTTP " + error.networkResponse + ": " + new String(error.networkResponse.data): null);
                    }
                });
            }

            holder.titleView.setText(item.getName());
            // The marker icon reflects the tag's selected flag.
            if (item.isSelected()) {
                holder.checkedStatusImageView.setImageResource(R.drawable.ic_interest_checked);
            } else {
                holder.checkedStatusImageView.setImageResource(R.drawable.ic_interest_unchecked);
            }
        }

        return convertView;
    }

    private static class ViewHolder {

        TextView titleView;
        ImageView mainImageView;
        ImageView checkedStatusImageView;
    }
}
