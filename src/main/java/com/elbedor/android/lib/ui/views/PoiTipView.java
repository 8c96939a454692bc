/*
 * Renders one HubTip as a row showing the author's photo or initial, name, creation date and text.
 * The two-argument constructor runs init, which inflates the layout and caches the child views,
 * and then setData, which copies the tip's fields into those views. The photo is fetched
 * asynchronously through the shared ElbedorImageLoader, and once a bitmap arrives it replaces the
 * initial placeholder.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubTip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PoiTipView extends LinearLayout {

    Context mContext;

    ImageView ivUserImage;
    TextView tvUserDefaultProfile;
    TextView tvName;
    TextView tvDate;
    TextView tvTip;

    HubTip tip;

    /**
     * Only inflates and binds the views. With no tip set, setData is never called and the row
     * stays empty.
     */
    public PoiTipView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PoiTipView(Context context, HubTip tip) {
        super(context);
        mContext = context;
        this.tip = tip;
        init();
        // Must run after init because it writes into the views init looks up. It reads tip without
        // a null check.
        setData();
    }

    private void init() {
        inflate(getContext(), R.layout.view_poi_tip, this);

        ivUserImage = (ImageView) findViewById(R.id.iv_user_image);
        tvUserDefaultProfile = (TextView) findViewById(R.id.tv_user_default_profile);
        tvName = (TextView) findViewById(R.id.tv_poi_tips_user_name);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvTip = (TextView) findViewById(R.id.tv_tip);
    }

    private void setData() {
        // The placeholder shows the first character of the user name, so a name starting with K
        // shows K. When the name is empty, the placeholder is set to null instead.
        tvUserDefaultProfile.setText(StringHelper.isNotEmpty(tip.getUserName()) ? tip.getUserName().substring(0, 1) : null);
        if (tip.getUserPhotoUrl() != null) {
            ElbedorImageLoader.getInstance().get(tip.getUserPhotoUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    // Volley can call onResponse immediately with no bitmap before the download
                    // finishes, so the placeholder is hidden only once a bitmap is actually
                    // present.
                    if (imageContainer.getBitmap() != null) {
                        ivUserImage.setImageBitmap(imageContainer.getBitmap());
                        tvUserDefaultProfile.setVisibility(GONE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.i("PoiTipView.onErrorResponse", "volleyError: " + volleyError.getMessage());
                }
            });
        }
        tvName.setText(tip.getUserName());
        Date createdOn = tip.getCreatedOn();
        if (createdOn != null) {
            // Produces the full month name, a two-digit day and a four-digit year in US English.
            // The date is evaluated in GMT, so the shown day does not shift with the device's time
            // zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = simpleDateFormat.format(createdOn);
            tvDate.setText(date);
        }
        tvTip.setText(tip.getText());
    }
}
