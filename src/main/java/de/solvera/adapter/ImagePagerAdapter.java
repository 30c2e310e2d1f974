/*
 * Pages through a device's images for a ViewPager, one view per Image. A page decodes its image
 * from the local path that Image gives for this device when that file exists. Otherwise it builds
 * the remote path from the device's base image folder and the image name. Util.fetchAndKeepImage
 * then loads it into the view and is given the local path to keep it at.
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
import de.solvera.model.Device;
import de.solvera.model.Image;
import de.solvera.util.Prefs;
import de.solvera.util.Util;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private List<Image> mImageList;
    private final Context mContext;
    private final Device mDevice;

    public ImagePagerAdapter(Context context, List<Image> images, Device device) {
        this.mContext = context;
        this.mImageList = images;
        this.mDevice = device;
    }

    @Override
    public int getCount() {
        return mImageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        final Image image = mImageList.get(position);
        // Both the local path and the remote folder depend on mDevice, so one adapter serves a
        // single device.
        String localImagePath = image.getImagePath(mContext, this.mDevice);

        // Inflated against the container to get its layout params but not attached, since addView
        // below attaches it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.device_pager_item, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.device_image);

        if (new File(localImagePath).exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(localImagePath));
        } else {
            String remoteImagePath = Prefs.getInstance().getRemoteImagesForDeviceFolder(this.mContext, mDevice.getBaseImage()) + File.separator + image.getName();

            Util.fetchAndKeepImage(
                    this.mContext, localImagePath, remoteImagePath, imageView
            );
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
