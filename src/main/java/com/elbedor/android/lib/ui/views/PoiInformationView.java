/*
 * Displays one row of POI details in one of four layouts, chosen at construction. The layout
 * choice reveals one of three sections of the inflated layout and binds that section's views. Mode
 * chooses the icon and whether tapping the row opens a website, the dialer, Facebook or Twitter.
 * Callers fill the row with setDataA, setDataB or setDataC to match the view type. Facebook and
 * Twitter rows keep the given id and try the app deep link first, falling back to the web URL.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;

public class PoiInformationView extends LinearLayout implements View.OnClickListener
{

    /**
     * Each format takes the id as its single %s.
     */
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String FACEBOOK_DEEPLINK_URI = "fb://page/%s";
    private static final String FACEBOOK_WEB_URL = "https://www.facebook.com/%s";
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String TWITTER_DEEPLINK_URI = "twitter://user?screen_name=%s";
    private static final String TWITTER_WEB_URL = "https://twitter.com/%s";
    Context mContext;
    /**
     * Null when the two-argument constructor is used, and that constructor does not call setIcon.
     * setIcon switches on this value, so it needs a mode.
     */
    Mode mMode;
    ViewType viewType;
    TextView tvInfoA;
    TextView tvInfoB;
    ImageView ivDot;
    ImageView ivIcon;
    /**
     * Page id or screen name stored by setDataA in FACEBOOK and TWITTER modes, and used when the
     * row is tapped.
     */
    String snsId;

    public PoiInformationView(Context context, ViewType viewType)
    {
        super(context);
        this.mContext = context;
        this.viewType = viewType;
        init();
    }

    /**
     * setIcon must run after init because it uses ivIcon, which init assigns only for VIEW_TYPE_A,
     * VIEW_TYPE_A_PREVIEW and VIEW_TYPE_B.
     */
    public PoiInformationView(Context context, ViewType viewType, Mode mode)
    {
        super(context);
        this.mContext = context;
        this.viewType = viewType;
        this.mMode = mode;
        init();
        setIcon();
    }

    /**
     * Fields that the chosen type does not use stay null. For example, type A leaves tvInfoB and
     * ivDot unset, so setDataB needs VIEW_TYPE_B and setDataC needs B or C.
     */
    private void init()
    {
        inflate(getContext(), R.layout.view_poi_information, this);

        if (viewType == ViewType.VIEW_TYPE_A || viewType == ViewType.VIEW_TYPE_A_PREVIEW)
        {
            ivIcon = (ImageView) findViewById(R.id.iv_type_a_icon);
            tvInfoA = (TextView) findViewById(R.id.tv_type_a_text);
            if (viewType == ViewType.VIEW_TYPE_A_PREVIEW)
            {
                tvInfoA.setMaxLines(2);
            }
            findViewById(R.id.rl_view_type_a).setVisibility(View.VISIBLE);
        }
        else if (viewType == ViewType.VIEW_TYPE_B)
        {
            ivIcon = (ImageView) findViewById(R.id.iv_type_b_icon);
            ivDot = (ImageView) findViewById(R.id.iv_type_b_dot);
            tvInfoA = (TextView) findViewById(R.id.tv_type_b_first_text);
            tvInfoB = (TextView) findViewById(R.id.tv_type_b_second_text);
            findViewById(R.id.rl_view_type_b).setVisibility(View.VISIBLE);
        }
        else if (viewType == ViewType.VIEW_TYPE_C)
        {
            tvInfoA = (TextView) findViewById(R.id.tv_type_c_name);
            tvInfoB = (TextView) findViewById(R.id.tv_type_c_state);
            findViewById(R.id.rl_view_type_c).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides choosing the icon, this makes the row clickable for WEBSITE, FACEBOOK and TWITTER,
     * and for PHONE only when the device can make calls. TAGS has no case, so it gets no icon and
     * no click handling.
     */
    public void setIcon()
    {
        switch (mMode)
        {
            case ADDRESS:
                ivIcon.setImageResource(R.drawable.ic_address);
                break;
            case BOOKING_PRICE:
                ivIcon.setImageResource(R.drawable.ic_rooms);
                break;
            case BOOKING_STARS:
                ivIcon.setImageResource(R.drawable.ic_hotelstars);
                break;
            case PRICE_AND_WIFI:
                ivIcon.setImageResource(R.drawable.ic_info);
                break;
            case OPENING_HOURS:
                ivIcon.setImageResource(R.drawable.ic_hours);
                break;
            case PHONE:
                if (DeviceHelper.isAbleToMakeCalls(getContext()))
                {
                    this.setOnClickListener(this);
                }
                ivIcon.setImageResource(R.drawable.ic_phone);
                break;
            case WEBSITE:
                this.setOnClickListener(this);
                ivIcon.setImageResource(R.drawable.ic_web);
                break;
            case FACEBOOK:
                this.setOnClickListener(this);
                ivIcon.setImageResource(R.drawable.ic_facebook);
                break;
            case TWITTER:
                this.setOnClickListener(this);
                ivIcon.setImageResource(R.drawable.ic_twitter);
                break;
            case FEATURES:
                ivIcon.setImageResource(R.drawable.ic_info);
                break;
            case OPERATOR:
                ivIcon.setImageResource(R.drawable.ic_poi_information_operator);
                break;
            case DENOMINATION:
                ivIcon.setImageResource(R.drawable.ic_poi_information_denomination);
                break;
        }
    }

    public void setDataA(String text)
    {
        // A Facebook row shows a fixed "open in Facebook" label instead of the id, while a Twitter
        // row shows the handle itself; both keep the id for the click.
        if (mMode == Mode.FACEBOOK)
        {
            tvInfoA.setText(mContext.getString(R.string.poi_open_in_facebook));
            snsId = text;
        }
        else if (mMode == Mode.TWITTER)
        {
            tvInfoA.setText(text);
            snsId = text;
        }
        else
        {
            tvInfoA.setText(text);
        }
    }

    /**
     * Reveals only the parts that have text. text1 is parsed as HTML and text2 is shown as plain
     * text. The dot appears only when both texts are present and addDot is true. Nothing is hidden
     * again, so parts revealed by an earlier call stay visible. For example, ("<b>Mon</b>", "",
     * true) shows only the first text and no dot.
     */
    public void setDataB(String text1, String text2, boolean addDot)
    {
        if (StringHelper.isNotEmpty(text1))
        {
            tvInfoA.setText(Html.fromHtml(text1));
            tvInfoA.setVisibility(View.VISIBLE);
        }

        if (StringHelper.isNotEmpty(text2))
        {
            if (StringHelper.isNotEmpty(text1) && addDot)
            {
                ivDot.setVisibility(View.VISIBLE);
            }

            tvInfoB.setText(text2);
            tvInfoB.setVisibility(View.VISIBLE);
        }
    }

    public void setDataC(String text1, String text2)
    {
        tvInfoA.setText(text1);
        tvInfoB.setText(text2);
    }

    private void openFacebookById()
    {
        if (snsId != null && !snsId.isEmpty())
        {
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FACEBOOK_DEEPLINK_URI, snsId)));
            if (intent.resolveActivity(packageManager) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FACEBOOK_WEB_URL, snsId)));
                if (intent.resolveActivity(packageManager) == null) {
                    return;
                }

            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);
        }
    }

    private void openTwitterById()
    {
        if (snsId != null && !snsId.isEmpty())
        {
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TWITTER_DEEPLINK_URI, snsId)));
            if (intent.resolveActivity(packageManager) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TWITTER_WEB_URL, snsId)));
                if (intent.resolveActivity(packageManager) == null) {
                    return;
                }
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (mMode == Mode.WEBSITE)
        {
            String url = tvInfoA.getText().toString();
            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                url = "https://" + url;
            }
            DeviceHelper.startImplicitIntent(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        else if (mMode == Mode.PHONE)
        {
            DeviceHelper.startImplicitIntent(getContext(), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tvInfoA.getText().toString())));
        }
        else if (mMode == Mode.FACEBOOK)
        {
            openFacebookById();
        }
        else if (mMode == Mode.TWITTER)
        {
            openTwitterById();
        }
    }

    public enum Mode
    {
        /**
         * TAGS has no icon or click handling in setIcon.
         */
        ADDRESS, BOOKING_PRICE, BOOKING_STARS, PRICE_AND_WIFI, OPENING_HOURS, PHONE, WEBSITE, FACEBOOK, TWITTER, FEATURES, DENOMINATION, OPERATOR, TAGS
    }

    public enum ViewType
    {
        /**
         * A and A_PREVIEW share one section, and the preview limits the text to two lines.
         */
        VIEW_TYPE_A, VIEW_TYPE_A_PREVIEW, VIEW_TYPE_B, VIEW_TYPE_C
    }
}
