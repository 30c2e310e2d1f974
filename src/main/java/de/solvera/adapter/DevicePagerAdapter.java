/*
 * Pages through the devices of one family for a ViewPager, one view per device. Each page shows
 * the device image. The image is read from the local device image folder when the file is there;
 * otherwise Util.fetchAndKeepImage fetches it from the remote folder. A tapped page posts its
 * Device on the BusProvider bus. Pages are added to and removed from the container directly, with
 * the view itself as the page key.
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
import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.util.Prefs;
import de.solvera.util.Util;

import java.io.File;
import java.util.List;

public class DevicePagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<Device> mDeviceList;
    private Prefs mPrefs;

    public DevicePagerAdapter(Context context, List<Device> list) {
        mContext = context;
        mDeviceList = list;
        mPrefs = Prefs.getInstance();
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Device device = mDeviceList.get(position);

        // Inflated without a parent, then attached by the addView call below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.device_pager_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.device_image);

        if (device.getImage() != null && !device.getImage().isEmpty()) {
            String localImagePath = Prefs.getDeviceImagesFolder(mContext) + File.separator + device.getImage();

            if (new File(localImagePath).exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(localImagePath));
            } else {
                String remoteImagePath = mPrefs.getRemoteDeviceImagesFolder(mContext) + File.separator + device.getImage();
                Util.fetchAndKeepImage(mContext, localImagePath, remoteImagePath, imageView);
            }
        } else {
            imageView.setImageResource(R.drawable.bg_default);
        }

        // The device is stored as the tag so the click code reads it back from the clicked view.
        view.setTag(device);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Device item = (Device) v.getTag();
                BusProvider.getBus().post(item);
            }
        });

        container.addView(view);

        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page instead of keeping
        // the existing ones.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so views are matched by
        // identity.
        return view == object;
    }

}
