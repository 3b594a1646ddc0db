/*
 * ArrayAdapter base for market rows. It keeps indexMap from each item's id to its row position and
 * infoMap from market id to market information, and it throttles notifyDataSetChanged. Subclasses
 * supply item ids, per-row market ids, how information is applied to a row, and how streamed
 * prices are handled. add records the new last index, insert and remove rebuild the whole index,
 * and clear empties both maps. addAll appends items and then requestData asks the Controller for
 * market information and streaming for all current market ids. The information later arrives
 * through addMarketInfo.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDTOAdapter<DataDTO> extends ArrayAdapter<DataDTO> {

    /**
     * Key is getItemId cast to int; value is the row position.
     */
    final Map<Integer, Integer> indexMap = new HashMap<>();
    protected final Map<Integer, ApiMarketInformationDTO> infoMap = new HashMap<>();
    protected Context context;
    protected boolean isUpdateEnabled = true;
    /**
     * Set only while updates are held back, so the throttle window counts from the last call that
     * was held back.
     */
    private long lastUpdated;
    /**
     * Row count at the last notification that was passed on, used to detect a changed row count.
     */
    private int notifiedCount;
    /**
     * Bound to the main looper, so replays run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable replay = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    BaseDTOAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        setContext(context);
    }

    BaseDTOAdapter(Context context, int resource, List<DataDTO> objects) {
        super(context, resource, objects);
        setContext(context);
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    public abstract int getMarketId(int position);

    public int getItemPosition(int marketId) {

        final Integer index = indexMap.get(marketId);

        // -1 means no row has this id.
        return index != null ? index : -1;
    }

    public boolean isMarketInfoExist(int marketId) {
        return infoMap.containsKey(marketId);
    }

    public boolean addMarketInfo(ApiMarketInformationDTO[] infos) {
        boolean res = false;
        for (ApiMarketInformationDTO info : infos) {
            final int marketId = info.getMarketId();

            // Every row with a matching market id gets the information, so duplicate rows are all
            // updated. The return value is true if any info matched. The adapter notifies even
            // when none matched.
            for (int i = 0; i < getCount(); i++) {
                if (info.getMarketId() == getMarketId(i)) {
                    infoMap.put(marketId, info);
                    applyMarketInfo(info, getItem(i));
                    res = true;
                }
            }

        }
        notifyDataSetChanged();
        return res;
    }

    public ApiMarketInformationDTO getMarketInfo(int marketId) {
        return infoMap.get(marketId);
    }

    @Override
    public @NonNull
    Context getContext() {
        // Returns the context stored by setContext, not the one held by ArrayAdapter.
        return context;
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    public abstract void marketUpdated(StreamingPriceDTO price);

    public int[] getMarketIds() {
        final List<Integer> list = new ArrayList<>();

        for (int i = 0; i < getCount(); i++) {
            list.add(getMarketId(i));
        }

        // Market ids in row order, one for each row.
        int[] res = new int[list.size()];

        for (int i = 0; i < list.size(); i++) {
            res[i] = list.get(i);
        }

        return res;
    }

    @Override
    public void clear() {
        super.clear();

        indexMap.clear();
        infoMap.clear();
    }

    protected abstract void applyMarketInfo(ApiMarketInformationDTO info, DataDTO dto);

    @Override
    public void add(DataDTO dto) {
        super.add(dto);
        // super.add appends, so the new row's position is count - 1.
        indexMap.put((int) getItemId(dto), getCount() - 1);
    }

    public void addAll(List<DataDTO> items) {
        // Null or empty input changes nothing and sends no requests.
        if (items != null && items.size() != 0) {
            for (int i = 0; i < items.size(); i++)
                add(items.get(i));
            requestData();
            notifyDataSetChanged();
        }
    }

    public void requestData() {
        final int[] marketIds = getMarketIds();
        // No rows means no Controller calls.
        if (marketIds.length == 0)
            return;
        getController().requestMarketInformation(marketIds);
        getController().streamMarket(marketIds, true);
    }

    @Override
    public void remove(DataDTO dto) {
        super.remove(dto);
        // Rows after the removed one shift down by one, so the index is rebuilt from scratch.
        indexMap.clear();
        for (int i = 0; i < getCount(); i++) {
            indexMap.put((int) getItemId(i), i);
        }
    }

    @Override
    public void insert(DataDTO dto, int i) {
        super.insert(dto, i);
        // Rows at and after i shift up by one, so the index is rebuilt from scratch.
        indexMap.clear();
        for (int j = 0; j < getCount(); j++) {
            indexMap.put((int) getItemId(j), j);
        }
    }

    public boolean isListsEqual(ApiMarketDTO[] items) {
        // True only when indexMap holds exactly items.length keys and each item's market id is one
        // of them. Order does not matter, and an empty adapter never matches.
        if (indexMap == null || indexMap.isEmpty() || indexMap.size() != items.length)
            return false;
        for (ApiMarketDTO item : items)
            if (!indexMap.containsKey(item.getMarketId()))
                return false;
        return true;
    }

    public abstract long getItemId(int i);

    public abstract long getItemId(DataDTO dto);

    /**
     * While updates are disabled, calls are held back and their time is recorded. Calls within
     * list_update_threshold milliseconds of that time are held back too and replayed once the
     * threshold has passed. For example, with a threshold of 500, a call 300 ms later is made 200
     * ms later. enableUpdate replays what was held back while disabled. A changed row count is
     * passed on at once, since the list checks it on every layout.
     */
    @Override
    public void notifyDataSetChanged() {
        final boolean countChanged = getCount() != notifiedCount;
        // A change in row count skips both the disabled check and the throttle.
        if (!isUpdateEnabled && !countChanged) {
            lastUpdated = SystemClock.elapsedRealtime();
            return;
        }

        final long time = SystemClock.elapsedRealtime();
        // Read from resources on every call.
        final int delta = getContext().getResources().getInteger(R.integer.list_update_threshold);
        if (time - lastUpdated < delta && !countChanged) {
            // Removing the pending replay before posting keeps at most one replay queued, so a
            // burst of calls collapses into a single notification.
            handler.removeCallbacks(replay);
            handler.postDelayed(replay, delta - (time - lastUpdated));
            return;
        }
        // Updated only when the notification is actually passed on.
        notifiedCount = getCount();
        super.notifyDataSetChanged();
    }

    public void enableUpdate() {
        isUpdateEnabled = true;
        notifyDataSetChanged();
    }

    public void disableUpdate() {
        // Only the flag is set. Calls that change the row count still go through.
        isUpdateEnabled = false;
    }
}
