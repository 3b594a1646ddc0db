/*
 * Fragment pager adapter that identifies each page by a key from getItemKey instead of by its
 * position. Each fragment is tagged with a name built from the container id and that key, so the
 * same key finds the same fragment even when pages move. The pager calls instantiateItem and
 * destroyItem, and both queue their work on one shared transaction that finishUpdate commits. When
 * an in-range page is destroyed, its saved state is stored under its key and given back to the
 * fragment when the page is built again. saveState and restoreState carry that key-to-state map
 * across recreation.
 */
package com.garvatix.ifx.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class StatePagerAdapter<FragmentType extends Fragment>
        extends PagerAdapter
{
    private static final String TAG = "StatePagerAdapter";

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;


    /**
     * Saved fragment states by item key, so a page's state follows its key rather than its index;
     * written by destroyItem, read by instantiateItem, persisted by saveState.
     */
    private HashMap<Object,Fragment.SavedState> mSavedSates = new HashMap<>();
    /**
     * Reverse map from live fragment to its key, needed because destroyItem receives only the
     * fragment object.
     */
    private final HashMap<Fragment,Object> mFragmentKeys = new HashMap<>();
    /**
     * Page currently marked as selected, kept so setPrimaryItem can switch its menu and visibility
     * hint off when another page takes over.
     */
    private FragmentType mCurrentPrimaryItem = null;


    public StatePagerAdapter(FragmentManager mFragmentManager)
    {

        this.mFragmentManager = mFragmentManager;
    }

    @Override
    public void startUpdate(ViewGroup container)
    {

    }

    public abstract Fragment getItem(int position);
    public abstract Object getItemKey(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {

        Object itemKey = getItemKey(position);
        // For example, container 7 with key "EURUSD" gives "android:switcher:7(EURUSD)", found
        // again by findFragmentByTag for as long as the fragment stays in the manager.
        String fragmentName = makeFragmentName(container.getId(), itemKey);

        Fragment fragment = mFragmentManager.findFragmentByTag(fragmentName);
        // One transaction is started lazily and shared by every instantiate and destroy call in
        // this update pass; finishUpdate commits it and clears the field.
        if (mCurTransaction == null)
        {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        if (fragment == null)
        {
            fragment = getItem(position);
            // Explicitly tag new fragments so they can be found again by key
            mCurTransaction.add(container.getId(), fragment, fragmentName);
        }
        else
        {
            // An existing fragment that is not detached gets a detach followed by an attach in the
            // same transaction, so its view is torn down and built again in the container; an
            // already detached fragment is left as it is.
            if(!fragment.isDetached())
            {
                mCurTransaction.detach(fragment);
                mCurTransaction.attach(fragment);
            }
        }

        // Saved state can only be applied before a fragment is added, hence the isAdded check; a
        // key stored with a null state is skipped.
        if (mSavedSates.containsKey(itemKey) && !fragment.isAdded())
        {
            Fragment.SavedState state = mSavedSates.get(itemKey);
            if (state != null)
            {
                fragment.setInitialSavedState(state);
            }
        }

        // Every page starts hidden, with no menu; setPrimaryItem turns both on for the selected
        // page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        mFragmentKeys.put(fragment, itemKey);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null)
        {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        mCurTransaction.remove(fragment);
        // The key is dropped here so the map holds only fragments that are still live.
        Object itemKey = mFragmentKeys.remove(fragment);

        // State is kept only when the position is still below getCount and the fragment is added.
        // For example, if the count drops from 5 to 3 and position 4 is destroyed, no state is
        // stored for its key.
        if (position < getCount() && fragment.isAdded())
        {
            mSavedSates.put(itemKey, mFragmentManager.saveFragmentInstanceState(fragment));
        }
    }

    @Override
    @SuppressWarnings("ReferenceEquality")
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        Fragment fragment = (Fragment) object;

        if (fragment != mCurrentPrimaryItem)
        {
            if (mCurrentPrimaryItem != null)
            {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null)
            {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }

            //noinspection unchecked (fragment is FragmentType or null)
            mCurrentPrimaryItem = (FragmentType) fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
        // Nothing is committed when no transaction was started or the manager is destroyed.
        // Allowing state loss lets paging continue after the host has saved its state, and
        // executing pending transactions applies the adds at once.
        if (mCurTransaction != null && mFragmentManager != null && !mFragmentManager.isDestroyed())
        {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // A page view belongs to a fragment when it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState()
    {
        Bundle data = null;

        int size = mSavedSates.size();
        // When no states were saved, null is returned and there is nothing to restore.
        if(size > 0)
        {
            data = new Bundle();
            data.putSerializable("states", mSavedSates);
        }
        return data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        if (state != null)
        {
            Bundle bundle = (Bundle) state;
            // The class loader is set so the stored fragment states can be unmarshalled with the
            // app's classes.
            bundle.setClassLoader(loader);

            mSavedSates = (HashMap<Object, Fragment.SavedState>) bundle.getSerializable("states");
        }

    }


    /**
     * Builds the same tag as instantiateItem, so containerId must be the pager container's id; the
     * result is null when that page has not been created or has been removed.
     */
    public FragmentType getFragment(int position, int containerId)
    {
        String fragmentName = makeFragmentName(containerId, getItemKey(position));

        FragmentType fragment =
                (FragmentType) mFragmentManager.findFragmentByTag(fragmentName);

        return  fragment;
    }


    /**
     * The key goes in through its string form, so two keys with the same toString share one tag.
     */
    public static String makeFragmentName(int containerId, Object itemKey)
    {
        return "android:switcher:" + containerId + "(" + itemKey + ")";
    }


}
