package com.garvatix.ifx.activity.recycle.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.delegates.BaseDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.HFGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for adapters that show markets inside.
 * Holds all holders for interactions in it.
 */
public abstract class BaseMarketAdapter<DataType, VH extends BaseMarketViewHolder> extends BaseRecyclerAdapter<DataType, VH>
        implements SharedPreferences.OnSharedPreferenceChangeListener, HFGridView.StateAdapter {

    /**
     * Log tag for this adapter.
     */
    public static final String TAG = "BaseMarketAdapter";

    /**
     * Listener for processing user select spread button click to show popup menu
     */
    public OnSpreadButtonClickListener getOnSpreadButtonClickListener() {
        return mSpreadClickListener;
    }

    public void setOnSpreadButtonClickListener(OnSpreadButtonClickListener listener) {
        this.mSpreadClickListener = listener;
    }

    /**
     * Delegates for customize functionality
     */
    private BaseDelegate[] mDelegates = new BaseDelegate[0];

    /**
     * Returns the live array. Add and remove swap in a new array and never edit this one, so a
     * caller's copy stays stable.
     */
    public BaseDelegate[] getDelegates() {
        return mDelegates;
    }

    /**
     * Markets and prices are keyed by market id. Entries are only overwritten and never dropped,
     * so they outlive removeMarketId and clearMarketIds.
     */
    private final SparseArray<ApiMarketInformationDTO> mMarkets = new SparseArray<>();
    private final SparseArray<StreamingPriceDTO> mPrices = new SparseArray<>();
    /**
     * Every holder created since the last detach or rebuild. Streaming updates reach views only
     * through this list.
     */
    private final ArrayList<VH> mHolders = new ArrayList<>();
    /**
     * Ids of markets whose market and price updates are accepted. Anything not listed here is
     * ignored by updateMarkets and updatePrice.
     */
    private int[] mIds = new int[0];
    /**
     * Grows without duplicates on each accepted market update. Only clearMarketIds resets it.
     */
    private int[] mUpdatedMarketsIds = new int[0];

    /**
     * Does market show or not
     *
     * @param marketId Market id
     * @return {@code true} if shows
     */
    public boolean haveMarketId(int marketId) {
        for (int id : mIds) {
            if (id == marketId)
                return true;
        }

        return false;
    }

    /**
     * Does have market information for given market id
     *
     * @param marketId A market id to check
     * @return {@code true} if holds
     */
    public boolean haveMarketInfo(int marketId) {
        // Scans the stored keys, so this can be true for a market that is no longer in the shown
        // ids.
        for (int i = 0, length = mMarkets.size(); i < length; i++) {
            if (mMarkets.keyAt(i) == marketId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all market ids
     *
     * @return Market ids
     */
    public int[] getMarketIds() {
        // Returns the live array, not a copy.
        return mIds;
    }

    /**
     * Get markets id which were updated by market information received
     */
    public int[] getUpdatedMarketIds() {
        return mUpdatedMarketsIds;
    }

    /**
     * Add new market id
     *
     * @param marketId for show
     */
    public void addMarketId(int marketId) {
        mIds = Common.add(mIds, marketId);
    }

    /**
     * Set market ids array at once. Replace old
     *
     * @param array New array
     */
    public void setMarketIds(int[] array) {
        // A null argument becomes an empty array, so the loops over mIds never meet null. A
        // non-null array is stored as given.
        mIds = array != null ? array : new int[0];
    }

    /**
     * Remove market from show list
     *
     * @param marketId A market to remove
     */
    public void removeMarketId(int marketId) {
        mIds = Common.remove(mIds, marketId);
    }

    /**
     * Clear all market ids
     */
    public void clearMarketIds() {
        // Cached market info and prices are kept.
        mIds = new int[0];
        mUpdatedMarketsIds = new int[0];
    }

    /**
     * Add single delegate for customize adapter
     *
     * @param delegate A delegate to attach
     */
    public void addDelegate(BaseDelegate delegate) {
        // Builds a new array and swaps it in, so a loop already running over the old array is not
        // disturbed.
        int length = mDelegates.length;
        BaseDelegate[] newDelegates = new BaseDelegate[length + 1];
        System.arraycopy(mDelegates, 0, newDelegates, 0, length);
        newDelegates[length] = delegate;
        mDelegates = newDelegates;
        // When not yet attached, the delegate gets onAttach later from this adapter's own
        // onAttach.
        if (isAttached()) {
            delegate.onAttach();
        }
    }

    /**
     * Remove delegate from adapter
     *
     * @param delegateClass Delegate class to detach
     */
    public void removeDelegate(Class delegateClass) {
        // Matches with isInstance, so a subclass also matches. Only the first match is removed.
        for (int i = 0, l = mDelegates.length; i < l; i++) {
            if (delegateClass.isInstance(mDelegates[i])) {
                int length = l - 1;
                BaseDelegate[] newDelegates;
                if (length == 0) {
                    newDelegates = new BaseDelegate[0];
                } else {
                    newDelegates = new BaseDelegate[length];
                    System.arraycopy(mDelegates, 0, newDelegates, 0, i);
                    System.arraycopy(mDelegates, i + 1, newDelegates, i, l - i - 1);
                }
                // Detaches the removed delegate before the swap. The old array still holds it at
                // index i.
                if (isAttached()) {
                    mDelegates[i].onDetach();

                }
                mDelegates = newDelegates;
                break;
            }
        }
    }

    /**
     * Get delegate from adapter by class
     *
     * @param delegateClass A class to find with
     * @return Delegate if exists
     */
    public BaseDelegate getDelegate(Class delegateClass) {
        for (BaseDelegate delegate : mDelegates) {
            if (delegateClass.isInstance(delegate)) {
                return delegate;
            }
        }
        // No delegate of that class.
        return null;
    }

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private OnSpreadButtonClickListener mSpreadClickListener;
    private ChangeFieldHolder mFieldHolder;
    private ChangeField mCurrentField;
    private OnChangeFieldChangedListener mListener;

    /**
     * Create base builder
     *
     * @param context    Context to attach
     * @param marketsIds Market on id for show
     */
    public BaseMarketAdapter(Context context, int[] marketsIds) {
        // A null id array keeps the empty default.
        super(context);
        if (marketsIds != null) {
            mIds = marketsIds;
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPreferences.edit();
    }

    /**
     * Builds the change field holder before reading the field, because getChangeField reads
     * mFieldHolder. With a null key the holder stays null, so getChangeField,
     * getAvailableChangeFieldForId and nextChangeField must not be used.
     */
    protected void initialize() {
        mMarketStatusSelector = createStatusSelector();
        if (getChangeFieldKey() != null) {
            mFieldHolder = createChangeFieldHolder();
            mCurrentField = getChangeField();
        }
    }

    protected void forceInitialize(RecyclerView recyclerView) {
        // Detaching first unregisters the preference listener and detaches the old delegates
        // before they are dropped.
        boolean isAttached = isAttached();
        if (isAttached)
            onDetach();

        // Dropping holders and the recycled pool forces new holders to be created for the new view
        // type or mode.
        mHolders.clear();
        recyclerView.getRecycledViewPool().clear();
        // All delegates are removed. Only those added again by initialize or by callers survive a
        // rebuild.
        mDelegates = new BaseDelegate[0];

        initialize();

        // Reattaching registers the listener again and calls onAttach on the new delegates.
        if (isAttached)
            onAttach();
        notifyDataSetChanged();
    }

    /**
     * Status selector for items
     */
    private GridMarketStatusSelector mMarketStatusSelector;

    public GridMarketStatusSelector getStatusSelector() {
        return mMarketStatusSelector;
    }

    /**
     * Creates a holder, registers it and notifies delegates
     *
     * @param parent   Parent for root
     * @param viewType Original view
     * @return {@link com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder} instance
     */
    @Override
    protected VH createItemHolder(ViewGroup parent, int viewType) {
        // The change field holder is set before delegates see the holder. Registering the holder
        // lets price and market updates find it.
        VH holder = createHolder(parent, viewType);
        holder.setChangeFieldHolder(mFieldHolder);
        mHolders.add(holder);
        for (BaseDelegate delegate : mDelegates) {
            delegate.onHolderCreate(holder, viewType);
        }
        return holder;
    }

    /**
     * Return view holder for given view type
     *
     * @param parent View parent
     * @return New view holder
     */
    public abstract VH createHolder(ViewGroup parent, int viewType);

    /**
     * Binds market, price and data to the holder and notifies delegates
     *
     * @param holder     Holder to bind in
     * @param dataObject Data for binding
     * @param position   Exactly position in adapter
     * @param viewType   Exactly item view type
     */
    @Override
    protected void bindItemHolder(VH holder, DataType dataObject, int position, int viewType) {
        ApiMarketInformationDTO market = mMarkets.get(getMarketId(position));
        // A price is only bound when market info is cached. A price without market info binds as
        // null.
        StreamingPriceDTO price = market != null ? mPrices.get(market.getMarketId()) : null;
        // All three values are set before any apply call, so each apply step can read the other
        // values.
        holder.setMarket(market);
        holder.setPrice(price);
        holder.setData(dataObject);
        holder.applyMarket(market);
        holder.applyData(dataObject);
        holder.applyPrice(price);
        for (BaseDelegate delegate : mDelegates) {
            delegate.onHolderBind(holder, dataObject, position, viewType);
        }
    }

    /**
     * Create status selectors fro grid holders
     *
     * @return Instance class {@link com.garvatix.ifx.adapter.GridMarketStatusSelector}
     */
    protected GridMarketStatusSelector createStatusSelector() {
        return null;
    }

    /**
     * Custom change field holder
     *
     * @return Instance {@link com.garvatix.ifx.adapter.ChangeFieldHolder}
     */
    protected ChangeFieldHolder createChangeFieldHolder() {
        return null;
    }

    /**
     * Update market callback
     *
     * @param market Instance of market
     */
    public void onMarketUpdate(ApiMarketInformationDTO market) {
    }

    /**
     * Update price callback
     *
     * @param price Instance of price
     */
    public void onPriceUpdate(StreamingPriceDTO price) {

    }

    /**
     * System callback on install preference listener
     *
     * @param sharedPreferences {@link android.content.SharedPreferences}
     * @param key               Preference Key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Rebinds only when the stored field differs from the current one. setChangeField updates
        // mCurrentField before writing, so its own write does not trigger a full rebind here.
        if (key.equals(getChangeFieldKey())) {
            ChangeField updatedField = getChangeField();
            if (updatedField != null && !updatedField.equals(mCurrentField)) {
                mCurrentField = updatedField;
                notifyDataSetChanged();
            }
        }
        // Delegates receive every key, not just the change field key.
        for (BaseDelegate delegate : mDelegates) {
            delegate.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    /**
     * Need to set unique key if use {@link com.garvatix.ifx.adapter.ChangeField}
     *
     * @return String key
     */
    protected String getChangeFieldKey() {
        return null;
    }

    /**
     * System method life cycle method for attach adapter for listen changes
     */
    @Override
    public void onAttach() {
        super.onAttach();
        if (mPreferences != null) {
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }
        for (BaseDelegate delegate : mDelegates) {
            delegate.onAttach();
        }
    }

    /**
     * System method life cycle method for detach adapter for listen changes
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mPreferences != null) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        // After detach no holders are tracked, so updates skip views until holders are created
        // again.
        mHolders.clear();
        for (BaseDelegate delegate : mDelegates) {
            delegate.onDetach();
        }
    }

    /**
     * Method for update markets from server
     *
     * @param markets List of market updates
     */
    public void updateMarkets(ApiMarketInformationDTO[] markets) {
        // A null array skips the per-market work, but delegates still get updateMarkets(null). A
        // null element would throw.
        int marketsLength = markets != null ? markets.length : 0;
        for (int i = 0; i < marketsLength; i++) {
            ApiMarketInformationDTO market = markets[i];
            int marketId = market.getMarketId();
            if (!haveMarketId(marketId))
                continue;

            // Stored before the hook runs, so onMarketUpdate and the delegates can read it through
            // getMarketInfo.
            mMarkets.put(marketId, market);
            onMarketUpdate(market);

            ArrayList<VH> positions = holdersForMarketId(market.getMarketId());
            for (VH holder : positions) {
                holder.forceSetMarket(market);
            }

            if (!Common.contains(mUpdatedMarketsIds, marketId)) {
                mUpdatedMarketsIds = Common.add(mUpdatedMarketsIds, marketId);
            }
            for (BaseDelegate delegate : mDelegates) {
                delegate.updateMarket(market);
            }
        }
        for (BaseDelegate delegate : mDelegates) {
            delegate.updateMarkets(markets);
        }
    }

    /**
     * Method for update prices from server
     *
     * @param prices List of price updates
     */
    public void updatePrices(List<StreamingPriceDTO> prices) {
        // A null or empty list does nothing, and delegates are not called. The array overload does
        // call delegates even for null.
        if (prices != null && prices.size() > 0) {
            updatePrices(prices.toArray(new StreamingPriceDTO[prices.size()]));
        }
    }

    /**
     * Method for update prices from server
     *
     * @param prices Array of price updates
     */
    public void updatePrices(StreamingPriceDTO[] prices) {
        int prises = prices != null ? prices.length : 0;
        for (int i = 0; i < prises; i++) {
            StreamingPriceDTO price = prices[i];
            updatePrice(price);
        }
        for (BaseDelegate delegate : mDelegates) {
            delegate.updatePrices(prices);
        }
    }

    /**
     * Method for update price from server
     *
     * @param price Instance to updates
     */
    public void updatePrice(StreamingPriceDTO price) {
        int marketId = price.getMarketId();
        // Prices for markets not in the shown ids are dropped without being cached.
        if (!haveMarketId(marketId))
            return;
        mPrices.put(marketId, price);
        onPriceUpdate(price);
        ArrayList<VH> positions = holdersForMarketId(marketId);
        for (VH holder : positions) {
            holder.forceSetPrice(price);
        }
        for (BaseDelegate delegate : mDelegates) {
            delegate.updatePrice(price);
        }
    }

    /**
     * Current prices instance. For example check market status
     *
     * @return Array contains all prices for markets
     */
    public SparseArray<StreamingPriceDTO> getPrices() {
        return mPrices;
    }

    /**
     * Holders which are used to draw view. Allow to get exists holder by setup it params
     *
     * @return All holders
     */
    public ArrayList<VH> getHolders() {
        return mHolders;
    }

    /**
     * Find equal holder by ID
     *
     * @param id Item id
     * @return Needs holder
     */
    /* package */ VH holderForId(int id) {
        for (int i = 0, l = mHolders.size(); i < l; i++) {
            VH holder = mHolders.get(i);
            // An adapter position of -1 means the holder is not bound to an item, so it is
            // skipped.
            if (holder.getId() == id && holder.getAdapterPosition() > -1)
                return holder;
        }
        return null;
    }

    /**
     * Find all holders by market Id
     *
     * @param marketId Market id to find
     * @return Holders showing the market
     */
    public ArrayList<VH> holdersForMarketId(int marketId) {
        int length = mHolders.size();
        ArrayList<VH> positions = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            VH holder = mHolders.get(i);
            // Unbound holders are skipped. A market may have several holders.
            if (holder.getPosition() > -1) {
                int holderMarketId = getMarketId(holder.getPosition());
                if (holderMarketId == marketId) {
                    positions.add(holder);
                }
            }
        }
        return positions;
    }

    /**
     * Override for read specific market information by some identify of item
     *
     * @param position A position of items for find
     * @return Market id
     */
    public int getMarketId(int position) {
        // The item id is narrowed to int. Subclasses override this when items carry the market id
        // themselves.
        return (int) getItemId(position);
    }

    /**
     * Get information from local market storage
     *
     * @param marketId A market id for get information for
     * @return Exists market information instance or null
     */
    public ApiMarketInformationDTO getMarketInfo(int marketId) {
        return mMarkets.get(marketId);
    }

    /**
     * Get current field for change price
     *
     * @return {@link com.garvatix.ifx.adapter.ChangeField} instance
     */
    public ChangeField getCurrentChangeField() {
        if (mCurrentField == null) {
            mCurrentField = getChangeField();
        }
        return mCurrentField;
    }

    /**
     * Get current field for change price from saved user preferences
     *
     * @return Instance of change field
     */
    public ChangeField getChangeField() {
        // -1 when nothing is saved. That matches no field and falls back to the first available
        // one.
        int id = mPreferences.getInt(getChangeFieldKey(), -1);
        return getAvailableChangeFieldForId(id);
    }

    /**
     * Find available change field by id, falling back to the first available or the stub
     *
     * @param id ChangeField config id {@link com.garvatix.ifx.adapter.ChangeField}
     */
    public ChangeField getAvailableChangeFieldForId(int id) {
        // Example: with available ids {3, 5}, id 5 returns field 5, and id -1 or 7 returns field
        // 3. With none available the stub is returned.
        if (mFieldHolder.haveAvailable()) {
            for (ChangeField field : mFieldHolder.available()) {
                if (field.id() == id) {
                    return field;
                }
            }
            return mFieldHolder.available()[0];
        } else {
            return ChangeFieldHolder.STUB;
        }
    }

    /**
     * Select next change field style
     */
    public void nextChangeField() {
        if (!mFieldHolder.haveAvailable())
            return;
        ChangeField[] fields = mFieldHolder.available();
        int len = fields.length;
        // Requires mCurrentField to be non-null.
        int currentId = mCurrentField.id();
        int selectedIndex = -1;
        for (int i = 0; i < len; i++) {
            if (currentId == fields[i].id()) {
                selectedIndex = i;
                break;
            }
        }
        // Cycles forward and wraps around. Example: with fields [A, B, C], B gives C, C gives A,
        // and a current field not in the list gives A.
        if (selectedIndex != -1 && selectedIndex != len - 1) {
            selectedIndex++;
        } else {
            selectedIndex = 0;
        }
        setChangeField(fields[selectedIndex]);
    }

    /**
     * Set on show information, For example Spread to One side to two side
     *
     * @param field Current selected style
     */
    public void setChangeField(ChangeField field) {
        // A null field, or one equal to the current field, is ignored.
        if (field != null && !field.equals(mCurrentField)) {
            mCurrentField = field;
            // apply() writes in the background. The preference listener then sees an equal field
            // and skips notifyDataSetChanged.
            mEditor.putInt(getChangeFieldKey(), mCurrentField.id()).apply();

            // Only tracked holders re-apply the price. Nothing is rebound.
            for (VH holder : mHolders) {
                holder.forceApplyPrice();
                for (BaseDelegate delegate : mDelegates) {
                    delegate.onApplyPrice(holder);
                }
            }
            if (mListener != null) {
                mListener.onChangeFieldChanged(this, field);
            }
        }
    }

    /**
     * Listener for process holder field changed
     */
    public void setOnChangeFieldChangeListener(OnChangeFieldChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * Listener for change field changes
     */
    public interface OnChangeFieldChangedListener {

        public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField field);

    }

    /**
     * Listener for show pop up menu with market click actions
     */
    public interface OnSpreadButtonClickListener<DataType> {

        public void onBuyClick(View view, DataType data, int position,
                               long id, StreamingPriceDTO priceItem);

        public void onSellClick(View view, DataType data, int position,
                                long id, StreamingPriceDTO priceItem);

        public void onTradeClick(View view, DataType data, int position,
                                 long id, StreamingPriceDTO priceItem);
    }

}
