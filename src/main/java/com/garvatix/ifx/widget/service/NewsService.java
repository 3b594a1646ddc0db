/*
 * Feeds news headlines into list widgets and handles their intents. Each widget id gets its own
 * NewsAdapter, which is filled when the controller calls updateNewsList after requestData asks for
 * the current category's headlines. The adapter renders one RemoteViews row per headline for the
 * list factory served through NewsListProxyService. handleIntent adds a region dialog: one action
 * shows the categories, and picking one changes the controller's category and fetches again.
 * isEmptyViewEnabled is cleared by each request and set when a list arrives, so the empty view
 * stays hidden between a request and its answer.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.NewsBrowserActivity;
import com.garvatix.ifx.activity.NewsListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.widget.adapter.RemoteListAdapter;

import java.util.Arrays;
import java.util.List;

public class NewsService extends ThemeAwareListService implements NewsListListener {

    private boolean isEmptyViewEnabled = false;
    public static final String ACTION_PICK_ACTIVITY_NEWS = "android.intent.action.PICKACTIVITY.NEWS";

    @Override
    public void onCreate() {

        super.onCreate();
        final int[] widgetsIds = getWidgetsIds();
        for (int widgetId : widgetsIds) {
            // Adapters are created here for widgets that exist when the service starts; widgets
            // added later get theirs in onNewWidgetInit.
            setListAdapter(widgetId, new NewsAdapter(getApplicationContext()));
        }
    }

    @Override
    protected boolean handleIntent(Intent intent) {

        if ("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW".equals(intent.getAction())) {

            // While a dialog is already shown, the intent is not handled and false is returned.
            if (this.dialog != null) {
                return false;
            }

            Dialog dialog = new Dialog();
            final int[] appWidgetIds = getWidgetIds(intent.getExtras());
            final List<String> listCategories = Arrays.asList(getResources().getStringArray(R.array.newsCategories));

            dialog.setHeader(getResources().getString(R.string.news_region_filter_label));
            dialog.addItems(listCategories);

            for (int n = 0; n < listCategories.size(); n++) {

                final Intent in = new Intent(getApplicationContext(), NewsService.class);
                // The category is appended to the action so each item's PendingIntent is distinct;
                // with a shared action and request code 0, FLAG_UPDATE_CURRENT would leave every
                // item with the last category's extra.
                in.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".DIALOG_SELECTED." + listCategories.get(n));
                in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                in.putExtra("customInfo", listCategories.get(n));
                final PendingIntent piChoose = PendingIntent.getService(getApplicationContext(), 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

                dialog.setAction(listCategories.get(n), piChoose);
            }

            showDialog(dialog);

            Log.widget(TAG, "Handled - show news region dialog");
            return true;
        } else if (intent.getAction() != null && intent.getAction().contains(AppWidgetManager
                .ACTION_APPWIDGET_UPDATE + ".DIALOG_SELECTED")) {

            Bundle extras = intent.getExtras();
            String newCategory = extras.getString("customInfo");
            String category = getController().getNewsCategory();

            // The category changes and data reloads only when both values are present and differ;
            // the dialog is dismissed in every case, so picking the current category just closes
            // it.
            if (category != null && newCategory != null && !category.equals(newCategory)) {
                getController().setNewsCategory(newCategory);
                requestData(true);
            }
            dismissDialog();
            Log.widget(TAG, "Handled - select news region");
            return true;
        } else {
            return super.handleIntent(intent);
        }
    }

    @Override
    protected void onNewWidgetInit(final int[] widgetIds) {

        super.onNewWidgetInit(widgetIds);
        // New widgets get a fresh adapter, and a full reload follows so the news list reaches
        // them.
        for (int widgetId : widgetIds) {
            setListAdapter(widgetId, new NewsAdapter(getApplicationContext()));
        }
        requestData(true);
    }

    @Override
    RemoteViews onWidgetViewUpdate(final int widgetId,
            final RemoteViews rView) {

        final RemoteViews updatedViews = super.onWidgetViewUpdate(widgetId, rView);
        Log.d(TAG, "Indicator visibility set to " + isLoadingIndicatorVisible());
        updatedViews.setInt(R.id.indicator,
                "setVisibility",
                isLoadingIndicatorVisible() ? View.VISIBLE : View.GONE);
        updatedViews.setInt(R.id.WidgetRefreshButton,
                "setVisibility",
                isNavPanelVisible() ? View.VISIBLE : View.GONE);
        enableNavPanelIfPossible(updatedViews);
        updateEmptyView(widgetId, rView);
        return updatedViews;
    }

    @Override
    public PendingIntent getDefaultWidgetAction(final int widgetId) {

        Intent actionIntent = new Intent(this, NewsListActivity.class);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        actionIntent.setAction(ACTION_PICK_ACTIVITY_NEWS);

        // Only this default action adds initialScreenFlag, set when the news list is the app's
        // initial screen; getWidgetAction builds the same intent without it.
        if (ActivityHelper.getInitialScreen(this) == NewsListActivity.class) {
            actionIntent.putExtra("initialScreenFlag", true);
        }

        return PendingIntent.getActivity(getApplicationContext(),
                widgetId,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected Class getProxyServiceClass() {
        return NewsListProxyService.class;
    }

    @Override
    public void updateNewsList(NewsDTO[] news) {

        final int[] widgetsIds = getWidgetsIds();
        Log.widget(TAG, "News list updated with " + news.length + " news");
        for (int widgetId : widgetsIds) {
            // A widget without an adapter is logged and skipped, while the others are still
            // updated.
            final NewsAdapter listAdapter = (NewsAdapter)getListAdapter(widgetId);
            if (listAdapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + widgetId + ", impossible to update news list");
            } else {
                updateAdapter(news, listAdapter);
            }
        }
        // Once a list has arrived, an empty result may show the empty view.
        this.isEmptyViewEnabled = true;
        invalidate(widgetsIds);
    }

    private void updateAdapter(NewsDTO[] news, NewsAdapter adapter) {

        if (adapter == null) {
            return;
        }
        // Notifications are off while clearing and adding so the adapter does not notify per item;
        // they are switched back on after the last add, then dataSetChange runs for each widget
        // id.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (NewsDTO headline : news) {
            adapter.add(headline);
        }
        // Filling the list ends loading: the indicator hides and the navigation panel shows.
        setLoadingIndicatorVisible(false);
        setNavPanelVisible(true);

        final int[] widgetsIds = getWidgetsIds();
        adapter.setNotifyOnChange(true);
        if (widgetsIds.length > 0) {
            for (int widgetId : widgetsIds) {
                dataSetChange(widgetId);
            }
        }
    }

    private void updateEmptyView(int widgetId, RemoteViews rView) {

        ListAdapter listAdapter = getListAdapter(widgetId);
        // The empty view shows only when the list is missing or empty, a list has arrived since
        // the last request, and no loading indicator is visible; otherwise it is INVISIBLE,
        // keeping its space.
        if ((listAdapter == null || listAdapter.getCount() == 0) &&
                isEmptyViewEnabled && !isLoadingIndicatorVisible()) {
            rView.setInt(android.R.id.empty, "setVisibility", View.VISIBLE);
        } else {
            rView.setInt(android.R.id.empty, "setVisibility", View.INVISIBLE);
        }
    }

    @Override
    protected PendingIntent getPendingIntentTemplate(final int widgetId) {

        // Rows supply fill-in intents from getItemAction that are merged into this template, so
        // tapping a headline opens NewsBrowserActivity with the row's action and extras.
        Intent startActivityIntent = new Intent(this, NewsBrowserActivity.class);
        return PendingIntent.getActivity(getApplicationContext(),
                widgetId,
                startActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void requestData(boolean reinitData) {

        super.requestData(reinitData);
        // Every request hides the empty view until updateNewsList answers.
        isEmptyViewEnabled = false;

        // The controller is asked for headlines only when not paused and reinitData is true;
        // invalidate still runs for every widget id either way.
        if (!isPaused && reinitData) {
            ListNewsHeadlinesRequestDTO number = new ListNewsHeadlinesRequestDTO();
            number.setCategory(getController().getNewsCategory());
            getController().requestNewsList(number, NewsService.this);
        }

        invalidate(getWidgetsIds());
        Log.widget(TAG, "News requested");
    }

    @Override
    public PendingIntent getWidgetAction(int widgetId) {

        Intent actionIntent = new Intent(this, NewsListActivity.class);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        actionIntent.setAction(ACTION_PICK_ACTIVITY_NEWS);
        return PendingIntent.getActivity(getApplicationContext(),
                widgetId,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_screen_news;
    }

    private class NewsAdapter extends ArrayAdapter<NewsDTO> implements RemoteListAdapter {

        private int evenDrawable;
        private int oddDrawable;
        private int unreadDrawableId;
        private int readDrawableId;
        static final int NEWS_ROW_ID = R.layout.widget_news_row;
        private boolean newsInitialScreenFlag;

        NewsAdapter(Context context) {

            super(context, R.layout.widget_news_row);
            applyListAttr();

            if (ActivityHelper.getInitialScreen(context) == NewsListActivity.class) {
                newsInitialScreenFlag = true;
            }
        }

        private void applyListAttr() {

            // NEWS LIST ARRT
            TypedArray typedArray = obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
            // 0 is used when the theme doesn't set the attribute.
            evenDrawable = typedArray.getResourceId(R.styleable.MarketsListStyledAttrs_widgetEvenRowDrawable, 0);
            oddDrawable = typedArray.getResourceId(R.styleable.MarketsListStyledAttrs_widgetOddRowDrawable, 0);
            typedArray.recycle();

            //NEWS ATTR
            typedArray = obtainStyledAttributes(R.styleable.NewsAttrs);
            readDrawableId = typedArray.getResourceId(R.styleable.NewsAttrs_iconNewsRead, 0);
            unreadDrawableId = typedArray.getResourceId(R.styleable.NewsAttrs_iconNewsUnread, 0);
            typedArray.recycle();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Each row is inflated through the shared inflater, so themed attributes in the row
            // layout are applied.
            final RemoteViews rView = getInflater().inflate(NEWS_ROW_ID);

            // Positions outside 0 to getCount() - 1 get the loading row instead of a headline.
            if (position >= 0 && position < getCount()) {
                final NewsDTO news = getItem(position);
                rView.setTextViewText(R.id.news_cell_title, news != null ? news.getHeadline() : "");
                rView.setTextViewText(R.id.news_cell_date,
                        news != null ? Common.formatDateTime(news.getPublishDate().getTime(), getContext()) : "");

                // A headline found in NewsDatabase gets the read icon; any other gets the unread
                // icon.
                if (NewsDatabase.getInstance().contains(news)) {
                    rView.setImageViewResource(R.id.news_not_read, readDrawableId);
                } else {
                    rView.setImageViewResource(R.id.news_not_read, unreadDrawableId);
                }

                // Rows alternate backgrounds: positions 0, 2, 4 use the even drawable and 1, 3, 5
                // the odd one.
                rView.setInt(R.id.container, "setBackgroundResource", position % 2 == 0 ? evenDrawable : oddDrawable);
                rView.setOnClickFillInIntent(R.id.container, getItemAction(position));
                return rView;
            }
            return getLoadingView();
        }

        Intent getItemAction(int position) {
            final Intent fillInIntent = new Intent();
            fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fillInIntent.setAction(ACTION_PICK_ACTIVITY_NEWS);

            //extras
            fillInIntent.putExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", position);
            // The fill-in intent carries the tapped position plus a copy of every item of the list
            // from getListAdapter(), so the opened screen receives the whole list and the index
            // into it.
            NewsDTO[] newsDTOs = new NewsDTO[getListAdapter().getCount()];
            ListAdapter listAdapter = getListAdapter();
            for (int i = 0; i < listAdapter.getCount(); i++) {
                newsDTOs[i] = (NewsDTO) listAdapter.getItem(i);
            }

            fillInIntent.putExtra("com.garvatix.ifx.intent_extra.news_items_id", newsDTOs);
            fillInIntent.putExtra("modeType", "region");

            if (newsInitialScreenFlag) {
                fillInIntent.putExtra("initialScreenFlag", true);
            }
            return fillInIntent;
        }

        @Override
        public RemoteViews getLoadingView() {
            return getInflater().inflate(NEWS_ROW_ID);
        }

        @Override
        public void onCreate() {}

        @Override
        public void onDestroy() {}
    }
}
