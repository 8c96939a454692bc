/*
 * Shows a swipeable gallery of large images, one zoomable TouchImageView per page. Each page is
 * created when the pager asks for it and removed from the container when the pager destroys it.
 * The screen size is read once in the constructor and passed to the image loader as the maximum
 * size for each request. Each page view also serves as the pager's key object, so isViewFromObject
 * compares by identity.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.views.TouchImageView;

import java.util.ArrayList;

public class PoiImagePagerAdapter extends PagerAdapter {
    private Context ctx;
    private Point displaySize;
    private ArrayList<ImageObject> mImages;

    public PoiImagePagerAdapter(Context ctx, ArrayList<ImageObject> images) {
        WindowManager wm =
                (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        displaySize = new Point();
        // The size is captured once, so pages created after a rotation still use the dimensions
        // from construction time.
        display.getSize(displaySize);

        this.ctx = ctx;
        mImages = images;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public View instantiateItem(final ViewGroup container, final int position) {
        final String imageUrl = mImages.get(position).getLargeImage();

        final TouchImageView img = new TouchImageView(ctx);
        // The bitmap in the container returned by get is set right away; it is the cached image,
        // or null if none is cached yet. The listener swaps in the real image once a non-null
        // bitmap arrives.
        img.setImageBitmap(ElbedorImageLoader.getInstance().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Null bitmaps are skipped so an empty response never clears an image already
                // shown.
                if (response.getBitmap() != null) {
                    img.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("PoiImagePagerAdapter.instantiateItem", error);
            }
        }, displaySize.x, displaySize.y).getBitmap());

        // The page is added to the container at full width and height, and the same view is
        // returned as the page key.
        container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return img;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
