/*
 * Shows the onboarding tour as a ViewPager with one TourFragment per TourItem, built by
 * TourItemHelper for the current layout direction. In right-to-left layouts the pager opens on the
 * last page, and the left and right buttons step the index the opposite way, so page order follows
 * reading order. Fragments report button presses back through OnTourFragmentClickListener, which
 * this activity implements. The go-to-app action writes a preference and opens the initial screen.
 */
package com.garvatix.tour.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.tour.activities.viewPager.TourPageTransformer;
import com.garvatix.tour.fragments.TourFragment;
import com.garvatix.tour.fragments.listeners.OnTourFragmentClickListener;
import com.garvatix.tour.models.TourItem;
import com.garvatix.tour.utils.TourItemHelper;

import java.util.ArrayList;
import java.util.List;

public class TourActivity extends AppCompatActivity implements OnTourFragmentClickListener {
    private ViewPager viewPager;
    private boolean isRtl;

    public static void start(Context context) {
        context.startActivity(new Intent(context, TourActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme goes first, so the window and the views inflated below take it.
        applyTheme();
        setContentView(R.layout.screen_tour_pager);

        // Read once here; the item list, the transformer and the button handlers all depend on
        // this value, and it is not changed afterwards.
        isRtl = Common.isRightToLeftLayout();
        List<TourItem> tourItems = new TourItemHelper().getTourItems(isRtl);
        List<Fragment> fragments = getTourFragments(tourItems);
        initViewPager(fragments);

        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    private void applyTheme() {
        setTheme(((TradingApplication) getApplication()).getThemeId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // The status bar colour comes from the tourStatusBarColor theme attribute and falls
            // back to black when the theme does not define it; the TypedArray is recycled right
            // after reading.
            TypedArray ta = obtainStyledAttributes(new int[]{R.attr.tourStatusBarColor});
            getWindow().setStatusBarColor(ta.getColor(0, getResources().getColor(R.color.BLACK)));
            ta.recycle();
        }
    }

    private List<Fragment> getTourFragments(final List<TourItem> tourItems) {
        return new ArrayList<Fragment>() {{
            for (TourItem item : tourItems) {
                add(TourFragment.newInstance(item));
            }
        }};
    }

    private void initViewPager(List<Fragment> fragments) {
        viewPager = (ViewPager) findViewById(R.id.pager);
        StaticViewPagerAdapter pagerAdapter = new StaticViewPagerAdapter(getSupportFragmentManager());
        for (Fragment fragment : fragments) {
            pagerAdapter.addFragment(fragment, fragment.getClass().getSimpleName());
        }
        viewPager.setAdapter(pagerAdapter);
        // In RTL the pager draws pages in reverse order, and the transformer uses its reversed
        // offsets.
        viewPager.setPageTransformer(isRtl, new TourPageTransformer(isRtl));
        // With 4 pages, an RTL pager opens at index 3, so moving forward means going to lower
        // indices.
        if (isRtl) {
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
        }
    }

    @Override
    public void onLeftButtonClick() {
        // Left moves to a higher index in RTL and to a lower one otherwise; ViewPager clamps the
        // index to its range, so the first and last pages stay put.
        if (isRtl) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onRightButtonClick() {
        if (isRtl) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onGotoAppClick() {
        // Stores false under the intro preference key before opening the initial screen; apply
        // writes the value asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("preference_show_intro_key_new", false).apply();
        startActivity(ActivityHelper.getIntentForInitialScreen(this));
    }
}
