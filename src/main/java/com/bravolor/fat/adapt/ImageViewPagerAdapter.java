package com.bravolor.fat.adapt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Pages over a fixed list of ImageViews. A view can have only one parent, so each must be removed
 * before it is added again.
 */
public class ImageViewPagerAdapter extends PagerAdapter {
    private ViewPager viewPager;

    private List<ImageView> images;

    public ImageViewPagerAdapter(List<ImageView> images,ViewPager viewPager) {

        this.images=images;

        this.viewPager = viewPager;

    }

    /**
     * Returns the number of views in this pager.
     *
     * @return the number of views in this pager.
     */
    @Override
    public int getCount() {
        return images.size();
    }

    /**
     * Adds the image for the given position to the view pager and returns it.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Wraps the position into the list: with 3 images, position 4 maps to image 1. getCount()
        // is 0 for an empty list, so this is not reached then.
        position%=images.size();

        ImageView child = images.get(position);

        // Adds to viewPager, not container, so the same ViewPager must be the pager's container.
        viewPager.addView(child);

        return child;
    }

    /**
     * Removes the image for the given position from the view pager.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Uses the same wrap as instantiateItem, so the view removed is the one that was added.
        position%=images.size();

        viewPager.removeView(images.get(position));
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by instantiateItem(ViewGroup, int).
     *
     * @param view   Page View to check for association with
     * @param object Object to check for association with
     * @return true if the view is the object itself
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view==object;
    }
}
