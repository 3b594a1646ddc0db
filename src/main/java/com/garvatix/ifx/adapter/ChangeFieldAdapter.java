/*
 * Extends BaseDTOAdapter with a selectable change field, stored in the default SharedPreferences
 * under the key from getChangeFieldKey. The holder from createChangeFieldHolder lists the
 * available fields, and a stored id is resolved to one of them, falling back to the first
 * available field or ChangeFieldHolder.STUB. setChangeField and nextChangeField switch the field,
 * persist it, notify the list and inform the listener. onSharedPreferenceChanged picks up writes
 * to the key made elsewhere. The preference listener stays registered while at least one data set
 * observer is registered.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;

import java.util.List;

public abstract class ChangeFieldAdapter<DataDTO> extends BaseDTOAdapter<DataDTO> implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = ChangeFieldAdapter.class.getSimpleName();

    public interface OnChangeFieldChangedListener {
        void onChangeFieldChanged(ChangeField field);
    }

    private ChangeField mCurrentField;

    private ChangeFieldHolder mFieldHolder;

    private OnChangeFieldChangedListener mListener;

    protected abstract String getChangeFieldKey();

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    private int registerCount = 0;

    protected abstract ChangeFieldHolder createChangeFieldHolder();

    ChangeFieldAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init(context);
    }

    ChangeFieldAdapter(final Context context, final int resource, final List<DataDTO> objects) {
        super(context, resource, objects);
        init(context);
    }

    /**
     * Runs from the constructors, so subclass implementations of getChangeFieldKey and
     * createChangeFieldHolder run before the subclass's own fields are initialised. When the key
     * is null, neither a holder nor a current field is set up.
     */
    private void init(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPreferences.edit();
        if (getChangeFieldKey() != null) {
            mFieldHolder = createChangeFieldHolder();
            mCurrentField = getChangeField();
        }
    }

    /**
     * Applies and stores the field only if it differs from the current one, see {@link ChangeField#equals(Object)}.
     */
    public void setChangeField(final ChangeField field) {
        if (field != null && !field.equals(mCurrentField)) {
            mCurrentField = field;
            notifyDataSetChanged();
            // apply writes asynchronously. The resulting preference callback sees that the field
            // is already current and does not notify a second time.
            mEditor.putInt(getChangeFieldKey(), field.id()).apply();
            if (mListener != null) {
                mListener.onChangeFieldChanged(field);
            }
        }
    }

    public ChangeField getChangeField() {
        return getAvailableChangeFieldForId(mPreferences.getInt(getChangeFieldKey(), -1)); // we can't use -1 so we
        // always have non-available field in this case
    }

    public ChangeField getCurrentChangeField() {
        if (mCurrentField == null) {
            mCurrentField = getChangeField();
        }
        return mCurrentField;
    }

    /**
     * With available ids [3, 7], id 7 gives field 7 and id -1 gives field 3. With no available
     * fields, the result is STUB.
     */
    private ChangeField getAvailableChangeFieldForId(final int id) {
        if (mFieldHolder.haveAvailable()) {
            for (final ChangeField field : mFieldHolder.available()) {
                if (field.id() == id) {
                    return field;
                }
            }
            return mFieldHolder.available()[0]; //return any available
        }
        return ChangeFieldHolder.STUB;
    }

    public void nextChangeField() {
        if (!mFieldHolder.haveAvailable()) {
            return;
        }

        int idx = -1;

        for (int i = 0, size = mFieldHolder.available().length; i < size; i++) {
            if (mCurrentField.id() == mFieldHolder.available()[i].id()) {
                idx = i;
                break;
            }
        }

        // Advances cyclically. With ids [3, 7, 9], a current 9 wraps to 3, and a current id not in
        // the list restarts at 3.
        idx = (idx == -1 || (idx == mFieldHolder.available().length - 1)) ? 0 : (idx + 1);

        setChangeField(mFieldHolder.available()[idx]);
    }

    public void setOnChangeFieldChangeListener(OnChangeFieldChangedListener listener) {
        mListener = listener;
    }

    ChangeFieldHolder getChangeFieldHolder() {
        return mFieldHolder;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getChangeFieldKey())) {
            final ChangeField field = getChangeField();
            // Reacts only when the stored field differs from the current one, so this adapter's
            // own writes are not applied twice.
            if (field != null && !field.equals(mCurrentField)) {
                mCurrentField = field;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Counts registered observers so that the preference listener is registered with the first observer
     * and unregistered with the last one.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (mPreferences != null) {
            if (registerCount == 0) {
                mPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            registerCount++;
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (mPreferences != null) {
            // Clamped at zero, so extra unregister calls cannot push the count negative and block
            // a later registration.
            registerCount = Math.max(0, registerCount - 1);
            if (registerCount == 0) {
                mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }
}
