package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorIAPListener;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.IAPPageFragment;

/**
 * The in-app purchase screen: one page per product (base, pro, premium), opened at the product asked for.
 * It is the listener of the IAP handler while shown, and passes the store's activity results to it.
 */
public class IAPActivity extends ElbedorActivity implements ElbedorIAPListener {

    private static final String EXTRA_PRODUCT = "EXTRA_IAP_PRODUCT";
    private static final String EXTRA_SKU = "EXTRA_IAP_SKU";
    private static final String EXTRA_TRIGGER = "EXTRA_IAP_TRIGGER";
    private static final String EXTRA_CAMPAIGN = "EXTRA_IAP_CAMPAIGN";

    private static final String TRIGGER_GENERIC = "generic";

    private ElbedorProduct product;
    private String sku;
    private String trigger;
    private String campaign;

    public static Intent getIntentForProduct(Context context, ElbedorProduct product, String trigger, String campaign) {
        Intent intent = new Intent(context, IAPActivity.class);
        intent.putExtra(EXTRA_PRODUCT, product);
        intent.putExtra(EXTRA_TRIGGER, trigger);
        intent.putExtra(EXTRA_CAMPAIGN, campaign);
        return intent;
    }

    public static Intent getIntentForSKU(Context context, String sku, String trigger, String campaign) {
        Intent intent = new Intent(context, IAPActivity.class);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_TRIGGER, trigger);
        intent.putExtra(EXTRA_CAMPAIGN, campaign);
        return intent;
    }

    /**
     * @param openIapHost the host of an openiap:// link: a product name (pro, premium) or a SKU
     */
    public static Intent getDefaultIntent(Context context, String openIapHost, String campaign) {
        if (openIapHost != null) {
            for (ElbedorProduct p : ElbedorProduct.values()) {
                if (p.name().equalsIgnoreCase(openIapHost)) {
                    return getIntentForProduct(context, p, TRIGGER_GENERIC, campaign);
                }
            }
            return getIntentForSKU(context, openIapHost, TRIGGER_GENERIC, campaign);
        }
        return getIntentForProduct(context, null, TRIGGER_GENERIC, campaign);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        product = (ElbedorProduct) intent.getSerializableExtra(EXTRA_PRODUCT);
        sku = intent.getStringExtra(EXTRA_SKU);
        trigger = intent.getStringExtra(EXTRA_TRIGGER);
        campaign = intent.getStringExtra(EXTRA_CAMPAIGN);

        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        if (product == null && sku != null && iapHandler != null) {
            product = iapHandler.getProductForSku(sku);
        }
        if (product == null) {
            // unknown SKU or no product asked for
            sku = null;
            product = ElbedorProduct.PRO;
        }

        setContentView(R.layout.activity_iap);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ViewPager pager = findViewById(R.id.vp_iap_pages);
        pager.setAdapter(new IAPPagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.tl_iap_products);
        tabs.setupWithViewPager(pager);

        if (savedInstanceState == null) {
            pager.setCurrentItem(product.ordinal());
            TrackingManager.getInstance().tagEvent("In_app_purchase_screen_shown",
                    "trigger", trigger,
                    "campaign", campaign,
                    "initial_product_shown", product);
        }

        ElbedorIAPHandler.setListener(this);
    }

    @Override
    protected void onDestroy() {
        ElbedorIAPHandler.setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        if (iapHandler == null || !iapHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onInitializationFinished(boolean successful) {
    }

    @Override
    public void onInventoryQueryFinished(boolean successful) {
    }

    @Override
    public void onPurchaseRestored(ElbedorProduct product) {
    }

    @Override
    public void onPurchaseCouldNotBeStarted(int responseCode) {
        Toast.makeText(this, R.string.common_error_occured, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchaseCompleted(boolean successful, ElbedorProduct product, String identifier, String message) {
        if (successful && !isFinishing()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private class IAPPagerAdapter extends FragmentPagerAdapter {

        IAPPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ElbedorProduct pageProduct = ElbedorProduct.values()[position];
            return IAPPageFragment.newInstance(pageProduct, trigger, campaign, pageProduct == product ? sku : null);
        }

        @Override
        public int getCount() {
            return ElbedorProduct.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(ElbedorProduct.values()[position].getNameResId());
        }
    }
}
