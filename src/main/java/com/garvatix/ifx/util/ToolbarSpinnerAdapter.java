/*
 * Adapter for a toolbar spinner over an array of values, with the text of each row written by a
 * subclass through setText. The closed spinner view uses the theme's action-bar text colour and
 * shows a drop arrow tinted in that colour, while drop-down rows use a plain layout. An optional
 * ids array parallel to the values gives stable item ids and supports reverse lookup with
 * getItemPosition. Row views are recycled through a Holder stored in each view's tag.
 */
package com.garvatix.ifx.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvatix.ifx.R;

public abstract class ToolbarSpinnerAdapter<T>
        extends BaseAdapter
{
    private final int mSelectedColor;
    private final LayoutInflater mInflater;
    private final Drawable mArrow;
    /**
     * Parallel to mValues; it may be null or shorter than the values, and getItemId then returns 0
     * for the missing positions.
     */
    private final int[] mIds;
    private final T[] mValues;


    public ToolbarSpinnerAdapter(Context context, T[] values, int[] ids)
    {
        super();

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mValues = values;
        mIds = ids;

        //Get the 'selected' text colour from the activity theme:
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.actionBarTextColour, typedValue, true);
        // With resolveRefs set to true, data holds the final colour value after any theme
        // references have been followed.
        mSelectedColor = typedValue.data;


        // Spinner arrow, tinted with the 'selected' text colour:
        mArrow = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.abc_spinner_mtrl_am_alpha));
        // The drawable is wrapped so that setTint also works on older platform versions; the tint
        // is applied to the wrapper.
        DrawableCompat.setTint(mArrow, mSelectedColor);

    }


    @Override
    public int getCount()
    {
        // A null values array is treated as an empty list.
        int count = 0;
        if(mValues != null)
        {
            count = mValues.length;
        }
        return count;
    }

    @Override
    public T getItem(int position)
    {
        // There is no bounds or null check, so the caller must keep the position below getCount.
        return mValues[position];
    }

    @Override
    public long getItemId(int position)
    {
        // For example, with ids {3, 8} and three values, position 2 gets id 0.
        long id = 0;
        if(mIds != null)
        {
            if (position < mIds.length)
            {
                id = mIds[position];
            }
        }
        return id;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = instantiateItem(position, convertView, R.layout.toolbar_spinner_item_selected);
        Holder holder = (Holder) view.getTag();

        // The colour and arrow are set on every call because a recycled view may come from any
        // earlier position.
        holder.Text.setTextColor(mSelectedColor);

        // The arrow is placed at the end of the text, at its intrinsic size.
        holder.Text.setCompoundDrawablesWithIntrinsicBounds(null, null, mArrow, null);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Drop-down rows keep whatever text colour their own layout defines; only the text is set.
        View view = instantiateItem(position, convertView, R.layout.toolbar_spinner_item);
        return view;
    }




    public abstract void setText(TextView text, T item);


    /**
     * A new view is inflated without a parent, and the Holder constructor stores itself in the
     * view's tag. A recycled view is reused as it is, so the layout argument only matters for
     * fresh views.
     */
    private View instantiateItem(int position, View convertView, int layout)
    {
        View view;
        Holder holder;
        if(convertView == null)
        {
            view = mInflater.inflate(layout, null);
            holder = new Holder(view);
        }
        else
        {
            view = convertView;
            holder = (Holder)view.getTag();
        }

        T item = getItem(position);
        // The text is set on each call, so a recycled view never keeps an earlier item's text.
        setText(holder.Text, item);

        return view;
    }


    /**
     * Linear search that returns the first matching index, or -1 when the id is absent or there
     * are no ids. For example, with ids {10, 20, 20}, id 20 gives 1.
     */
    public int getItemPosition(int id)
    {
        int position = -1;
        if(mIds != null && mIds.length > 0)
        {
            int count = mIds.length;
            for (int i = 0; i < count; i++)
            {
                if(mIds[i] == id)
                {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }





    /**
     * Caches the row's TextView, looked up by the framework id text1, so each layout used here
     * must contain a view with that id.
     */
    private class Holder
    {
        final TextView Text;

        Holder(View view)
        {
            Text = (TextView)view.findViewById(android.R.id.text1);

            view.setTag(this);
        }

    }
}
