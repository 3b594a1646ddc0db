/*
 * Builds a fixed, ordered list of labelled diagnostic values (branding, version and build strings,
 * server update data, connection URLs, session username, popular market ids, price tolerances and
 * memory figures) and can write them all to the debug log. Each entry pairs a label with a getter
 * object whose value is computed only when getValue is called, so reading an item reflects state
 * at that moment rather than when the list was built. getAllItems creates a fresh list on every
 * call, and dumpToLog walks that list once, evaluating each getter in list order.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Debug;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

import java.util.ArrayList;
import java.util.List;

public class InfoHelper
{
    private static final String TAG = "InfoHelper";

    /**
     * The context is read by the getters, not by the constructor. For the username entry it must
     * be a TradingApplication or a ThemeLanguageAwareActivity, because that getter casts it to one
     * of the two.
     */
    public InfoHelper(Context context)
    {
        this.context = context;
    }

    private final Context context;

    /**
     * Deferred value source; because it is a non-static inner class, each instance can reach the
     * enclosing helper's context.
     */
    private abstract class InfoValueGetter
    {
        protected abstract String getValue();
    }

    /**
     * Immutable pairing of a display label with its getter; getValue delegates on every call, so
     * repeated calls can return different values.
     */
    public static class InfoItem
    {
        private final String label;
        private final InfoValueGetter valueGetter;

        public InfoItem(String label, InfoValueGetter valueGetter)
        {
            this.label = label;
            this.valueGetter = valueGetter;
        }

        public String getLabel()
        {
            return label;
        }

        public String getValue()
        {
            return valueGetter.getValue();
        }
    }

    /**
     * Items are added in display order, and that is the order dumpToLog prints; none of the
     * getters runs here.
     */
    public List<InfoItem> getAllItems()
    {
        List<InfoItem> items = new ArrayList<InfoItem>();
        items.add(new InfoItem("Application name", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                // The typed array must be recycled after reading, so the name is copied out before
                // recycle is called.
                TypedArray whiteLabelStyle = context.obtainStyledAttributes(R.styleable.WhiteLabel);
                // index of the application name attribute in the WhiteLabel styleable
                String appName = whiteLabelStyle.getString(R.styleable.WhiteLabel_brandName);
                whiteLabelStyle.recycle();
                return appName;
            }
        }));
        items.add(new InfoItem("Version", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                return context.getResources().getString(R.string.version);
            }
        }));
        items.add(new InfoItem("Server minimal version", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                return Controller.getInstance().getUpdateInfo().getServerMinimalVersion(false);
            }
        }));
        items.add(new InfoItem("Server latest version", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                return Controller.getInstance().getUpdateInfo().getServerLatestVersion(false);
            }
        }));
        items.add(new InfoItem("Server update URL", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                return Controller.getInstance().getUpdateInfo().getServerPageLink(false);
            }
        }));
        items.add(new InfoItem("Build date", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                return context.getResources().getString(R.string.build_date);
            }
        }));
        items.add(new InfoItem("Trading URL", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {

                return Controller.getInstance().getConnection().getTradingUrl();
            }
        }));
        items.add(new InfoItem("Streaming URL", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {

                return Controller.getInstance().getConnection().getStreamingUrl();
            }
        }));
        items.add(new InfoItem("GCM Register URL", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {

                return Controller.getInstance().getConnection().getGCMRegisterUrl();
            }
        }));
        items.add(new InfoItem("Username", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                // Application and activity contexts expose session settings through different
                // types, so the branch picks the matching cast; any other context type fails the
                // second cast.
                if (context instanceof TradingApplication)
                    return ((TradingApplication) context).getSessionSettings().getUsername();
                else
                    return ((ThemeLanguageAwareActivity) context).getSessionSettings().getUsername();
            }
        }));
        items.add(new InfoItem("Popular markets", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                ApiMarketDTO[] data = Controller.getInstance().getPopularMarkets();
                // No markets, whether a null or an empty array, yields an empty string rather than
                // an empty join.
                if (data == null || data.length == 0) return "";
                String[] popularMarkets = new String[data.length];
                for (int i = 0; i < data.length; ++i)
                {
                    // Ids are concatenated as text, so markets with ids 5 and 9 end up as "5, 9"
                    // after the join.
                    popularMarkets[i] = "" + data[i].getMarketId();
                }
                return TextUtils.join(", ", popularMarkets);
            }
        }));
        items.add(new InfoItem("Support email", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                return Controller.supportEmail;
            }
        }));
        items.add(new InfoItem("Price tolerances", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                double[] data = Controller.priceToleranceValues;
                // Uses the same empty handling as popular markets; each tolerance is formatted
                // through Common.decimalFormat before the values are joined with commas.
                if (data == null || data.length == 0) return "";
                String[] priceTolerances = new String[data.length];
                for (int i = 0; i < data.length; ++i)
                {
                    priceTolerances[i] = Common.decimalFormat(data[i]);
                }
                return TextUtils.join(", ", priceTolerances);
            }
        }));
        items.add(new InfoItem("Account funding URL", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                return Controller.getInstance().getHtmlAccountPageLink();
            }
        }));
        items.add(new InfoItem("Heap free/total", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                // Both figures are byte counts from the JVM runtime, shown with free memory first
                // and total second.
                Runtime runtime = Runtime.getRuntime();
                return runtime.freeMemory() + "/" + runtime.totalMemory();
            }
        }));
        items.add(new InfoItem("Native heap allocated/total", new InfoValueGetter()
        {
            @Override
            protected String getValue()
            {
                // Native heap figures come from android.os.Debug in bytes, with the allocated size
                // first and the total heap size second.
                return Debug.getNativeHeapAllocatedSize() + "/" + Debug.getNativeHeapSize();
            }
        }));
        return items;
    }

    /**
     * Start and end marker lines bracket the output so that one dump can be found in the log; each
     * item prints as label, colon, value.
     */
    public void dumpToLog()
    {
        Log.d(TAG, "===== Info log start =====");
        for (InfoItem item : getAllItems())
        {
            Log.d(TAG, item.getLabel() + ": " + item.getValue());
        }
        Log.d(TAG, "===== Info log end =====");
    }

}
