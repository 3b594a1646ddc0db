package com.garvatix.ifx.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.view.InfoOverlayData;
import com.garvatix.ifx.view.LinearListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base dialog that pages through InfoOverlayData entries in a ViewFlipper, with one indicator dot
 * per page. The layout from getContentViewId must contain the views flipper, pageIndicator and
 * infoNavigator, because the constructor and init look them up by id.
 */
public abstract class OverlayDialog extends CheckableDialog
{
    /**
     * this class represents a gesture listener for the overlay dialogs.
     * At the moment it supports the left and right swipe.
     * 
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
        {
            // Any exception thrown while changing page is printed, and the fling is reported as
            // not handled.
            try
            {
                // A leftward drag of more than 90 px at more than 150 px/s shows the next page,
                // and a rightward one shows the previous page. The velocity check uses the
                // absolute value, so only the distance sign decides the direction.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    showNext();
                    return true;
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    showPrevious();
                    return true;
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

    }

    /**
     * This interface provides a callback for page changes.
     */
    public interface InfoPageChangedListener
    {
        void onPageChanged(final OverlayDialog dialog, final int currentPage);
    }

    /**
     * This class represents an adapter for the page indicator view.
     */
    protected class PageIndicatorAdapter extends ArrayAdapter<Boolean>
    {
        public PageIndicatorAdapter(final Context context, final int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent)
        {
            // Recycled views are reused, and every view gets its image set again because a reused
            // view may still show another position's state.
            View view = convertView;

            if (view == null)
            {
                view = new ImageView(getContext());

                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ((ImageView) view).setImageResource(position == mCurrentPageIndex ? pageSelectedDrawable : pageNotSelectedDrawable);

            return view;
        }

        @Override
        public int getCount()
        {
            // The count comes from infos and not from the adapter's own items (none are added), so
            // there is always one dot per page.
            return infos.size();
        }
    }

    private DialogInterface.OnDismissListener closeListener;

    private InfoPageChangedListener pageListener;

    /** minimum distance to trigger a swipe */
    protected final int SWIPE_MIN_DISTANCE = 90;

    /** minimum x velocity to trigger a swipe */
    protected final int SWIPE_THRESHOLD_VELOCITY = 150;

    /** The page selected drawable */
    protected final int pageSelectedDrawable;

    /** The page not selected drawable */
    protected final int pageNotSelectedDrawable;

    /** The infos. */
    protected final List<InfoOverlayData> infos = new ArrayList<>();

    /** The flipper. */
    protected final ViewFlipper flipper;

    /** The page indicator. */
    protected final LinearListView pageIndicator;

    /** The index of the current page. */
    protected int mCurrentPageIndex = 0;

    /** The image width. */
    private final int imageWidth;

    /** The image height. */
    private final int imageHeight;

    /** rotating mode for a endless loop of pages */
    protected final boolean rotate = true;

    /** The adapter. */
    protected final PageIndicatorAdapter adapter;

    public OverlayDialog(final Context context)
    {
        this(context, R.style.InfoOverlayDialogTheme);
    }

    /**
     * Order matters here. requestWindowFeature must run before setContentView, and setContentView
     * must run before any findViewById. getContentViewId and getAdapter are called from this
     * constructor, so subclass overrides run before the subclass's own fields are initialised.
     */
    protected OverlayDialog(final Context context, final int theme)
    {
        super(context, theme);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The back key does not dismiss the dialog.
        setCancelable(false);

        setContentView(getContentViewId());

        pageSelectedDrawable = R.drawable.info_dialog_page_selected;
        pageNotSelectedDrawable = R.drawable.info_dialog_page_unselected;

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // This is the decode target for page images: 260 x 240 dp, e.g. 520 x 480 px at density
        // 2.0.
        imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, metrics);
        imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, metrics);

        final GestureDetector tmpGestureDetector = new GestureDetector(new SwipeGestureDetector());

        adapter = getAdapter(context);

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setOnTouchListener(new View.OnTouchListener()
        {
            // Returning true keeps the flipper receiving the rest of the gesture after
            // ACTION_DOWN. Without it the detector would never get the move and up events that
            // onFling needs.
            public boolean onTouch(View view, MotionEvent event)
            {
                tmpGestureDetector.onTouchEvent(event);

                return true;
            }
        });

        pageIndicator = (LinearListView) findViewById(R.id.pageIndicator);
        pageIndicator.setAdapter(adapter);

        // init runs here with an empty list, so the navigator starts hidden. No page listener can
        // be set yet.
        mCurrentPageIndex = 0;

        init();
    }

    /**
     * Sets the on close listener.
     *
     * @param listener
     *            the listener
     */
    public void setOnCloseListener(final DialogInterface.OnDismissListener listener)
    {
        closeListener = listener;
    }

    /**
     * Sets the info page changed listener.
     *
     * @param listener
     *            the new info page changed listener
     */
    public void setInfoPageChangedListener(final InfoPageChangedListener listener)
    {
        pageListener = listener;
    }

    /**
     * Gets the view id.
     *
     * @return the view id
     */
    protected abstract int getContentViewId();

    /**
     * Sets the infos.
     *
     * @param infoOverrays
     *            the new infos
     */
    public void setInfos(final List<InfoOverlayData> infoOverrays)
    {
        // The list is copied into infos. It must not be empty, because inflateView(0) reads its
        // first entry.
        infos.clear();
        infos.addAll(infoOverrays);

        flipper.removeAllViews();

        // The current index is kept if the new list is long enough; otherwise it falls back to the
        // first page. Animations are cleared so this jump is not animated.
        if (infos.size() > mCurrentPageIndex)
        {
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            inflateView(mCurrentPageIndex);
            flipper.setDisplayedChild(0);
        }
        else
        {
            mCurrentPageIndex = 0;
            inflateView(0);
        }

        init();
    }

    /**
     * Inflate a view for an index.
     *
     * @param index
     *            the index
     */
    private void inflateView(final int index)
    {
        // At most one existing child, the page being left, is kept before the new page is
        // appended. The flipper therefore holds at most two children, outgoing and incoming, which
        // is what the slide animation needs.
        while (flipper.getChildCount() > 1)
        {
            flipper.removeViewAt(0);
        }

        final InfoOverlayData info = infos.get(index);

        final View layout = getLayoutInflater().inflate(info.layoutId, null);

        flipper.addView(layout);

        // imageAttr is a theme attribute, and 0 means no image. When it is non-zero, the page
        // layout must contain an ImageView with id image.
        if (info.imageAttr != 0)
        {
            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageBitmap(getBitmap(infos.get(index).imageAttr));
        }
    }

    /**
     * Gets the info for a index.
     *
     * @param index
     *            the index
     * @return the info
     */
    public InfoOverlayData getInfo(final int index)
    {
        // An out-of-range index yields an empty InfoOverlayData and never null.
        if (index >= 0 && index < infos.size())
        {
            return infos.get(index);
        }

        return new InfoOverlayData();
    }

    /**
     * Call the dialog closed listener.
     */
    protected void notifyDialogClosed()
    {
        if (closeListener != null)
        {
            closeListener.onDismiss(this);
        }
    }

    /**
     * Call the page changed listener.
     */
    protected void notifyPageChanged()
    {
        if (pageListener != null)
        {
            pageListener.onPageChanged(this, mCurrentPageIndex);
        }
    }

    /** shows next item. */
    protected void showNext()
    {
        // With fewer than two pages a swipe does nothing and the listener is not called.
        if (infos.size() > 1)
        {
            flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_out));

            mCurrentPageIndex++;

            if (mCurrentPageIndex >= infos.size())
            {
                // rotate is always true, so paging past the end wraps around. For example, with 3
                // pages, index 2 becomes 3 and then 0.
                mCurrentPageIndex = rotate ? 0 : infos.size() - 1;
            }

            // The target page is inflated before flipping, so the flipper has [old, new] and
            // showNext lands on the new page.
            inflateView(mCurrentPageIndex);

            flipper.showNext();

            // Redraws the indicator so the dot at mCurrentPageIndex is shown selected.
            adapter.notifyDataSetChanged();

            notifyPageChanged();
        }
    }

    /** shows previous item. */
    protected void showPrevious()
    {
        if (infos.size() > 1)
        {
            flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_out));

            mCurrentPageIndex--;

            if (mCurrentPageIndex < 0)
            {
                // Going back from the first page wraps to the last, e.g. index 0 becomes size - 1.
                mCurrentPageIndex = rotate ? infos.size() - 1 : 0;
            }

            inflateView(mCurrentPageIndex);

            // With two children, showPrevious also wraps onto the other child, which is the newly
            // inflated page.
            flipper.showPrevious();

            adapter.notifyDataSetChanged();

            notifyPageChanged();
        }
    }

    /**
     * Inits the widget
     */
    protected void init()
    {
        // The navigator is shown only when there is more than one page.
        findViewById(R.id.infoNavigator).setVisibility(infos.size() > 1 ? View.VISIBLE : View.GONE);

        adapter.notifyDataSetChanged();

        // Every setInfos call reports the current page to the listener, even if the page did not
        // change.
        notifyPageChanged();
    }

    /**
     * Gets the adapter.
     * 
     * @param context
     *            the context
     * @return the adapter
     */
    protected PageIndicatorAdapter getAdapter(final Context context)
    {
        // The resource id 0 is never inflated, because getView builds its own ImageView.
        return new PageIndicatorAdapter(context, 0);
    }

    /**
     * Gets the bitmap.
     *
     * @param attr
     *            the attr
     * @return the bitmap
     */
    private Bitmap getBitmap(final int attr)
    {
        // The theme attribute is resolved to a drawable resource. A first pass with
        // inJustDecodeBounds only fills outWidth and outHeight; the second pass decodes subsampled
        // to fit imageWidth x imageHeight.
        final TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, value, true);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        BitmapFactory.decodeResource(getContext().getResources(), value.resourceId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(getContext().getResources(), value.resourceId, options);
    }

    /**
     * Calculate in sample size.
     *
     * @param options
     *            the options
     * @param reqWidth
     *            the req width
     * @param reqHeight
     *            the req height
     * @return the sample size, at least 1
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight)
    {
        // Returns the largest power of two that keeps the decoded image larger than the requested
        // size in both dimensions. For example, 2080x1920 with a request of 520x480 gives halves
        // of 1040x960: 1040 > 520 and 960 > 480 so the value becomes 2, then 520 > 520 fails and
        // the result is 2.
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
