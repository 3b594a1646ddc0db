/*
 * Paged help overlay built on OverlayDialog: the constructor wires the previous, next and close
 * buttons to paging and closing. On each page change, one arrow is shown, top or bottom depending
 * on where the current info region sits relative to the middle of the screen; then the base class
 * is notified.
 */
package com.garvatix.ifx.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.view.InfoOverlayData;

public class HelpOverlayDialog extends OverlayDialog
{
    /**
     * These may be null if the layout lacks them; notifyPageChanged checks for that.
     */
    final ImageView topArrow;
    final ImageView bottomArrow;

    public HelpOverlayDialog(final Context context)
    {
        super(context);

        topArrow = (ImageView)findViewById(R.id.topArrow);
        bottomArrow = (ImageView)findViewById(R.id.bottomArrow);

        final ImageButton showPrevBtn = (ImageButton)findViewById(R.id.showPrevBtn);
        showPrevBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPrevious();
            }
        });

        final ImageButton showNextBtn = (ImageButton)findViewById(R.id.showNextBtn);
        showNextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showNext();
            }
        });

        final ImageButton closeDialogButton = (ImageButton)findViewById(R.id.closeDialogButton);
        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Dismisses first, then tells the base class that the dialog closed.
                dismiss();
                notifyDialogClosed();
            }
        });
    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.section_info_overlay_dialog;
    }

    @Override
    protected void notifyPageChanged()
    {
        if(topArrow != null && bottomArrow != null)
        {
            final InfoOverlayData infoData = getInfo(mCurrentPageIndex);
            // Both arrows are hidden first, so at most one is shown afterwards.
            topArrow.setVisibility(View.INVISIBLE);
            bottomArrow.setVisibility(View.INVISIBLE);
            // A single page, or a missing info entry, shows no arrow.
            if (infoData != null && infos.size() > 1)
            {
                // Example: a screen 1920 pixels high gives a middle of 960; a region top of 400
                // shows the top arrow, and a top of 1200 shows the bottom arrow.
                final int middle = getContext().getResources().getDisplayMetrics().heightPixels / 2;
                if (middle > infoData.region.top)
                    topArrow.setVisibility(View.VISIBLE);
                else
                    bottomArrow.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the arrows are updated, even when the arrow views are missing.
        super.notifyPageChanged();
    }
}
