/*
 * Extends the plain market row for search results, where some markets show prices only after a
 * subscription. The constructor inflates both action sections and makes them clickable. On every
 * market and price attach, validateSubscriptionView either shows the price sections, shows action
 * prompts for markets that Common.isLSEMarket accepts but that have no subscription, or asks the
 * adapter to subscribe. Tapping an action section shows a login prompt in a prelogin session, or
 * forces a subscription otherwise.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.view.View;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.MarketSearchAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class MarketSearchPlainHolder extends MarketPlainHolderRestyled<MarketSearchAdapter> {

    public MarketSearchPlainHolder(View itemView, MarketSearchAdapter adapter) {
        super(itemView, adapter);
        // The sections are inflated first because the next lines register clicks on them. The
        // listeners are set without a null check, so the layout must contain both stubs.
        inflateActionSections();
        PriceSectionSell = itemView.findViewById(R.id.priceSectionSell);
        PriceSectionBuy = itemView.findViewById(R.id.priceSectionBuy);

        ActionSectionSell.setOnClickListener(this);
        ActionSectionBuy.setOnClickListener(this);
        ChangePercentsTextView.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // Only taps on the action sections are handled here. Other clicks keep the parent's buy,
        // sell and trade handling.
        if (v == ActionSectionSell || v == ActionSectionBuy)
        {
            if (Controller.getInstance().getApplication().getSessionSettings().isViaPrelogin())
            {
                Context context = getContext();
                if (context instanceof ThemeLanguageAwareActivity)
                {
                    ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity)context, R.string.login_prompt_prices);
                }
            }
            else
            {
                getAdapter().forceSubscription(getMarketId());
            }
        }
        else super.onClick(v);
    }

    /**
     * Runs on every market and price attach, so it sets visibility in both directions for reused
     * rows. For a non-LSE market without a subscription, it only asks the adapter to add one and
     * leaves visibility unchanged.
     */
    public void validateSubscriptionView()
    {
        if (getAdapter().haveSubscription(getMarketId()))
        {
            PriceSectionSell.setVisibility(View.VISIBLE);
            PriceSectionBuy.setVisibility(View.VISIBLE);
            ActionSectionSell.setVisibility(View.GONE);
            ActionSectionBuy.setVisibility(View.GONE);
            SpreadTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (Common.isLSEMarket(getMarket()))
            {
                PriceSectionSell.setVisibility(View.GONE);
                PriceSectionBuy.setVisibility(View.GONE);
                ActionSectionSell.setVisibility(View.VISIBLE);
                ActionSectionBuy.setVisibility(View.VISIBLE);
                SpreadTextView.setVisibility(View.GONE);
                // The labels are checked because the inflated section may lack the actionLabel
                // view.
                if (ActionLabelSell != null) {
                    ActionLabelSell.setText(Controller.getInstance().getApplication().getSessionSettings().isViaPrelogin() ?
                            R.string.login_prompt_prices :
                            R.string.expand_to_see_prices);
                }
                if (ActionLabelBuy != null) {
                    ActionLabelBuy.setText(Controller.getInstance().getApplication().getSessionSettings().isViaPrelogin() ?
                            R.string.login_prompt_prices :
                            R.string.expand_to_see_prices);
                }
            }
            else
            {
                getAdapter().addSubscription(getMarketId());
            }
        }
    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO market) {
        super.onMarketAttach(market);
        validateSubscriptionView();
    }


    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        // An empty market also clears the price text and hides the price sections.
        onEmptyPriceAttach();
    }

    @Override
    public void onPriceAttach(StreamingPriceDTO price) {
        super.onPriceAttach(price);

        if(price.getStatusSummary() !=2 && price.getStatusSummary() == 0)
        {
            getAdapter().haveSubscription(price.getMarketId());
        }

        validateSubscriptionView();

        // Replaces the parent's bracketed change text with the plain rounded value.
        if(isOptionMarket())
        {
            ChangeTextView.setText(price.getDelta() != null ? Common.roundPrice(price.getDelta().doubleValue(), getDecimalPlaces()) : "");
        }
        else
        {
            ChangeTextView.setText(Common.roundPrice(price.getChange(), getDecimalPlaces()));
        }
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();
        // Resets the market icon to the selector's default for the undefined status. The price
        // sections are hidden until validateSubscriptionView shows them again.
        getMarketStatusIconView().setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_UNDEFINE));

        PriceSectionSell.setVisibility(View.GONE);
        PriceSectionBuy.setVisibility(View.GONE);
    }
}
