/*
 * Walks a row's view tree once at construction. ITextView leaves whose ids the ChangeFieldHolder
 * contains are stored by id, and leaves it marks as excepted are hidden. Adapters then look these
 * views up by id and blank them between bindings.
 */
package com.garvatix.ifx.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ifx.view.ITextView;

/**
 * Helper class to operate with change source views
 */
class ChangeFieldAdapterHolder extends BaseMarketViewHolder {

    private SparseArray<ITextView> mAdditionalViews;

    ChangeFieldAdapterHolder(final View parent, final ChangeFieldHolder fieldHolder) {
        collectAdditionalViews(parent, fieldHolder);
    }

    /**
     * Depth-first. ViewGroups are descended into and never collected themselves, and the excepted
     * check runs before the contains check.
     */
    private void collectAdditionalViews(final View view, final ChangeFieldHolder fieldHolder) {
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                collectAdditionalViews(group.getChildAt(i), fieldHolder);
            }
        } else if (view instanceof ITextView) {
            if (fieldHolder.isExcept(view.getId())) {
                view.setVisibility(View.GONE);
            } else if (fieldHolder.contains(view.getId())) {
                // Created only on the first match, so the field stays null when nothing matches.
                // getAdditionalView and haveAdditionalViews both handle that case.
                if (mAdditionalViews == null) {
                    mAdditionalViews = new SparseArray<>();
                }

                mAdditionalViews.put(view.getId(), (ITextView) view);
            }
        }
    }

    final ITextView getAdditionalView(final int id) {
        return mAdditionalViews != null ? mAdditionalViews.get(id) : null;
    }

    void clearAdditionalViewsText() {
        // The base class returns null here, so the change view is cleared only when a subclass
        // supplies one.
        if (getChangeView() != null) {
            getChangeView().setText("");
        }
        if (haveAdditionalViews()) {
            for (int i = 0, size = mAdditionalViews.size(); i < size; i++) {
                mAdditionalViews.valueAt(i).setText("");
            }
        }
    }

    final boolean haveAdditionalViews() {
        return mAdditionalViews != null && mAdditionalViews.size() > 0;
    }
}
