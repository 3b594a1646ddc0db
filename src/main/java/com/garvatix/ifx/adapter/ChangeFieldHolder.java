/*
 * Reads two resource arrays of ids into ChangeField objects once, at construction, keeping each
 * field whose id is not excepted and, of those, the ones counted as available. The constructor
 * stores the except ids before its loop because isExcept reads them, then recycles both typed
 * arrays. After that, fields, available, contains(int) and isExcept only answer queries on the
 * built arrays.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Holds the change fields read from a resource array, without the excepted ids,
 * and the subset of them listed as available.
 **/
public class ChangeFieldHolder {
    /**
     * Shares id -1 with the default that getResourceId returns here for an entry that is not a
     * resource.
     */
    public static final ChangeField STUB = new ChangeField(-1);
    
    private final ChangeField[] mFields;
    private ChangeField[] mAvailableFields;
    private final int[] mExceptIds;
    
    public ChangeFieldHolder(Context ctx, int changeFieldArrayId, int availableChangeFieldArrayId) {
        this(ctx, changeFieldArrayId, availableChangeFieldArrayId, null);
    }
    
    public ChangeFieldHolder(Context ctx, int changeFieldArrayId, int availableChangeFieldArrayId, 
            int[] exceptChangeFieldArrayIds) {
        Resources res = ctx.getResources();
        TypedArray attributeArray = res.obtainTypedArray(changeFieldArrayId);
        TypedArray availableAttributeArray = res.obtainTypedArray(availableChangeFieldArrayId);
        
        final int attrLength = attributeArray.length(); 
        final int exceptLength = exceptChangeFieldArrayIds != null ? exceptChangeFieldArrayIds.length : 0;
        // With equal lengths the available list is not searched and each kept field counts as
        // available: five fields, five available entries and one excepted id leave four available.
        final boolean mappedAvailable = attributeArray.length() == availableAttributeArray.length();
        final boolean availableEmpty = availableAttributeArray.length() == 0;
        // Sized as total minus except count, so each excepted id is expected to match one entry of
        // the change-field array.
        mFields = new ChangeField[attrLength - exceptLength];
        mAvailableFields = new ChangeField[0];
        mExceptIds = exceptChangeFieldArrayIds;
        
        int attrId;
        
        // ai and aa start at -1 and are pre-incremented, marking the last filled slot of mFields
        // and mAvailableFields.
        for (int i = -1, ai = -1, aa = -1; ++i < attrLength;) {
            attrId = attributeArray.getResourceId(i, -1);
            ChangeField field = new ChangeField(attrId);
            
            if (isExcept(field.id())) {
                continue;
            }
            
            mFields[++ai] = field;
            
            if (!availableEmpty && (mappedAvailable || contains(availableAttributeArray, field))) {
                // Grows by one per match, copying the filled prefix: at aa = -1 the new length is
                // 1 with nothing copied, at aa = 0 it is 2 with one element copied.
                ChangeField[] availVals = new ChangeField[aa + 2];
                System.arraycopy(mAvailableFields, 0, availVals, 0, aa + 1);
                mAvailableFields = availVals;
                mAvailableFields[++aa] = field;
            }
        }
        
        // Recycled only after the loop, since contains(TypedArray) still reads the available array
        // inside it.
        attributeArray.recycle();
        availableAttributeArray.recycle();
    }
    
    private boolean contains(TypedArray attributeArray, ChangeField field) {
        final int availLength = attributeArray.length();
        for (int i = -1; ++i < availLength;) {
            if (attributeArray.getResourceId(i, -1) == field.id()) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isExcept(int attrId) {
        if (mExceptIds != null) {
            for (int i : mExceptIds) {
                if (i == attrId) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final boolean contains(int attrId) {
        for (ChangeField attr : mFields) {
            if (attr.id() == attrId) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean haveAvailable() {
        return mAvailableFields != null && mAvailableFields.length > 0;
    }
    
    public final ChangeField[] available() {
        return mAvailableFields;
    }
    
    public final ChangeField[] fields() {
        return mFields;
    }
}
