/*
 * Shows one tour page from the TourItem in its arguments: an image resolved through the current
 * theme, plus a bottom layout inflated into a container that holds the navigation buttons. Clicks
 * go to the hosting activity through a weakly held OnTourFragmentClickListener. The item's flags
 * choose, for each button, between a pager-stepping handler and a go-to-app handler. The
 * application's chosen locale is forced onto the resources before creation, so inflated texts use
 * it.
 */
package com.garvatix.tour.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.tour.fragments.listeners.OnGotoAppClick;
import com.garvatix.tour.fragments.listeners.OnTourButtonClick;
import com.garvatix.tour.fragments.listeners.OnTourFragmentClickListener;
import com.garvatix.tour.models.TourItem;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class TourFragment extends Fragment {
    private static final String TOUR_ITEM = "tourItem";
    private TourItem item;
    private WeakReference<OnTourFragmentClickListener> listener;
    private ImageView ivImage;
    private ViewGroup bottomContainer;

    /**
     * Passing the item through the arguments lets the system recreate the fragment with the same
     * item after a configuration change.
     */
    public static TourFragment newInstance(TourItem item) {
        TourFragment fragment = new TourFragment();
        Bundle args = new Bundle();
        args.putParcelable(TOUR_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and needs getActivity to return the host, which holds once
        // the fragment is attached; resources are only updated when the locales differ.
        adjustLocale();
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            item = args.getParcelable(TOUR_ITEM);
        }
    }

    private void adjustLocale() {
        final TradingApplication application = (TradingApplication) getActivity().getApplication();
        final Locale activeLocale = application.getApplicationLocale();
        if (!getResources().getConfiguration().locale.equals(activeLocale)) {
            Configuration configuration = new Configuration();
            configuration.locale = activeLocale;
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_tour_fragment, container, false);
        ivImage = (ImageView) view.findViewById(R.id.image);
        bottomContainer = (ViewGroup) view.findViewById(R.id.bottom_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The item's image id is a theme attribute, not a drawable, so it is resolved through
        // obtainStyledAttributes, and index 0 holds the image.
        int[] attrs = new int[]{
                item.getImage(), // index 0,
                item.getBottomLayout() // index 1,
        };
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ivImage.setImageDrawable(drawableFromTheme);
        ta.recycle();

        // The layout is attached to bottomContainer; setupButtons then looks up button_left and
        // button_right in the whole fragment view, so both must exist once this layout is added.
        LayoutInflater.from(getContext()).inflate(item.getBottomLayout(), bottomContainer);
        setupButtons();
    }

    private void setupButtons() {
        // Both handlers capture the listener at this moment, so onAttach must already have stored
        // it, which happens only when the host implements OnTourFragmentClickListener.
        View.OnClickListener tourButtonClick = new OnTourButtonClick(listener.get());
        OnGotoAppClick gotoAppClick = new OnGotoAppClick(listener.get());
        View leftButton = getView().findViewById(R.id.button_left);
        View rightButton = getView().findViewById(R.id.button_right);
        leftButton.setOnClickListener(item.isLeftButtonToApp() ? gotoAppClick : tourButtonClick);
        rightButton.setOnClickListener(item.isRightButtonToApp() ? gotoAppClick: tourButtonClick);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTourFragmentClickListener) {
            // Held weakly so the fragment does not keep the activity alive.
            listener = new WeakReference<>((OnTourFragmentClickListener) context);
        }
    }
}
