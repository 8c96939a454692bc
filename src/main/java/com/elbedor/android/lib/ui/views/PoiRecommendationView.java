/*
 * Shows a recommendation as an avatar, a title and a text. init inflates the layout and keeps the
 * three child views, and setData fills them, turning the avatar id into a drawable through
 * ResourcesHelper.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;

public class PoiRecommendationView extends RelativeLayout
{

    private ImageView ivAvatar;
    private TextView tvTitle;
    private TextView tvText;

    public PoiRecommendationView(Context context)
    {
        super(context);
        init();
    }

    public PoiRecommendationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.view_poi_recommendation, this);

        ivAvatar = (ImageView) findViewById(R.id.view_poi_recommendation_iv_avatar);
        tvTitle = (TextView) findViewById(R.id.view_poi_recommendation_tv_title);
        tvText = (TextView) findViewById(R.id.view_poi_recommendation_tv_text);
    }

    /**
     * avatarId is not a drawable id itself; ResourcesHelper maps it to one before it is shown.
     */
    public void setData(int avatarId, String title, String text)
    {
        ivAvatar.setImageResource(ResourcesHelper.getAvatarResource(avatarId));
        tvTitle.setText(title);
        tvText.setText(text);
    }
}
