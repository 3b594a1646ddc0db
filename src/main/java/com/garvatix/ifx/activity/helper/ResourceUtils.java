/*
 * Applies themed tab text colours and formats string resources. Each colour method reads the
 * colour-state-list XML that the current theme's TabsAttrs style points to. If parsing throws, it
 * falls back to transparent, then sets the result on the given button.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.widget.Button;

import com.garvatix.ifx.R;

public class ResourceUtils {

    public static void applyNormalTabTextColor(Context context, Button txtTab) {
        TypedArray a = context.obtainStyledAttributes(R.styleable.TabsAttrs);
        XmlResourceParser parser = context.getResources().getXml(a.getResourceId(R.styleable.TabsAttrs_tabTextColorNormal, 0));
        ColorStateList csl;
        try {
            csl = ColorStateList.createFromXml(context.getResources(), parser);
        } catch (Exception e) {
            csl = ColorStateList.valueOf(Color.TRANSPARENT);
            e.printStackTrace();
        } finally {
            // The parser is closed on both paths; the TypedArray is recycled after the colour is
            // set.
            parser.close();
        }
        txtTab.setTextColor(csl);
        a.recycle();
    }

    public static void applySelectedTabTextColor(Context context, Button txtTab) {
        TypedArray a = context.obtainStyledAttributes(R.styleable.TabsAttrs);
        XmlResourceParser parser = context.getResources().getXml(a.getResourceId(R.styleable.TabsAttrs_tabTextColorSelected, 0));
        ColorStateList csl;
        try {
            csl = ColorStateList.createFromXml(context.getResources(), parser);
        } catch (Exception e) {
            csl = ColorStateList.valueOf(Color.TRANSPARENT);
            e.printStackTrace();
        } finally {
            parser.close();
        }
        txtTab.setTextColor(csl);
        a.recycle();
    }

    public static String format(Context context, int msgId, Object... params) {
        // Formats with the default locale, filling the resource's format specifiers with params in
        // order.
        return String.format(context.getResources().getString(msgId), params);
    }

}
