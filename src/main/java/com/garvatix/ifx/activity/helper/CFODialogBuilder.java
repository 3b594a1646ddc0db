/*
 * Builds a bottom dialog that shows account summary figures and updates them live. setLayout
 * decides the mode: a layout without a RecyclerView is the tablet form with six fixed summary
 * boxes. Otherwise it is the phone form, with a reorderable list plus three stats panels. show()
 * registers the builder as the controller's account summary listener, and updateAccountSummary
 * then fills whichever views exist. Closing through the hide button, a tap on the root, or any
 * other dismissal hands the listener back to the activity. setLayout must be called before show(),
 * because sizing and the click handlers use views it finds.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.CFOItemDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.recycle.CFOAdapter;
import com.garvatix.ifx.activity.recycle.CFODialogItemTouchHelperCallback;
import com.garvatix.ifx.activity.recycle.OnStartDragListener;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.StatsSwappingView;

import java.util.ArrayList;
import java.util.List;

public class CFODialogBuilder extends CustomAlertDialogBuilder
        implements OnStartDragListener, AccountSummaryListener, DialogInterface.OnDismissListener {

    private static final String TAG = CFODialogBuilder.class.getSimpleName();
    public static final int DIALOG_REASON_NEGATIVE = 1;

    private RecyclerView recyclerView;
    private CFOAdapter mAdapter;

    private ItemTouchHelper mItemTouchHelper;
    /**
     * When false, the fund button is made INVISIBLE, so it keeps its space but cannot be seen or
     * tapped.
     */
    private boolean mEnablesActions = true;
    private RelativeLayout dialogRoot;
    private TextView summaryTotalMargin;
    private TextView summaryMarginIndicator;
    private TextView summaryCash;
    private TextView summaryPnL;
    private TextView summaryTradingResources;
    private StatsSwappingView firstParam;
    private StatsSwappingView secondParam;
    private StatsSwappingView thirdParam;

    /**
     * The number of account fields shown in the list. The list itself holds CFO_NUMBER + 2 = 8
     * rows, because two are empty placeholders.
     */
    private static final int CFO_NUMBER = 6;
    private ThemeLanguageAwareActivity context;
    /**
     * Shared with the adapter, which is built over this same list. prepareMovieData fills it.
     */
    private List<CFOItemDTO> cfoList = new ArrayList<>();

    private RelativeLayout hideDialogBtn;
    private TextView summaryNetEquity;
    private TextView summaryBoxCashLabel;
    /**
     * Set from the inflated layout in setLayout, not from Common.isTablet. setView and
     * updateAccountSummary branch on it.
     */
    private boolean isTablet = false;
    /**
     * Created on the thread that constructs the builder, and returned by getHandler.
     */
    protected Handler handler = new Handler();

    public CFODialogBuilder(ThemeLanguageAwareActivity context, boolean enablesActions) {
        super(context,R.style.CFODialogTheme);
        this.context = context;
        this.mEnablesActions = enablesActions;
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        dialog.getWindow().getAttributes().windowAnimations = R.style.CFODialogTheme;
        dialog.setOnDismissListener(this);
        // From here on, account summary updates arrive at updateAccountSummary instead of the
        // activity.
        context.getController().setAccountSummaryListener(this);
        initDialogSize(dialog);

        return dialog;
    }

    /**
     * The dialog is always full width at the bottom. On non-tablet devices each call also installs
     * a new vertical LinearLayoutManager on the list, which needs recyclerView from setLayout.
     */
    private void initDialogSize(AlertDialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);

        setWindowWidth(window, 100);

        if (!Common.isTablet(context)) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context.getApplicationContext(),
                    LinearLayoutManager.VERTICAL, false));
            // The size is marked fixed only when the orientation is not portrait.
            recyclerView.setHasFixedSize(context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
        }
    }

    private void setWindowWidth(Window window, int width){
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        WindowManager.LayoutParams params = window.getAttributes();
        // At 100%, a 1080-pixel-wide visible frame gives 1080*100/100 = 1080.
        params.width = rect.width() * width / 100;
        window.setAttributes(params);
    }

    @Override
    public void refresh() {
        initDialogSize(dialog);
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    @Override
    public CFODialogBuilder setNegativeButtonText(int resId) {
        negativeButtonText = context.getResources().getString(resId);
        return this;
    }

    @Override
    public CFODialogBuilder setLayout(int layoutId){
        View layout = context.getLayoutInflater()
                .inflate(
                        layoutId,
                        (ViewGroup)context.findViewById(R.id.dialogRoot)
                );
        layout.setPadding(0, 0, 0, 0);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        // A layout without the list is treated as the tablet form, with a ClickButton for funding.
        // The phone form uses a TextView instead. In both forms the tap opens account funding only
        // when actions are enabled.
        if (recyclerView == null){
            isTablet = true;
            ClickButton fundButton = (ClickButton)layout.findViewById(R.id.fundBtn);
            if (mEnablesActions){
                fundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.openAccountFounding(context);
                    }
                });
            } else {
                fundButton.setVisibility(View.INVISIBLE);
            }
        } else {
            TextView fundButton = (TextView)layout.findViewById(R.id.fund_tv);
            if (mEnablesActions){
                fundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.openAccountFounding(context);
                    }
                });
            } else {
                fundButton.setVisibility(View.INVISIBLE);
            }
        }
        hideDialogBtn = (RelativeLayout)layout.findViewById(R.id.hideDialogBtn);

        if (isTablet){
            summaryNetEquity = (TextView)layout.findViewById(R.id.summaryBoxNetEquity);
            summaryCash = (TextView)layout.findViewById(R.id.summaryBoxCash);
            summaryBoxCashLabel = (TextView)layout.findViewById(R.id.summaryBoxCashLabel);
            if (summaryBoxCashLabel != null) {
                // Caption index 1 matches the index updateAccountSummary uses to fill summaryCash.
                summaryBoxCashLabel.setText(ActivityHelper.getCaption(context, 1));
            }
            summaryTotalMargin = (TextView) layout.findViewById(R.id.summaryBoxMargin);
            summaryMarginIndicator = (TextView) layout.findViewById(R.id.summaryBoxMarginIndicator);
            summaryPnL = (TextView) layout.findViewById(R.id.summaryBoxPnL);
            summaryTradingResources = (TextView) layout.findViewById(R.id.summaryBoxTradingResources);
        } else {
            // The three panels on the phone show the first three data positions (0, 1 and 2),
            // filled by updateBottomPanel.
            firstParam = (StatsSwappingView)layout.findViewById(R.id.first_param);
            secondParam = (StatsSwappingView)layout.findViewById(R.id.second_param);
            thirdParam = (StatsSwappingView)layout.findViewById(R.id.third_param);
        }

        // Must be found before setView, because on phones setView attaches its tap-to-close
        // listener to this view.
        dialogRoot = (RelativeLayout)layout.findViewById(R.id.dialogRoot);

        // setView also builds the adapter and its data. titleView and messageView are set
        // afterwards because this class's setView does not look them up.
        setView(layout);
        titleView = (TextView)layout.findViewById(R.id.dialogTitle);
        messageView = (TextView)layout.findViewById(R.id.dialogMessage);

        return this;
    }

    /**
     * In phone mode this creates the adapter over cfoList, with this builder as its drag listener.
     * It then fills the list and attaches an ItemTouchHelper, so rows can be dragged and
     * reordered. Each call appends eight more rows to cfoList.
     */
    @Override
    public CustomAlertDialogBuilder setView(View view) {
        super.setView(view);
        this.rootView = view;
        if (!isTablet) {
            mAdapter = new CFOAdapter(cfoList,this);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            prepareMovieData();
            ItemTouchHelper.Callback callback = new CFODialogItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
            dialogRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The activity becomes the account summary listener again once this dialog is
                    // closed.
                    context.getController().removeAccountSummaryListener(CFODialogBuilder.this);
                    context.getController().setAccountSummaryListener(context);
                }
            });
        }
        // Wired in both modes, so every layout passed to setLayout needs a hideDialogBtn view.
        hideDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.getController().removeAccountSummaryListener(CFODialogBuilder.this);
                context.getController().setAccountSummaryListener(context);
            }
        });
        return this;
    }

    /**
     * Row positions 0 to 7 are built, with rows 0 and 4 as empty placeholders. The other six rows
     * (1, 2, 3, 5, 6 and 7) are each mapped by the adapter to a data position. The session
     * settings then turn that data position into a field id, which supplies the caption and
     * description. Every value starts as the not-available string until the first summary update.
     */
    private void prepareMovieData() {
        for (int i = 0; i < CFO_NUMBER + 2; i++) {
            if (i == 0 || i == 4) {
                CFOItemDTO movie = CFOItemDTO.emptyItem();
                cfoList.add(movie);
            } else {
                int dataPosition = mAdapter.getDataPositionByItemPosition(i);
                int cfoField = Controller.getInstance().getApplication().getSessionSettings().getCFOField(dataPosition);
                CFOItemDTO movie = new CFOItemDTO(ActivityHelper.getCaption(context, cfoField),
                        ActivityHelper.getDescription(context, cfoField),
                        cfoField,
                        context.getString(R.string.not_available)
                );
                cfoList.add(movie);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Indexes 0, 1 and 2 select the three panels. Any other index changes nothing.
     */
    private void updateBottomPanel(int i, CharSequence constrainedText, CharSequence caption) {
        switch (i) {
            case 0:
                firstParam.setText(constrainedText);
                firstParam.setCaption(caption);
                break;
            case 1:
                secondParam.setText(constrainedText);
                secondParam.setCaption(caption);
                break;
            case 2:
                thirdParam.setText(constrainedText);
                thirdParam.setCaption(caption);
                break;
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Exceptions, errors, login results and latency warnings are left unhandled by this dialog.
     */
    @Override
    public void handleException(ApiException ex, byte messageId) {

    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onError(Throwable ex) {

    }

    @Override
    public void logIn(int statusCode, String cookie) {

    }

    /**
     * Tablet mode writes fixed indexes 0 to 5 into the six summary boxes. Phone mode runs over
     * data positions 0 to 5, and for each one looks up the field id in the session settings and
     * formats the value. It gives the first three to the bottom panels, then maps each data
     * position to its list row and updates that row.
     */
    @Override
    public void updateAccountSummary(ClientAccountMarginDTO clientAccountMarginDTO) {
        if (isTablet) {
            summaryTotalMargin.setText(ActivityHelper.getText(clientAccountMarginDTO, 0));
            summaryMarginIndicator.setText(ActivityHelper.getText(clientAccountMarginDTO, 5));
            summaryCash.setText(ActivityHelper.getText(clientAccountMarginDTO, 1));
            summaryPnL.setText(ActivityHelper.getText(clientAccountMarginDTO, 2));
            summaryTradingResources.setText(ActivityHelper.getText(clientAccountMarginDTO, 3));
            summaryNetEquity.setText(ActivityHelper.getText(clientAccountMarginDTO, 4));
        } else {
            for (int i = 0; i < 6; i++) {
                int dataPosition = i;
                int cfoField = Controller.getInstance().getApplication().getSessionSettings().getCFOField(dataPosition);
                CharSequence constrainedText = ActivityHelper.getText(clientAccountMarginDTO, cfoField);
                if (i <= 2) {
                    updateBottomPanel(i, constrainedText, ActivityHelper.getCaption(getContext(), cfoField));
                }
                int itemPosition = mAdapter.getItemPositionByDataPosition(i);
                mAdapter.setValue(itemPosition, constrainedText);
                // The payload is passed on to the adapter's bind call, so the row can update just
                // its value instead of a full rebind.
                mAdapter.notifyItemChanged(itemPosition, constrainedText);
            }
        }
    }

    @Override
    public void showLatencyWarning() {

    }

    /**
     * Runs on every dismissal, including cancel and back. It hands the summary listener back to
     * the activity and passes the event on to the activity's own onDismiss.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        context.getController().removeAccountSummaryListener(this);
        context.getController().setAccountSummaryListener(context);
        context.onDismiss(dialogInterface);
    }
}
