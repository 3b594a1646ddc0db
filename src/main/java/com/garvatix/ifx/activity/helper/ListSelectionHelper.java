/*
 * Keeps keyboard focus in a list from landing on rows at or above the first visible position by
 * moving it to the selected child, or else to the first visible child. Each row's container and
 * delete button get focus listeners from this helper. The avoidFocusChange flag stops those
 * listeners reacting to focus moves the helper causes itself, and to moves during dataset changes.
 * Callers call startChangingDataset before changing data and postStopChangingDatasetListener
 * afterwards. A touch listener tracks presses for isDatasetChangingAllowed.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.garvatix.Log;

public class ListSelectionHelper
{
    private static final String TAG = "ListSelectionHelper";

    private final IListSelectionHelperProvider mProvider;

    /**
     * Clears avoidFocusChange. It is posted to the provider's handler, so the reset happens on a
     * later pass of that handler's queue rather than immediately.
     */
    private final Runnable datasetChanged;

    /**
     * Remembers whether the delete button or the container took focus last, so that a redirected
     * container can hand focus back to the delete button.
     */
    private boolean isDeleteButtonFocused;
    private boolean avoidFocusChange = false;

    private boolean itemPressed = false;

    public ListSelectionHelper(IListSelectionHelperProvider mProvider)
    {
        this.mProvider = mProvider;
        datasetChanged = new Runnable()
        {
            @Override
            public void run()
            {
                avoidFocusChange = false;
            }
        };
    }

    public View.OnFocusChangeListener getDeleteButtonOnFocus(final int position)
    {
        return new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus && !avoidFocusChange)
                {
                    isDeleteButtonFocused = true;
                    changeFocusIfNeeded(position, v);
                }
            }
        };
    }

    public View.OnFocusChangeListener getContainerOnFocus(final int position)
    {
        return new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // While avoidFocusChange is set, this focus came from the helper or from a data
                // change. If the delete button held focus before, focus goes back to it, found
                // through the view tag or else the container's next-focus-left id; the flag is
                // then cleared.
                if (hasFocus)
                {
                    if (avoidFocusChange)
                    {
                        if (isDeleteButtonFocused)
                        {
                            v.clearFocus();
                            // The tag must hold a View or be null; otherwise the cast fails.
                            View toBeFocused = (View) v.getTag();
                            if (toBeFocused == null) // just in case, let's try to find it in the root view
                            {
                                toBeFocused = mProvider.findViewById(v.getNextFocusLeftId());
                            }
                            if (toBeFocused != null)
                            {
                                toBeFocused.requestFocus();
                            }
                            else
                            {
                                Log.d(TAG, "There is no button found. Position = " + position);
                            }
                        }
                        avoidFocusChange = false;
                    }
                    else
                    {
                        isDeleteButtonFocused = false;
                        changeFocusIfNeeded(position, v);
                    }
                }
            }
        };
    }

    protected void changeFocusIfNeeded(int position, View view)
    {
        AbsListView absList = mProvider.getListView();
        // Only rows at or above the first visible position trigger a move; rows further down keep
        // their focus.
        if (position <= absList.getFirstVisiblePosition())
        {
            // the same as absList.getSelectedView(), but safer
            View firstVisibleChild;
            if (absList.getSelectedItemPosition() == AbsListView.INVALID_POSITION)
            {
                // let's consider that the first visible child, if no item is selected
                firstVisibleChild = absList.getChildAt(0);
            }
            else
            {
                // List child indexes count from the first visible row; for example, selected
                // position 12 with first visible position 10 is child 2.
                firstVisibleChild = absList.getChildAt(absList.getSelectedItemPosition() - absList.getFirstVisiblePosition());
            }
            if (firstVisibleChild != null)
            {
                // The flag is set before requestFocus so that the focus listener fired by this
                // move does not start another redirect.
                avoidFocusChange = true;
                view.clearFocus();
                firstVisibleChild.requestFocus();
            }
            else
            {
                Log.d(TAG, "Child not found");
            }
        }
    }


    public void startChangingDataset()
    {
        avoidFocusChange = true;
    }

    public void postStopChangingDatasetListener()
    {
        mProvider.getHandler().post(datasetChanged);
    }

    public View.OnTouchListener getOnTouchListener()
    {
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        itemPressed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        itemPressed = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        itemPressed = false;
                        break;
                }
                // Returning false leaves the touch unconsumed, so normal clicks and scrolling
                // still work.
                return false;
            }
        };
    }

    public interface IListSelectionHelperProvider
    {
        public Context getContext();

        public Handler getHandler();

        public <T extends View> T findViewById(int viewId);

        public AbsListView getListView();

    }

    public boolean isDatasetChangingAllowed()
    {
        return !itemPressed;
    }
}
