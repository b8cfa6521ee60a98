/*
 * A ViewPager that appears to loop. It wraps the caller's adapter in one that repeats the pages
 * many times, then starts in the middle so swiping can go either way for a long time. Page
 * positions are mapped back to real ones with a modulo, and changes in the real adapter's data are
 * passed on to the wrapper.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopViewPager extends ViewPager {

    /**
     * The number of copies of the real pages. With 4 pages there are 4000 positions.
     */
    private static final int VUELTAS = 1000;

    public LoopViewPager(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Null passes straight through. Otherwise the caller's adapter is wrapped.
        super.setAdapter(adapter == null ? null : new AdapterCircular(adapter));
        if (adapter != null)
            setCurrentItem(adapter.getCount() * (VUELTAS / 2), false);
    }

    private static class AdapterCircular extends PagerAdapter {
        private final PagerAdapter adapter;

        AdapterCircular(PagerAdapter adapter) {
            this.adapter = adapter;
            // When the real adapter's data changes, the wrapper announces the change too, so the
            // pager recounts its positions.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount() * VUELTAS;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each position maps back to a real page by its remainder. Position 2005 with 4 pages
            // gives page 1.
            return adapter.instantiateItem(container, position % adapter.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, position % adapter.getCount(), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }
    }
}
