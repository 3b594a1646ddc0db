package com.garvatix.ifx.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.IInfoOverlayDataProvider;
import com.garvatix.ifx.dialogs.HelpOverlayDialog;
import com.garvatix.ifx.dialogs.OverlayDialog;
import com.garvatix.ifx.view.InfoOverlayData;
import com.garvatix.ifx.view.InfoOverlayView;

import java.util.List;

/**
 * Activity that is covered with a transparent overlay and puts a message window with info near 
 * some label/textview. The activity uses the IInfoOverlayDataProvider interface to be used as a base 
 * class in activity that provide its own info to the overlay window and cooperate with
 * the overlay window.
 */
public abstract class InfoOverlayActivity 
	extends ThemeLanguageAwareActivity
	implements IInfoOverlayDataProvider
{

	private InfoOverlayView overlay = null;
	private HelpOverlayDialog overlayDialog = null; 

	/**
	 * Highlights the area for the new page. Ignored once the overlay is hidden.
	 */
	private final OverlayDialog.InfoPageChangedListener pageListener = new OverlayDialog.InfoPageChangedListener() {
		@Override
		public void onPageChanged(OverlayDialog dialog, int page) {
			if(overlay != null) {
				overlay.hightLightHelpArea(dialog.getInfo(page));
			}
		}
	};
	
	/**
	 * The data is fetched again only while the help dialog is showing.
	 */
	private final InfoOverlayView.HelpInfoNeedUpdateListener updateListener = new InfoOverlayView.HelpInfoNeedUpdateListener() {
		@Override
		public void onHelpInfoNeedUpdate(View sender) {
			if(overlayDialog != null && overlayDialog.isShowing()) {
				overlayDialog.setInfos(getInfoOverlayData());
			}
		}
	}; // updateListener
	
	
	@Override
	protected void buildLayout(Bundle infoBundle) {
		// After a layout rebuild, the reference is cleared so that addOverlayView, which creates a
		// view only when null, attaches a new overlay.
		if (overlay != null) {
			overlay = null;
			addOverlayView();
		}
	}
	
	@Override
    protected void onPostResume() {
		super.onPostResume();
		if (isOverlayVisible()) {
			overlay.refresh();
		}
	}

	/** Whether an OverlayView is shown on the screen */
	public synchronized boolean isOverlayVisible() {
		return overlay != null && overlay.getVisibility() == View.VISIBLE;
	}
	
	
	/** Show the overlay and, if not shown yet, its help dialog */
	public synchronized void showOverlay() {		
		addOverlayView();

		// The dialog is created only once. Later calls just make the view visible again.
		if (overlayDialog == null) {
			overlayDialog = new HelpOverlayDialog(this);
			overlayDialog.setOnCloseListener(this);
			overlayDialog.setInfoPageChangedListener(pageListener);
			overlayDialog.setInfos(getInfoOverlayData());
			ActivityHelper.showDialogWithUIFlags(overlayDialog, this);
		}
	}

	/**
	 * Create the overlay and its connection with the current activity
	 */
	private void addOverlayView() {
		if (overlay == null) {
	    	overlay = new InfoOverlayView(this);
	    	
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        	
	    	// addContentView layers the full-size overlay above the existing content.
	    	addContentView(overlay, lp);

	    	// Alpha 180 of 255 is about 70% opaque black.
	    	overlay.setBackgroundColor(Color.argb(180, 0, 0, 0));
	    	
	    	overlay.setInfoNeedUpdateListenerListener(updateListener);
		}
    	
		overlay.setVisibility(View.VISIBLE);
	}
	
	/** Hide the overlay */
	public void hideOverlay() {
		if (overlay != null)  {
			overlay.setVisibility(View.GONE);
			// The view stays attached but GONE. With both fields null, the next showOverlay builds
			// a new view and dialog.
			overlay = null;
		}
		
		overlayDialog = null;
	}
	

    /**
     * Convert a view into an overlay info object covering the view on screen
     * @param view the view to cover
     * @param viewId layout id stored in the info
     * @param bordersize extra space around the view
     * @return the overlay info
     */
    public static InfoOverlayData createOverlayInfoForView(View view, int viewId, int bordersize) {
        InfoOverlayData info = new InfoOverlayData();
        info.layoutId = viewId;
        
        int[] loc = new int[2];

        view.getLocationOnScreen(loc);
        
        // Top does not subtract top padding. Example: view at (100,200), size 50x20, left and
        // right padding 4, bottom padding 2, border 5 gives RectF(91,195,159,227).
        info.region = new RectF(loc[0] - view.getPaddingLeft() - bordersize, loc[1] - bordersize, 
        		loc[0] + view.getWidth() + view.getPaddingRight() + bordersize, 
        		loc[1] + view.getHeight() + view.getPaddingBottom() + bordersize);

        return info;
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only a help overlay dismissal hides the overlay and detaches its listeners. Other
		// dialogs go to the base handler.
		if(dialog instanceof HelpOverlayDialog) {
			hideOverlay();
			
			HelpOverlayDialog helpDialog = (HelpOverlayDialog)dialog;
			
			helpDialog.setOnCloseListener(null);
			helpDialog.setInfoPageChangedListener(null);
		} else
		super.onDismiss(dialog);
	}

	@Override
	public abstract List<InfoOverlayData> getInfoOverlayData();
	
}
