/*
 * Drives a drill-down list of market tags and runs a market search on the tag picked. The list
 * starts with the top-level tags, then shows a primary tag's children, and for some secondary tags
 * a list of daily and month options. Each level also gets a made-up first row whose id is a marker
 * near Integer.MIN_VALUE. A click goes through onListItemClick to onTagSelected, which either
 * redraws the list one level deeper or calls requestSearch. requestSearch hides the list and asks
 * the controller for markets, and the results arrive in updateMarketsList. The primaryTag,
 * secondaryTag and options fields hold the current position; they are copied to session settings
 * and saved state, replayed in onResume, and goBack moves one level up.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.TagsListListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.SessionSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class BrowseSearchFragment extends BaseSearchFragment implements TagsListListener {
	private static final String STATE_KEY_PRIMARY_TAG = "primaryTag";
	private static final String STATE_KEY_SECONDARY_TAG = "secondaryTag";
	private static final String STATE_KEY_OPTIONS = "options";
	/**
	 * Names of secondary tags that get an extra Daily row above the months; filled from a string
	 * array in the static block.
	 */
	private static final Set<String> optionsDailySet;
	/**
	 * Names of secondary tags that open the options list when picked instead of searching at once.
	 */
	private static final Set<String> optionsSet;
	/**
	 * Fixed UK English locale for the day and month abbreviations sent as search text, so the
	 * query does not depend on the device language.
	 */
	private static final Locale searchLocale = new Locale("en", "gb");

	/**
	 * Options value that requestSearch swaps for the current UTC weekday abbreviation.
	 */
	public static final String OPTIONS_DAILY = "Daily";


	/**
	 * Only true flags are stored; buildLayout tests them with containsKey, so a missing key means
	 * false.
	 */
	public static BrowseSearchFragment createInstance(boolean forAddToWatchlist, boolean forAddPriceAlert) {
		BrowseSearchFragment fragment = new BrowseSearchFragment();
		Bundle args = new Bundle();

		if(forAddToWatchlist) args.putBoolean("addToWatchlist", true);
		if(forAddPriceAlert) args.putBoolean("addPriceAlert", true);
		fragment.setArguments(args);

		return fragment;
	}

	private ArrayAdapter<ApiMarketTagDTO> adapter;
	private ApiMarketTagDTO secondaryTag;
	private ApiPrimaryMarketTagDTO primaryTag;
	private String options;
	private ListView tagsList;
	private TextView tvTagName;
	private View tagSelector;

	/**
	 * Set when a search starts and cleared when results arrive or an exception is handled.
	 */
	private boolean updateTagName = false;
	/**
	 * False only while a search is running; onPause sets it back and onResume shows the loading
	 * indicator only when it is false.
	 */
	private boolean hideIndicator = true;
	/**
	 * Set when saved or session state must be replayed on the next onResume, then cleared there.
	 */
	private boolean doSearch = false;


	@Override
	protected View buildLayout(LayoutInflater inflater) {
		getController().addTagsListListener(this);
		View layout = inflater.inflate(R.layout.section_market_search, null);
		tagsList = (ListView) layout.findViewById(R.id.tags_list);
		tagsList.setVisibility(View.VISIBLE);

		// Relies on the arguments bundle that createInstance always sets.
		addToWatchlistMode = getArguments().containsKey("addToWatchlist");
		addPriceAlertMode = getArguments().containsKey("addPriceAlert");

		tagSelector = layout.findViewById(R.id.tag_selector);
		tagSelector.setVisibility(View.VISIBLE);
		tagSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first goBack clears secondaryTag but keeps primaryTag, so the second check
				// also passes and a click returns to the top level whenever any tag is set.
				if (secondaryTag != null) {
					goBack();
				}
				if (primaryTag != null) {
					goBack();
				}
			}
		});

		tvTagName = (TextView) layout.findViewById(R.id.tag_name);
		return layout;
    }

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		SessionSettings sess = getSessionSettings();
		// The session holds the last browse position across fragment instances; the cast expects
		// the stored primary tag to be an ApiPrimaryMarketTagDTO.
		ApiPrimaryMarketTagDTO primary = (ApiPrimaryMarketTagDTO) sess.getPrimaryTag();
		ApiMarketTagDTO sec = sess.getSecondaryTag();
		String opt = sess.getOptions();
		setTags(primary, sec, opt);

		// A stored tag or options value means onResume repeats that search; otherwise the tag list
		// is drawn now.
		if ((getTargetTag() != null) || (!TextUtils.isEmpty(options)))
			doSearch = true;

		if (!doSearch) {
			ensureState();
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getController().removeTagsListListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_KEY_PRIMARY_TAG, primaryTag);
		outState.putSerializable(STATE_KEY_SECONDARY_TAG, secondaryTag);
		// Options is a String saved with putSerializable and read back with getString under the
		// same key.
		outState.putSerializable(STATE_KEY_OPTIONS, options);
	}

	@Override
	public void onRestoreFragment(@NonNull Bundle savedState) {
		super.onRestoreFragment(savedState);
		if(savedState.containsKey(STATE_KEY_PRIMARY_TAG)) {
			primaryTag = (ApiPrimaryMarketTagDTO) savedState.getSerializable(STATE_KEY_PRIMARY_TAG);
		}
		if(savedState.containsKey(STATE_KEY_SECONDARY_TAG)) {
			secondaryTag = (ApiMarketTagDTO) savedState.getSerializable(STATE_KEY_SECONDARY_TAG);
		}
		if(savedState.containsKey(STATE_KEY_OPTIONS)) {
			options = savedState.getString(STATE_KEY_OPTIONS, "");
		}
		// Restored state always triggers a replay in onResume, even when all three values are
		// null.
		doSearch = true;
	}

    @Override
    public void updateMarketsList(ApiMarketDTO[] markets) {
	    // makes no sense to display markets if tags list is visible
		if(tagsList.getVisibility()==View.VISIBLE) return;
	    super.updateMarketsList(markets);
	    if (updateTagName) {
		    updateTagName = false;
	    }
	    // A null or empty result shows the empty-search dialog.
	    if ((markets==null) || (markets.length==0)) {
		    showEmptySearchDialog();
	    }
		updateSearchPlaceholder();
    }

	private void requestSearch() {
		// With no tag chosen, only an error dialog is shown and no request is sent.
		if (getTargetTag() == null) {
			searchDialog = new TradeDialogBuilder(getMainActivity())
				.setLayout(R.layout.section_alert_dialog_ok);
			searchDialog.setDialogReason(1)
				.setTitle(R.string.search_error)
				.setMessage(R.string.please_choose_market_tag)
				.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// nothing
					}
				})
				.show();
		} else {
			tagsList.setVisibility(View.GONE);

			ApiMarketTagDTO ourTag = getTargetTag();
			// The "all in primary" row has id Integer.MIN_VALUE + 2; it is replaced by the real
			// primary tag id before the request is sent.
			int id = ourTag != null ? ourTag.getMarketTagId() : Integer.MIN_VALUE;
			// the "all in primary tag" entry searches by the primary tag itself
			if (id == -2147483646)
				id = primaryTag.getMarketTagId();
			AppAnalyzer.start(getKey());

			updateTagName = true;
			hideIndicator = false;
			// Old results are cleared, and the indicator stays on until updateMarketsList gets the
			// new ones.
			clear();
			setLoadingIndicatorVisible(true);
			String optionsString = options;

			if (!TextUtils.isEmpty(optionsString)) {
				// For example "daily" in any case, on a Wednesday in UTC, becomes "Wed". Month
				// options already hold abbreviations such as "Jan".
				if (OPTIONS_DAILY.equalsIgnoreCase(optionsString)) {
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					optionsString = String.format(searchLocale, "%ta", calendar);
				}
				optionsString = optionsString.trim();
			} else {
				optionsString = "";
			}

			getController().requestSearchTags(optionsString, id, getMaxResults(), true, true, true, this);
			// The raw options value (such as "Daily", not the weekday) is stored, so a replay
			// works out the day again.
			getSessionSettings().setOptions(options);
			getSessionSettings().setPrimaryTag(primaryTag);
			getSessionSettings().setSecondaryTag(secondaryTag);
		}
	}

	static {
		// Runs when the class loads and needs the Controller's application to exist already.
		Resources res = Controller.getInstance().getApplication().getResources();

		optionsDailySet = new HashSet<String>();
		Collections.addAll(optionsDailySet, res.getStringArray(R.array.optionDailyMarkets));
		optionsSet = new HashSet<String>();
		Collections.addAll(optionsSet, res.getStringArray(R.array.optionMarkets));
	}

	private void ensureState() {
		// With no cached tags, the fragment asks for them and waits; updateTagsList is then called
		// through the listener.
		if ((CommonController.tags == null) || (CommonController.tags.length == 0)) {
			clear();
			updateSearchPlaceholder();
			getController().requestTags();
			setLoadingIndicatorVisible(true);
		} else {
			updateTagsList(Controller.tags);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setLoadingIndicatorVisible(!hideIndicator);
		if (doSearch) {
			// Secondary tag plus options means an option row was picked last, so the search
			// repeats directly.
			if (secondaryTag != null) {

				if (!TextUtils.isEmpty(options)) {

					notifyActivityTitleChanged();
					requestSearch();

				} else {

					// Cleared first so onTagSelected sets it again exactly as a click would, and
					// so it can still open the options list.
					ApiMarketTagDTO tmpTag = secondaryTag;
					secondaryTag = null;
					onTagSelected(tmpTag);

				}

			} else if (primaryTag != null) {
				// Cleared because onTagSelected treats a null primaryTag as the top level, and
				// only there does it assign the primary tag.
				ApiPrimaryMarketTagDTO tmpTag = primaryTag;
				primaryTag = null;
				onTagSelected(tmpTag);
			} else {
				ensureState();
			}
			doSearch = false;
		} else {
			// No search running but a tag chosen: show the cached markets again. updateMarketsList
			// ignores this while the tag list is visible.
			if ((hideIndicator) && (getTargetTag() != null))
				updateMarketsList(getMarkets());

		}
		if (secondaryTag != null) {
			tvTagName.setText(secondaryTag.getName());
		} else if (primaryTag != null) {
			tvTagName.setText(primaryTag.getName());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideIndicator = true;
	}

	private void setTags(ApiPrimaryMarketTagDTO primaryTag, ApiMarketTagDTO secondaryTag, String options) {
		this.primaryTag = primaryTag;
		this.secondaryTag = secondaryTag;
		this.options = options;
	}

	/**
	 * The secondary tag wins; null means the top level.
	 */
	private ApiMarketTagDTO getTargetTag() {
		if (secondaryTag != null)
			return secondaryTag;
		else
			return primaryTag;
	}


	@Override
	protected void clearSearch() {
		super.clearSearch();
		// Wipes the fields and the session values so the next visit starts at the top level.
		setTags(null, null, null);
		updateTagName = false;
		searchString = null;
		getListAdapter().clear();
		getController().clearRequestQueue();
		setLoadingIndicatorVisible(false);
		getSessionSettings().setPrimaryTag(null);
		getSessionSettings().setSecondaryTag(null);
		getSessionSettings().setOptions(null);
		updateSearchPlaceholder();
	}

	@Override
	protected AppAnalyzer.GroupKey getKey() {
		// Example: searchString "gold", primary "FX", no secondary gives the search key plus "
		// (gold, pt:FX)". With nothing set, only the key is returned.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(searchString)) {
			sb.append(" (");
			sb.append(searchString);
		}
		if (primaryTag != null) {
			if (sb.length() == 0)
				sb.append(" (");
			else
				sb.append(", ");
			sb.append("pt:");
			sb.append(primaryTag.getName());
		}
		if (secondaryTag != null) {
			if (sb.length() == 0)
				sb.append(" (");
			else
				sb.append(", ");
			sb.append("st:");
			sb.append(secondaryTag.getName());
		}
		if (sb.length() > 0)
			sb.append(")");
		sb.insert(0, AppAnalyzer.KEY_SEARCH.getKey());
		return new AppAnalyzer.GroupKey(sb.toString(), "Search");
	}

	private class TagAdapter extends ArrayAdapter<ApiMarketTagDTO> {

		public TagAdapter(Context context, List<ApiMarketTagDTO> values) {
			super(context, R.layout.section_market_tag_row, values);
		}

		@Override
		@NonNull
		public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
			View rowView = convertView;
			// Row views are recycled, and the container view is cached in the row's tag to skip
			// findViewById.
			if (rowView == null) {
				// create a new view
				LayoutInflater inflater = LayoutInflater.from(getContext());
				rowView = inflater.inflate(R.layout.section_market_tag_row, null);
			}
			ApiMarketTagDTO tag = getItem(position);
			TextView tvTitle = (TextView) rowView.findViewById(R.id.market_tag_row_title);

			tvTitle.setText(tag.getName());
			final View finalRowView = rowView;
			View container;
			if (rowView.getTag() == null) {
				container = rowView.findViewById(R.id.container);
				rowView.setTag(container);
			} else {
				container = (View) rowView.getTag();
			}
			// The listener is set again on each bind so that it uses the current position.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onListItemClick(tagsList, finalRowView, position, 0);
				}
			});
			return rowView;
		}
	}

	@Override
	public void updateTagsList(ApiMarketTagDTO[] tags) {
		notifyActivityTitleChanged();

		setLoadingIndicatorVisible(true);

		String uiTitle;
		// The made-up first row; its id tells onTagSelected what a click on it means. At the top
		// level its id is Integer.MIN_VALUE, so picking it makes it the primary tag. It has no
		// children, so the search runs with that id.
		ApiMarketTagDTO optionTag = new ApiPrimaryMarketTagDTO();
		List<ApiMarketTagDTO> tagList;
		if (primaryTag == null) {
			uiTitle = getContext().getResources().getString(R.string.all_markets);
			optionTag.setMarketTagId(Integer.MIN_VALUE);
			// A null argument falls back to the cached tags.
			tagList = Arrays.asList(tags != null ? tags : CommonController.tags);
		} else {
			if (secondaryTag != null) {
				uiTitle = getContext().getResources().getString(R.string.no_sub_group_set, secondaryTag.getName());
				// -2147483647 marks the "all in secondary tag" and option entries
				optionTag.setMarketTagId(-2147483647);

				tagList = new ArrayList<>();

				if (optionsDailySet.contains(secondaryTag.getName())) {
					OptionsMarketTagDTO oPtionTag = new OptionsMarketTagDTO();
					oPtionTag.setMarketTagId(-2147483647);
					oPtionTag.setName(getContext().getString(R.string.daily));
					oPtionTag.setSearch(OPTIONS_DAILY);
					tagList.add(oPtionTag);
				}
				// Day 1 and a fixed year make each month valid when set; with a day of 31, setting
				// February would roll into March. Each row shows the full month name in the app
				// locale (%tB) but searches with the UK short form (%tb), for example "January"
				// and "Jan".
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.set(Calendar.HOUR_OF_DAY, 1);
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.YEAR, 2000);
				Locale locale = Controller.getInstance().getApplication().getApplicationLocale();
				for (int i = 0; i < 12; ++i) {
					calendar.set(Calendar.MONTH, i);
					OptionsMarketTagDTO oPtionTag = new OptionsMarketTagDTO();
					oPtionTag.setMarketTagId(-2147483647);
					oPtionTag.setName(String.format(locale, "%tB", calendar));
					oPtionTag.setSearch(String.format(searchLocale, "%tb", calendar));
					tagList.add(oPtionTag);
				}
			} else {
				uiTitle = getContext().getResources().getString(R.string.no_sub_group_set, primaryTag.getName());
				// -2147483646 marks the "all in primary tag" entry
				optionTag.setMarketTagId(-2147483646);
				tagList = Arrays.asList(primaryTag.getChildren());
			}
		}
		// Arrays.asList gives a fixed-size list, so it is copied before the first row is inserted.
		tagList = new ArrayList<>(tagList);
		optionTag.setName(uiTitle);
		tagList.add(0, optionTag);
		adapter = new TagAdapter(getContext(), tagList);
		tagsList.setAdapter(adapter);
		tagsList.setVisibility(View.VISIBLE);
		setLoadingIndicatorVisible(false);
	}

	@Override
	public void onError(Throwable throwable, BaseRequest request) {
		onError(throwable);
	}

	@Override
	public void handleException(ApiException ex, @BaseFragment.ExceptionTypes byte domain) {
		super.handleException(ex, domain);
		updateTagName = false;
	}

	/**
	 * An option row, known by id Integer.MIN_VALUE + 1, that carries the text sent as the search
	 * options.
	 */
	public static class OptionsMarketTagDTO extends ApiMarketTagDTO {
		protected String search;

		public String getSearch() {
			return search;
		}

		public void setSearch(String search) {
			this.search = search;
		}
	}

	public void onListItemClick(AbsListView parent, View v, int position, long id) {
		// The position includes the made-up first row at index 0.
		ApiMarketTagDTO tag = adapter.getItem(position);
		onTagSelected(tag);
		tvTagName.setText(tag.getName());
		LocalyticsUtils.tagBrowseMarketsEvent(tag.getName());
	}

	private void onTagSelected(@NonNull ApiMarketTagDTO tag) {
		// Options are reset on every pick; only an option row sets them again.
		options = null;
		// Option row: tags stay as they are and the search runs with its text. Top level: the tag
		// becomes primary, and its children are shown if it has any. "All in primary" row: it
		// becomes the secondary tag, and requestSearch maps it back to the primary id. Ordinary
		// child: it becomes secondary and opens the options list if its name is in optionsSet. An
		// Integer.MIN_VALUE row below the top level changes nothing and searches the current tag.
		if (tag.getMarketTagId() == -2147483647) {
			if (tag instanceof OptionsMarketTagDTO) {
				options = ((OptionsMarketTagDTO) tag).getSearch();
			}
		} else if (primaryTag == null) { // on main
			primaryTag = (ApiPrimaryMarketTagDTO) tag;
			if ((primaryTag.getChildren() != null) && (primaryTag.getChildren().length > 0)) {
				updateTagsList(Controller.tags);
				return;
			}
		} else if (tag.getMarketTagId() == -2147483646) {
			secondaryTag = tag;
		} else if (tag.getMarketTagId() != Integer.MIN_VALUE) {
			secondaryTag = tag;
			if (optionsSet.contains(secondaryTag.getName())) {
				updateTagsList(Controller.tags);
				return;
			}
		}
		notifyActivityTitleChanged();

		requestSearch();
		tvTagName.setText(tag.getName());
	}

	@Override
	public boolean canGoBack() {
		// Back is allowed while results are shown or below the top level.
		if (tagsList.getVisibility() == View.GONE) return true;
		return primaryTag != null;
	}

	@Override
	public void goBack() {
		// Results and pending requests are dropped before the list is redrawn one level up.
		clear();
		getController().clearRequestQueue();
		if (secondaryTag != null) {
			secondaryTag = null;
			// Assumes primaryTag is set whenever secondaryTag is, as onTagSelected ensures.
			tvTagName.setText(primaryTag.getName());
		} else if (primaryTag != null) {
			primaryTag = null;
			tvTagName.setText("");
		}
		tagsList.setVisibility(View.VISIBLE);
		updateTagsList(Controller.tags);
	}

	@Override
	protected void updateSearchPlaceholder() {
		// The placeholder stays hidden in this fragment.
		searchPlaceholder.setVisibility(View.GONE);
	}

	@Override public String getPageTitle() {
		ApiMarketTagDTO targetTag = getTargetTag();
		if(targetTag!=null) {
			return targetTag.getName();
		}
		return super.getPageTitle();
	}

	private void notifyActivityTitleChanged() {
		// Does nothing when the fragment is not attached to an activity.
		Activity a = getMainActivity();
		if(a!=null) {
			if(a instanceof MarketSearchActivity) {
				((MarketSearchActivity) a).setTitle(getPageTitle(), this);
			} else {
				a.setTitle(getPageTitle());
			}
		}
	}

}
