/*
 * Shows a swipeable pager of news stories passed in the intent, one fragment per story, and feeds
 * each fragment the story detail that the controller delivers. The activity registers itself as
 * the news detail listener only between onResume and onPause, and routes each detail to the
 * fragment whose story id matches. The adapter remembers which page is really on screen, tells
 * fragments when they gain or lose that status, and logs an article-read event each time a page
 * becomes the visible one. Depending on how the screen was launched, Back may reopen the news list
 * before finishing.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.NewsDetailListener;
import com.garvatix.ifx.util.StatePagerAdapter;

import java.util.List;

/**
 * Shows details of news items
 */
public class NewsBrowserActivity extends ThemeLanguageAwareActivity implements NewsDetailListener {
   /**
    * Value of the intent's "modeType" extra; only "region" changes what Back does.
    */
   private String mode;
   /**
    * -1 means no page has been chosen yet, so buildLayout takes the selected index from the
    * intent; after that it follows the pager's current page.
    */
   private int mPosition = -1;
   private BrowseAdapter adapter;

   @Override
   protected void buildLayout(Bundle savedInstanceState) {
      setContentView(R.layout.screen_news_item_detail);
      mode = getIntent().getStringExtra("modeType");
      // Each element is cast to NewsDTO and copied into a typed array for the adapter; an element
      // of another type would throw ClassCastException.
      Object[] itemsObject = (Object[]) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.news_items_id");
      NewsDTO[] items = new NewsDTO[itemsObject.length];
      for (int i = 0; i < itemsObject.length; i++) {
         items[i] = (NewsDTO) itemsObject[i];
      }
      adapter = new BrowseAdapter(getSupportFragmentManager(), items);
      if (mPosition == -1) {
         mPosition = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", 0);
      }
      // Marks the start page as visible before the pager exists. Its fragment isn't created yet,
      // so getItem applies the flag when the pager builds it.
      adapter.setRealVisible(mPosition);
      ViewPager pagerView = (ViewPager) findViewById(R.id.newsPager);
      if (pagerView != null) {
         pagerView.setAdapter(adapter);
         pagerView.setCurrentItem(mPosition);
         pagerView.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
               adapter.setRealVisible(position);
               mPosition = position;
            }
         });
      }
      this.setTitle(R.string.news_title_detail);

      enableAccountButton(false);
      removeAdditionalElevations();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActivityHelper.checkIfSessionAlive(this);
   }

   @Override
   protected void onResume() {
      super.onResume();

      Controller.getInstance().setNewsDetailListener(this);
   }

   @Override
   protected void onPause() {
      super.onPause();

      Controller.getInstance().setNewsDetailListener(null);
   }

   @Override
   public void updateNewsDetail(NewsDetailDTO itemDetail, final String storyId) {
      // Details for stories whose fragment the fragment manager does not currently hold are
      // dropped.
      NewsBrowserFragment fragment = adapter.getInstantiatedItem(storyId);
      if (fragment != null) {
         fragment.updateNewsDetail(itemDetail);
      }
   }

   @Override
   protected void prepareOptionsMenu(Menu menu) {
      super.prepareOptionsMenu(menu);
      ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
   }

   @Override
   public void onBackPressed() {
      // Launches from inside the app just finish. Otherwise, in region mode, the news list is
      // started with CLEAR_TOP and the initial-screen flag is passed on when set, so the list is
      // shown once this activity finishes.
      if (!getIntent().hasExtra("launch_within_app")) {
         if ("region".equals(mode)) {
            Intent intent = new Intent(this, NewsListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            if (getIntent().getBooleanExtra("initialScreenFlag", false)) {
               intent.putExtra("initialScreenFlag", true);
            }
            startActivity(intent);
         }
      }
      finish();
   }

   private static class BrowseAdapter extends StatePagerAdapter {
      private final FragmentManager mManager;
      private final NewsDTO[] newsArray;
      /**
       * Index of the page currently shown; -1 before the first setRealVisible call.
       */
      private int visiblePosition = -1;

      BrowseAdapter(FragmentManager fm, NewsDTO[] array) {
         super(fm);
         mManager = fm;
         newsArray = array;
      }

      /**
       * Clears the flag on the previously visible fragment, sets it on the new one, and logs a
       * read event. Example: starting at page 2 clears nothing because visiblePosition is -1; a
       * swipe to 3 then clears page 2's fragment and flags page 3's. Selecting the same page again
       * logs another event.
       */
      void setRealVisible(int position) {
         if (this.visiblePosition != -1) {
            setFragmentVisible(this.visiblePosition, false);
         }

         this.visiblePosition = position;
         setFragmentVisible(this.visiblePosition, true);
         LocalyticsUtils.tagArticleReadEvent(newsArray[position].getStoryId(), newsArray[position].getHeadline());

      }

      // set visible for the wanted fragment, if it has already been instantiated
      private void setFragmentVisible(int position, boolean realVisible) {
         // Pages the pager has not built yet are skipped here; getItem gives them the flag when it
         // creates them.
         NewsBrowserFragment fragment = getInstantiatedItem(newsArray[position].getStoryId());
         if (fragment != null) {
            fragment.setRealVisible(realVisible);
         }
      }

      @Override
      public int getCount() {
         return newsArray.length;
      }

      @Override
      public Object getItemKey(int position) {
         return newsArray[position].getStoryId();
      }

      /**
       * Get the existing fragment for the story id
       *
       * @param storyId the story id
       * @return the existing fragment for the story id or null if the fragment has not been already loaded
       */
      NewsBrowserFragment getInstantiatedItem(String storyId) {
         // Scans every fragment the manager holds and returns the first NewsBrowserFragment with
         // an equal story id; a null id never matches.
         final List<Fragment> fragments = mManager.getFragments();
         if (fragments != null && fragments.size() > 0) {
            for (final Fragment f : fragments) {
               if (f instanceof NewsBrowserFragment) {
                  final NewsBrowserFragment newsFragment = (NewsBrowserFragment) f;
                  if (storyId != null && storyId.equals(newsFragment.getStoryId())) {
                     return newsFragment;
                  }
               }
            }
         }
         return null;
      }

      @Override
      public Fragment getItem(int position) {
         // A newly built fragment for the current visible page gets the flag here, because
         // setFragmentVisible could not reach it before it existed.
         final NewsBrowserFragment fragment = NewsBrowserFragment.makeInstance(newsArray[position]);
         if (position == visiblePosition) {
            fragment.setRealVisible(true);
         }
         return fragment;
      }

      @Override
      public int getItemPosition(Object object) {
         // POSITION_NONE tells ViewPager that every item may have moved, so on a data change it
         // rebuilds all pages instead of keeping the existing fragments.
         return PagerAdapter.POSITION_NONE;
      }
   }
}
