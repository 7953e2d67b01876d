/*
 * Fetches a news feed asynchronously, converts each feed item into a NewsArticle and shows the
 * articles in a pager that appears endless. The success callback fills mArticles and mPagerCount
 * before it creates the adapter, because the adapter reads both to size the pager and to pick
 * articles. The pager reports 1000 pages per article and starts in the middle, and the indicator
 * maps positions back modulo the article count. Selecting a page asks that page's
 * SingleNewsFragment to load ads.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.MigrateCallback;
import de.caldetix.lokin.managers.RetrofitError;
import de.caldetix.lokin.models.insidebahn.InsideBahn;
import de.caldetix.lokin.models.insidebahn.Item;
import de.caldetix.lokin.models.insidebahn.Medium;
import de.caldetix.lokin.models.news.NewsArticle;
import de.caldetix.lokin.models.news.NewsArticles;
import de.caldetix.lokin.views.EndlessPageIndicator;
import de.caldetix.lokin.webservices.InsideBahnWebService;
import de.caldetix.lokin.webservices.NewsWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class NewsFragment extends BaseFragment {
    private ViewPager mPager;
    private EndlessPageIndicator mIndicator;
    private LinearLayout mLoading;
    /**
     * Both are set only in the feed's success callback, and the adapter must not be created before
     * they are.
     */
    private NewsArticles mArticles;
    private int mPagerCount;

    private ScreenSlidePagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = (ViewPager) view.findViewById(R.id.fragment_news_viewPager);
        mIndicator = (EndlessPageIndicator) view.findViewById(R.id.indicator);
        mLoading = (LinearLayout) view.findViewById(R.id.news_lookup);

        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);
        getNews();
    }

    public void getNews() {
        NewsWebservice webservice = WebserviceFactory.createService(NewsWebservice.class, "http://articles.example/");
        InsideBahnWebService insideBahnService = WebserviceFactory.createService(InsideBahnWebService.class, InsideBahnWebService.END_POINT);
        // The request is enqueued, so both callbacks run later, when the fragment's view may
        // already be gone.
        insideBahnService.getFeed().enqueue(new MigrateCallback<InsideBahn>() {
            @Override
            public void success(InsideBahn insideBahn, Response response) {
                // The feed may answer after the news screen was left.
                if (!isFragmentUIActive()) {
                    return;
                }
                mPagerCount = insideBahn.getItems().size();
                mArticles = new NewsArticles();
                List<NewsArticle> articles = new ArrayList<>();
                mArticles.setArticles(articles);
                for (Item insideItem : insideBahn.getItems()) {
                    NewsArticle newsArticle = new NewsArticle();
                    newsArticle.setId(insideItem.getId());
                    newsArticle.setTitle(insideItem.getSource().getTitle());
                    newsArticle.setKicker(insideItem.getSource().getDescription());
                    List<Medium> media = insideItem.getSource().getMedia();
                    // Only the first medium becomes the teaser image; a null or empty media list
                    // leaves the teaser unset.
                    if (media != null && media.size() > 0) {
                        newsArticle.setTeaserImage(media.get(0).getUrl());
                    }
                    // The feed item's author is stored in the article's type field.
                    newsArticle.setType(insideItem.getSource().getAuthor());
                    newsArticle.setText(insideItem.getSource().getContent());
                    newsArticle.setDate(insideItem.getSource().getPubdate());
                    articles.add(newsArticle);
                }
                mLoading.setVisibility(View.GONE);
                mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                // Starting in the middle leaves room to swipe both ways. With 5 articles the count
                // is 5000 and the start is 2500, and 2500 % 5 = 0 shows the first article.
                mPager.setCurrentItem(mPagerCount * 1000 / 2 );
                mIndicator.setModulo(mPagerCount);
                mIndicator.setViewPager(mPager);

                mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    private int mSwipeCount = 0;

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Counts selections and wraps back to zero on every third one.
                        mSwipeCount++;
                        if (mSwipeCount == 3) {
                            mSwipeCount = 0;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                mIndicator.setOnPageChangeListenerNonReal(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // getFrgment returns null for a position the adapter has not created yet.
                        // The cast and call then throw a NullPointerException, which is caught and
                        // logged.
                        try {
                            ((SingleNewsFragment) mPagerAdapter.getFrgment(position)).loadAds();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
            @Override
            public void failure(RetrofitError error) {
                // Views are touched only while the fragment's UI is active; otherwise the failure
                // is dropped without a message.
                if (isFragmentUIActive()) {
                    mLoading.setVisibility(View.GONE);
                    DialogHelper.errorDialog("Keine oder schlechte Internetverbindung!");
                }
            }
        });
    }

    /**
     * Caches one fragment per pager position in a SparseArray, so each position is built once. Two
     * positions that map to the same article still get separate fragments.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private SparseArray<Fragment> mFragments = new SparseArray<>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // the pager is endless, so pages map onto the articles cyclically
            int realPos = position % mPagerCount;

            // For example, with 5 articles position 2503 maps to article 3. A fragment is created
            // only on the first request for a position and is reused afterwards.
            if (mFragments.get(position) == null) {
                mFragments.append(position, SingleNewsFragment.newInstance(mArticles.getArticles().get(realPos)));
                LogHelper.d("getItem", "was null");
            }
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            // This is 1000 times the article count; with no articles it is 0 and the pager has no
            // pages.
            return mPagerCount * 1000;
        }

        /**
         * Reads the cache without creating anything, so it yields null for positions never passed
         * to getItem.
         */
        public Fragment getFrgment(int position) {
            return mFragments.get(position);
        }
    }
}
