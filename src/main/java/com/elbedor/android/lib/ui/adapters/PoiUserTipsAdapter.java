/*
 * Fills list rows with the user tips for a place: the author's initial, photo, name, date and tip
 * text. getView reuses rows through a ViewHolder stored in the view tag. loadImage fetches the
 * author photo through the shared image loader; it returns a cached bitmap at once, and when the
 * photo arrives later it refreshes the whole list. Tapping the author's name opens the tip's URL
 * in a viewing activity and records a tracking event with the attributes given to the constructor.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubTip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Adapter for poi's tips list
 */
public class PoiUserTipsAdapter extends ArrayAdapter<HubTip> {

    /**
     * The same list that is handed to the ArrayAdapter superclass; getCount and getView read from
     * it directly.
     */
    private ArrayList<HubTip> tips;
    private Context mContext;
    private Map<String, Object> trackingAttrs;

    public PoiUserTipsAdapter(Context context, ArrayList<HubTip> objects, Map<String,Object> trackingAttrs) {
        // The resource id -1 is never used, because getView inflates view_poi_tip itself.
        super(context, -1, objects);

        mContext = context;
        tips = objects;
        this.trackingAttrs = trackingAttrs;
    }

    @Override
    public int getCount() {
        return tips.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row looks up its child views once and stores them in its tag; a recycled row takes
        // them back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_poi_tip, null);
            holder = new ViewHolder();

            holder.tvUserDefaultProfile = (TextView) convertView.findViewById(R.id.tv_user_default_profile);
            holder.ivUserImage = (ImageView) convertView.findViewById(R.id.iv_user_image);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_poi_tips_user_name);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvTip = (TextView) convertView.findViewById(R.id.tv_tip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HubTip currentTips = tips.get(position);

        // The first character of the user name serves as the default profile text shown when there
        // is no photo.
        holder.tvUserDefaultProfile.setText(String.valueOf(currentTips.getUserName().charAt(0)));

        // Clearing the photo first keeps a recycled row from showing another author's picture.
        holder.ivUserImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.tvUserName.setText(currentTips.getUserName());

        Date dateTime = currentTips.getCreatedOn();
        if (dateTime != null){
            // Formats the date as the full month name, a two-digit day and a four-digit year, in
            // US English and in GMT.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = sdf.format(dateTime);
            holder.tvDate.setText(date);
        }
        holder.tvTip.setText(currentTips.getText());
        // loadImage returns null until the photo is cached, which leaves the photo empty for now.
        holder.ivUserImage.setImageBitmap(loadImage(currentTips.getUserPhotoUrl()));

        holder.tvUserName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reads the tip at click time, using the position captured when the row was bound;
                // a null or empty URL does nothing.
                String url = tips.get(position).getUrl();
                if (url != null && !url.isEmpty()) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(url));
                    mContext.startActivity(viewIntent);
                    TrackingManager.getInstance().tagEvent("Tip_reviewer_name_clicked", trackingAttrs);
                }
            }
        });
        return convertView;
    }

    private Bitmap loadImage(String iconURL) {
        ImageLoader.ImageContainer imageContainer = ElbedorImageLoader.getInstance().get(iconURL, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Only a late, non-null bitmap triggers a refresh; the rebind then gets the bitmap
                // from the cache through the immediate path of loadImage.
                if (response.getBitmap() != null && !isImmediate) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiUserTipsAdapter.loadImage", "Image error");
            }
        });

        // Non-null only when the image was already available at the moment get returned.
        return imageContainer.getBitmap();
    }

    class ViewHolder {

        TextView tvUserDefaultProfile;
        ImageView ivUserImage;
        TextView tvUserName;
        TextView tvDate;
        TextView tvTip;
    }
}
