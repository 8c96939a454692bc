/*
 * Adapts a list of place photos for display in one of two modes. In preview mode at most three
 * small images are shown, and the third carries a dark overlay with the count of the remaining
 * photos. Otherwise every image is shown large. Bitmaps come from the shared image loader: a
 * cached bitmap is set at once, and a later arrival refreshes the whole adapter so getView runs
 * again. Row views are reused through a ViewHolder kept in each view's tag.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.views.AspectRatioImageView;

import java.util.List;

public class PoiPopularPhotosAdapter extends BaseAdapter {
    /**
     * This caps the preview count. With 10 images getCount returns 3; with 2 images it returns 2.
     */
    private static final int MAX_PREVIEW_COUNT = 3;
    Context mContext;
    List<ImageObject> images;
    boolean isPreview;
    LayoutInflater inflater;

    public PoiPopularPhotosAdapter(Context context, List<ImageObject> images, boolean isPreview) {
        this.mContext = context;
        this.images = images;
        this.isPreview = isPreview;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (isPreview && images.size() > MAX_PREVIEW_COUNT) {
            return MAX_PREVIEW_COUNT;
        }

        return images.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed: getItem returns null and every id is 0, so callers must read the
        // image list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // The layout is inflated without a parent, so the layout parameters on the root
            // element of that XML are not applied.
            convertView = inflater.inflate(R.layout.view_poi_popular_photo, null);
            holder = new ViewHolder();
            holder.ivPhoto = (AspectRatioImageView) convertView.findViewById(R.id.ariv_photo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageObject currImage = images.get(position);
        // A solid placeholder colour is set first so a recycled view does not show its previous
        // photo while the new one loads.
        holder.ivPhoto.setImageDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.color_poi_accommodation_cover)));
        String imageUrl;
        if (isPreview) {
            imageUrl = currImage.getSmallImage();
        } else {
            imageUrl = currImage.getLargeImage();
        }

        // An empty URL skips loading and leaves the placeholder colour.
        if (StringHelper.isNotEmpty(imageUrl)) {
            Bitmap bitmap = loadImage(imageUrl);
            holder.ivPhoto.setImageBitmap(bitmap);
        }

        if (!isPreview) {
            holder.ivPhoto.setRatio(0.75f);
        } else {
            holder.ivPhoto.setRatio(1f);

            // Index 2 is the last preview cell when MAX_PREVIEW_COUNT is 3. It gets a
            // half-transparent black overlay drawn with SRC_ATOP and a centred count label.
            if (position == 2) {
                holder.ivPhoto.setColorFilter(Color.parseColor("#80000000"), PorterDuff.Mode.SRC_ATOP);

                TextView tvCount = new TextView(mContext);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                tvCount.setLayoutParams(params);
                // The label counts the photos beyond the preview. For example, 8 images give "+5".
                tvCount.setText("+" + (images.size() - MAX_PREVIEW_COUNT));
                tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f);
                tvCount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                tvCount.setTextColor(Color.WHITE);

                // The label is added to the relative layout inside the row view, which centres it
                // through the rules set above.
                RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl_photo);
                rl.addView(tvCount);
            }
        }

        return convertView;
    }

    /**
     * Returns the bitmap the loader already holds, or null. Immediate responses are ignored
     * because their bitmap is the one returned here. Only a later non-null response calls
     * notifyDataSetChanged, which redraws every row so that this cell's getView calls loadImage
     * again.
     */
    private Bitmap loadImage(String imageUrl) {
        ImageLoader.ImageContainer container = ElbedorImageLoader.getInstance().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null && !isImmediate) {
                    PoiPopularPhotosAdapter.this.notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiPopularPhotosAdapter.loadImage", "Image error");
            }
        });

        return container.getBitmap();
    }

    class ViewHolder {
        AspectRatioImageView ivPhoto;
    }
}
