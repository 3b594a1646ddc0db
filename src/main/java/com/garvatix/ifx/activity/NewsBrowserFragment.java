/*
 * Shows one news story: the headline and date come from the NewsDTO passed in the fragment's
 * arguments, and the story text arrives later through updateNewsDetail and is rendered as styled
 * HTML in a WebView. onResume asks the controller for the detail, and the hosting activity routes
 * the reply here by story id. A story is stored as read only once it is both the page really on
 * screen and its text has loaded, whichever of those happens last. Zoom buttons fade in on touch
 * or tap, and a delayed handler message fades them out again 1.5 seconds after the last
 * interaction.
 */
package com.garvatix.ifx.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;

public class NewsBrowserFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();
    private static final float DEFAULT_FONT_SIZE = 15;
    private static final int DEFAULT_SCALE = 1;
    private static final float MIN_FONT_SIZE = 10;
    private WebView message;
    private TextView date;
    private TextView title;
    private boolean isControlVisible;
    private View loadingIndicator;
    private NewsDetailDTO detail;
    private ZoomControls mZoomControls;
    private static final String PARAM_ITEM = "item";
    private NewsDTO news;
    /**
     * True while this fragment's page is the one shown in the pager; set by the activity's
     * adapter.
     */
    private boolean realVisible;

    // hides the zoom controls when a delayed message arrives
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every delayed message uses what 0, so removeMessages(0) elsewhere cancels a pending
            // hide.
            toggleControl(false);
        }
    };

    public NewsBrowserFragment() {
    }

    /**
     * The story travels in the arguments bundle, so it is available again when the fragment
     * manager recreates the fragment.
     */
    public static NewsBrowserFragment makeInstance(NewsDTO newsDTO) {
        final NewsBrowserFragment f = new NewsBrowserFragment();
        final Bundle args = new Bundle(1);
        args.putSerializable(PARAM_ITEM, newsDTO);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, news stays null and onResume skips the title, the date and the
        // detail request.
        if (getArguments() != null && getArguments().containsKey(PARAM_ITEM)) {
            news = (NewsDTO) getArguments().getSerializable(PARAM_ITEM);
        }
    }

    public void updateNewsDetail(NewsDetailDTO itemDetail) {
        this.detail = itemDetail;
        // Runs before the HTML is built, so a visible fragment is recorded as read as soon as its
        // detail arrives.
        saveNewsAlreadyRead();
        TypedArray ta = getActivity().obtainStyledAttributes(R.styleable.NewsAttrs);
        // Story colour from the theme; the fallback -1 has all bits set, so the hex below would be
        // #FFFFFF.
        int color = ta.getColor(R.styleable.NewsAttrs_newsStoryTextColor, -1);
        ta.recycle();

        // Keeps only the RGB bits for CSS: 0xFF336699 gives "#336699", with the alpha dropped.
        String colorHex = String.format("#%06X", color & 0xFFFFFF);
        String story = "";
        if (!TextUtils.isEmpty(itemDetail.getStory())) {
            // Strips pre tags. The "\n    " replacement must run before the plain four-space one,
            // or its spaces are already gone. Example: "a\n    b" becomes
            // "a<br>&nbsp;&nbsp;&nbsp;&nbsp;b". Blank lines become paragraph breaks. An empty or
            // null story leaves an empty paragraph.
            String storyRaw = itemDetail.getStory().replaceAll("(<pre>|</pre>)", "");
            storyRaw = storyRaw.replace("\n    ", "<br>&nbsp;&nbsp;&nbsp;&nbsp;");
            storyRaw = storyRaw.replace("    ", "&nbsp;&nbsp;&nbsp;&nbsp;");
            story = storyRaw.replaceAll("\\n\\s*\\n", "<br><br>");
        }

        // The CSS fixes the font size at 14pt with a line height of 1.5, and the viewport lets the
        // user pinch-zoom the page.
        String styleDefinition = "<style type=\"text/css\"> p { color: " + colorHex + "; font-family: \"Helvetica Neue\"; padding:0px; font-size:" + 14 + "pt; line-height:1.5; }</style>";
        String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=yes\">" +
                styleDefinition + "</head>";
        String body = "<body><p>" + story + "</p></body>";
        // With a null MIME type the string is loaded as HTML text in UTF-8; the loading indicator
        // is hidden only once the content is set.
        message.loadDataWithBaseURL(null, head + body, null, "utf-8", null);
        loadingIndicator.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View item = inflater.inflate(R.layout.section_news_item, null);
        title = (TextView) item.findViewById(R.id.news_item_title);
        date = (TextView) item.findViewById(R.id.news_item_date);

        mZoomControls = (ZoomControls) item.findViewById(R.id.zoom_controls);
        // The controls start hidden; only toggleControl makes them visible.
        mZoomControls.setVisibility(View.GONE);

        message = (WebView) item.findViewById(R.id.news_item_message);

        // A transparent background lets the layout's background show behind the text.
        message.setBackgroundColor(0x00000000);
        message.getSettings().setSupportZoom(true);
        message.getSettings().setBuiltInZoomControls(true);
        message.getSettings().setDisplayZoomControls(false);
        // Both the default and the minimum font size are 10, while the CSS sets the paragraph size
        // itself.
        message.getSettings().setDefaultFontSize((int) MIN_FONT_SIZE);
        message.getSettings().setMinimumFontSize((int) MIN_FONT_SIZE);
        final boolean bypassActionUp = false;

        // The zoom controls' listener has no click detection (first argument false), and any press
        // or move shows the controls. The web view's listener detects single taps and shows the
        // controls only for multi-touch, such as a pinch.
        final ZoomControlTouchListener zoomTouchListener = new ZoomControlTouchListener(bypassActionUp, true);
        final ZoomControlTouchListener webViewTouchListener = new ZoomControlTouchListener(true, false);
        message.setOnTouchListener(webViewTouchListener);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancels a pending hide before flipping visibility, so a hide scheduled earlier
                // cannot undo this toggle.
                mHandler.removeMessages(0);
                toggleControl(!isControlVisible);
            }
        });

        mZoomControls.setOnTouchListener(zoomTouchListener);
        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.zoomIn();
                // Refreshes which buttons are enabled now that the scale has changed, for example
                // disabling zoom in at the WebView's maximum.
                updateControls();
            }
        });
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.zoomOut();
                updateControls();
            }
        });
        // not disappearing when the zoom scale is changed by double tap at the message view
        for (int i = 0; i < mZoomControls.getChildCount(); i++) {
            // Each button gets the same listener, so touches that the buttons consume also reset
            // the hide timer.
            View child = mZoomControls.getChildAt(i);
            child.setOnTouchListener(zoomTouchListener);
        }
        loadingIndicator = item.findViewById(R.id.indicator);
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (news != null) {
            title.setText(news.getHeadline());
            // The reply arrives later through the activity's updateNewsDetail; each resume
            // requests it again.
            Controller.getInstance().requestNewsDetail(news.getStoryId());
            updateTimeDateFields();
        }

        message.invokeZoomPicker();
    }

    private void saveNewsAlreadyRead() {
        // Needs both the visible flag and a loaded story. Only a null story is rejected, so an
        // empty string still passes.
        if (isRealVisible() && detail != null && detail.getStory() != null) {
            NewsDatabase.getInstance().insert(news);
        }
    }

    private boolean isRealVisible() {
        return realVisible;
    }

    public void setRealVisible(boolean value) {
        this.realVisible = value;
        saveNewsAlreadyRead();
    }

    protected void updateTimeDateFields() {
        date.setText(Common.formatDateTime(news.getPublishDate().getTime(), getActivity()));
    }

    public final String getStoryId() {
        // A fragment without arguments returns an empty id, which matches only an empty id in the
        // activity's lookup.
        return news != null ? news.getStoryId() : "";
    }

    private void toggleControl(final boolean visible) {
        // Returns early when the controls are already in the wanted state, so repeated touches
        // don't restart the animation.
        if (isControlVisible == visible) {
            return;
        }
        isControlVisible = visible;
        // Visibility changes at the edges of the animation: the controls become VISIBLE at the
        // start of a fade-in so it can be seen, and GONE only after a fade-out ends so it isn't
        // cut short.
        mZoomControls.animate().alpha(visible ? 1 : 0).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!visible) {
                    mZoomControls.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (visible) {
                    mZoomControls.setVisibility(View.VISIBLE);
                }
            }
        }).start();

    }

    // Just update the zoom controls' enabled state to match the web view.
    private void updateControls() {
        mZoomControls.setIsZoomOutEnabled(message.canZoomOut());
        mZoomControls.setIsZoomInEnabled(message.canZoomIn());
    }

    /**
     * Shared touch handler for the web view and the zoom controls. With listenClick it feeds a
     * GestureDetector, so a single tap becomes a click on the touched view. With ignorePointers it
     * shows the controls on any press or move, not only on multi-touch ones.
     */
    private final class ZoomControlTouchListener extends
            GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private GestureDetector mDetector;
        private final boolean isIgnorePointers;
        private final boolean isListenClick;
        private boolean isClicked;
        private View mTouchedView;

        public ZoomControlTouchListener(boolean listenClick, boolean ignorePointers) {
            isListenClick = listenClick;
            isIgnorePointers = ignorePointers;
            if (listenClick) {
                mDetector = new GestureDetector((GestureDetector.OnGestureListener) this);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed after the release has passed, so the click is performed here.
            if (isListenClick && mTouchedView != null) {
                mTouchedView.performClick();
                // Schedules the hide 1.5 seconds after the tap's click has toggled the controls.
                mHandler.sendEmptyMessageDelayed(0, 1500);
            }
            return true;
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // Stored so that onSingleTapConfirmed, which comes later, clicks the view that was
            // touched.
            mTouchedView = v;
            if (mDetector != null) {
                mDetector.onTouchEvent(event);
            }

            updateControls();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Example: one finger on the web view (ignorePointers false) does nothing
                    // here, while a second finger going down shows the controls and cancels a
                    // pending hide. On the zoom controls, any single press does both.
                    if (event.getPointerCount() > 1 || isIgnorePointers) {
                        mHandler.removeMessages(0);
                        toggleControl(true);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerCount() > 1)
                        break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isListenClick && isClicked) {
                        v.performClick();
                        isClicked = false;
                    }
                    // Every release or cancel schedules another hide 1.5 seconds later; pending
                    // messages are not removed here.
                    mHandler.sendEmptyMessageDelayed(0, 1500);
                    break;
            }
            // Returning false lets the view handle the event itself, so the web view still scrolls
            // and zooms and the buttons still click.
            return false;
        }
    }

}
