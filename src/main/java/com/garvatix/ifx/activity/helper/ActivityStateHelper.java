/*
 * Saves and restores the visible state of an activity's views across recreation by walking the
 * view tree under the view with id root. saveState recurses through every ViewGroup and, for each
 * leaf view that has an id, stores a nested Bundle under the id written as a decimal string,
 * holding enabled, visibility, EditText text and CompoundButton checked state, plus the id of the
 * focused view at the top level of outState. restoreState walks the same tree and applies each
 * nested Bundle back to the view with the matching id, then requests focus on the saved view.
 * Restore therefore only works after the same layout has been inflated, so that ids line up.
 */
package com.garvatix.ifx.activity.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garvatix.ifx.R;

/**
 * Helper class to save and restore a given activity state. Note that the root layout in the main activity layout must contain a resource id
 * (ex. android:id="@+id/root")
 */
public class ActivityStateHelper
{
    /**
     * Keys used inside each per-view Bundle; CURRENT_FOCUS_KEY lives in outState itself, next to
     * the id-keyed Bundles, and cannot clash with them because those keys are numeric strings.
     */
    private static final String CHECKED_KEY = "checked";
    private static final String TEXT_KEY = "text";
    private static final String VISIBILITY_KEY = "visibility";
    private static final String ENABLED_KEY = "enabled";
    private static final String CURRENT_FOCUS_KEY = "current_focus";

    public static void saveState(Activity activity, Bundle outState)
    {
        // The root view is cast to ViewGroup, so the view carrying the root id must be a
        // ViewGroup; if no such view exists, nothing in the tree is saved.
        View rootView = activity.findViewById(R.id.root);
        if (rootView != null)
        {
            saveChildrenViews((ViewGroup) rootView, outState);
        }

        // -1 is View.NO_ID; focus is stored only when the focused view has an id, because
        // restoreState finds it again by id.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getId() != -1)
        {
            outState.putInt(CURRENT_FOCUS_KEY, activity.getCurrentFocus().getId());
        }
    }

    private static void saveChildrenViews(View view, Bundle outState)
    {

        // A ViewGroup's own enabled and visibility state is never stored; only its descendants
        // that are not groups are.
        if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                saveChildrenViews(viewGroup.getChildAt(i), outState);
            }
        }
        else
        {

            // Views without an id are skipped, since the id is the only key that links saved state
            // back to a view.
            if (view.getId() == -1)
            {
                return;
            }
            Bundle bundle = new Bundle();

            bundle.putBoolean(ENABLED_KEY, view.isEnabled());
            bundle.putInt(VISIBILITY_KEY, view.getVisibility());

            if (view instanceof EditText)
            {
                EditText editText = (EditText) view;
                bundle.putString(TEXT_KEY, editText.getText().toString());
            }

            if (view instanceof CompoundButton)
            {
                CompoundButton compoundButton = (CompoundButton) view;
                bundle.putBoolean(CHECKED_KEY, compoundButton.isChecked());
            }

            // A view with id 2131230800 is stored under the key "2131230800"; two leaves sharing
            // an id write the same key, so the later one in traversal order wins.
            outState.putBundle(String.valueOf(view.getId()), bundle);
        }
    }

    /**
     * savedInstanceState must be non-null because containsKey is called on it directly; call this
     * after the content view is set so findViewById can reach the tree.
     */
    public static void restoreState(Activity activity, Bundle savedInstanceState)
    {
        View rootView = activity.findViewById(R.id.root);
        if (rootView != null)
        {
            restoreChildrenViews((ViewGroup) rootView, savedInstanceState);
        }

        if (savedInstanceState.containsKey(CURRENT_FOCUS_KEY))
        {
            int id = savedInstanceState.getInt(CURRENT_FOCUS_KEY);
            View viewToFocus = activity.findViewById(id);
            if (viewToFocus != null)
            {
                viewToFocus.requestFocus();
            }
        }
    }

    private static void restoreChildrenViews(View view, Bundle savedInstanceState)
    {

        if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                restoreChildrenViews(viewGroup.getChildAt(i), savedInstanceState);
            }
        }
        else
        {

            if (view.getId() == -1)
            {
                return;
            }

            // Rebuilds the same string key that saveChildrenViews used for this view's id.
            Bundle bundle = savedInstanceState.getBundle(String.valueOf(view.getId()));

            // A view with no saved Bundle, such as one added after the state was saved, is left
            // untouched.
            if (bundle == null)
            {
                return;
            }

            view.setEnabled(bundle.getBoolean(ENABLED_KEY));
            view.setVisibility(bundle.getInt(VISIBILITY_KEY));

            if (view instanceof EditText)
            {
                EditText editText = (EditText) view;
                // setText notifies any TextWatcher on the field, so listeners react to restored
                // text as if it were typed.
                editText.setText(bundle.getString(TEXT_KEY));
            }

            if (view instanceof CompoundButton)
            {
                CompoundButton compoundButton = (CompoundButton) view;
                compoundButton.setChecked(bundle.getBoolean(CHECKED_KEY));
            }

        }
    }
}
