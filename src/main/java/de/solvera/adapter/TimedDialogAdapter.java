/*
 * Pages through a fixed array of local image file paths for a ViewPager, one view per entry. An
 * entry that is null or names no existing file shows the default background, so every index still
 * gets a page and getCount equals the array length.
 */
package de.solvera.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.solvera.R;

import java.io.File;

public class TimedDialogAdapter extends PagerAdapter {


    private static final int LAYOUT = R.layout.device_pager_item;

    private Context mContext;
    private String[] mImageUrls;

    public TimedDialogAdapter (Context context, String[] imageUrls) {
        this.mContext = context;
        this.mImageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return mImageUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final String imageUrl = mImageUrls[position];

        View view = LayoutInflater.from(mContext).inflate(LAYOUT, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.device_image);

        // Only files on the device are read, and no remote fetch is tried. For example, a path to
        // a deleted file falls back to bg_default.
        if (imageUrl != null && new File(imageUrl).exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageUrl));
        } else {
            imageView.setImageResource(R.drawable.bg_default);
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
