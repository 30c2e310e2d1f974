/*
 * Builds the list rows for the device families loaded from DataService, one row per family. A
 * family with more than one device gets a pager row: a DevicePagerAdapter pages through its
 * devices, with prev/next arrows and a page indicator. A family of one device gets a plain row
 * with that device's image. Rows are recycled through a RowViewHolder stored as the view tag, and
 * getItemViewType keeps pager rows and single rows from being reused for each other. Tapping a
 * device posts that Device on the BusProvider bus.
 */
package de.solvera.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solvera.R;
import de.solvera.model.DataService;
import de.solvera.model.Device;
import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.util.Prefs;
import de.solvera.util.Util;
import de.solvera.widget.PageIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceFamiliesArrayAdapter extends ArrayAdapter<ArrayList> {

    public static final int VIEW_TYPE_SINGLE = 0;
    public static final int VIEW_TYPE_PAGER = 1;

    /**
     * Maps each family name to its devices. Rows look a family up by name, and deviceFamilyNames
     * gives the name for each position.
     */
    private HashMap<String, ArrayList<Device>> deviceFamilies = null;
    private ArrayList<String> deviceFamilyNames = null;
    private final Context context;

    public DeviceFamiliesArrayAdapter(Context context) {
        // Starts from an empty list and adds only the map's values, so getCount equals the number
        // of families. getView reads the data through the two fields, not through getItem.
        super(context, R.layout.device_family_row_adapter, new ArrayList<ArrayList>());
        this.context = context;
        deviceFamilies = DataService.getInstance(this.context).getDeviceFamilies();
        deviceFamilyNames = DataService.getInstance(this.context).getDeviceFamilyNames();
        // Without families the list stays empty, and getView is not called for any row.
        if (deviceFamilies != null) {
            addAll(deviceFamilies.values());
        }
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        // A position becomes a family through the name list, so deviceFamilyNames needs an entry
        // for every position.
        final ArrayList<Device> deviceFamily = deviceFamilies.get(deviceFamilyNames.get(position));
        final boolean isPagerType = getItemViewType(position) == VIEW_TYPE_PAGER;

        RowViewHolder rowViewHolder;
        // Only a new row is inflated and gets its arrow listener. A recycled row arrives with its
        // holder in the tag and, because of getItemViewType, with the same layout type.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowViewHolder = new RowViewHolder();
            if (isPagerType) {
                rowView = inflater.inflate(R.layout.device_family_row_adapter, parent, false);
                rowViewHolder.viewPager = (ViewPager) rowView.findViewById(R.id.device_pager);
                rowViewHolder.viewPager.setAdapter(new DevicePagerAdapter(context, deviceFamily));

                final RowViewHolder finalRowViewHolder = rowViewHolder;
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the pager through the holder at click time, so the listener works
                        // for whatever family the recycled row shows now.
                        int current = finalRowViewHolder.viewPager.getCurrentItem();
                        switch (v.getId()) {
                            case R.id.btn_prev:
                                // Keeps the page in range: on page 0 prev does nothing, and on the
                                // last page next does nothing. For example, with 3 devices, next
                                // on page 2 is ignored.
                                if (current - 1 > -1) {
                                    finalRowViewHolder.viewPager.setCurrentItem(current - 1);
                                }
                                break;
                            case R.id.btn_next:
                                if (current + 1 < finalRowViewHolder.viewPager.getAdapter().getCount()) {
                                    finalRowViewHolder.viewPager.setCurrentItem(current + 1);
                                }
                                break;
                        }
                    }
                };
                rowViewHolder.nextButton = (ImageView) rowView.findViewById(R.id.btn_next);
                rowViewHolder.nextButton.setOnClickListener(onClickListener);
                rowViewHolder.previousButton = (ImageView) rowView.findViewById(R.id.btn_prev);
                rowViewHolder.previousButton.setOnClickListener(onClickListener);
            } else {
                rowView = inflater.inflate(R.layout.device_family_row_adapter_single, parent, false);
                rowViewHolder.deviceImage = (ImageView) rowView.findViewById(R.id.device_image);
            }
            rowView.setTag(rowViewHolder);

            rowViewHolder.deviceFamilyNameTextView = (TextView) rowView.findViewById(R.id.device_family);
            rowViewHolder.deviceNameTextView = (TextView) rowView.findViewById(R.id.device_title);
        }

        else {
            rowViewHolder = (RowViewHolder) rowView.getTag();
        }

        if (isPagerType) {
            // A new adapter is set on every bind, so a recycled row pages through this family's
            // devices and not the ones it showed before.
            rowViewHolder.viewPager.setAdapter(new DevicePagerAdapter(context, deviceFamily));

            rowViewHolder.pageIndicatorView = (PageIndicatorView) rowView.findViewById(R.id.pager_indicator);
            // With a single page there is nothing to navigate, so the arrows and the indicator are
            // hidden. INVISIBLE keeps the indicator's space in the layout.
            if (rowViewHolder.viewPager.getAdapter().getCount() == 1) {
                rowViewHolder.nextButton.setVisibility(View.GONE);
                rowViewHolder.previousButton.setVisibility(View.GONE);
                rowViewHolder.pageIndicatorView.setVisibility(View.INVISIBLE);
            }
            else {
                rowViewHolder.pageIndicatorView = (PageIndicatorView) rowView.findViewById(R.id.pager_indicator);
                rowViewHolder.pageIndicatorView.setVisibility(View.VISIBLE);
                rowViewHolder.pageIndicatorView.setViewPager(rowViewHolder.viewPager);
                final RowViewHolder holder = rowViewHolder;
                rowViewHolder.pageIndicatorView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int index) {
                        // The arrows switch to inactive images at the ends. With 4 devices, index
                        // 3 greys out next and index 0 greys out prev, and any page in between
                        // shows both active selectors.
                        if (index == holder.viewPager.getAdapter().getCount() - 1) {
                            holder.nextButton.setImageResource(R.drawable.btn_arrow_right_inactive);
                        } else {
                            holder.nextButton.setImageResource(R.drawable.device_next_selector);
                        }
                        if (index == 0) {
                            holder.previousButton.setImageResource(R.drawable.btn_arrow_left_inactive);
                        } else {
                            holder.previousButton.setImageResource(R.drawable.device_prev_selector);
                        }

                        // The device name follows the selected page, while the family name set at
                        // bind time stays the same on every page.
                        holder.deviceNameTextView.setText(deviceFamily.get(index).getName());
                    }
                });
                // The new adapter starts on page 0, so a recycled row's inactive next arrow is reset.
                if (rowViewHolder.viewPager.getAdapter().getCount() < 1) {
                    rowViewHolder.nextButton.setImageResource(R.drawable.btn_arrow_right_inactive);
                } else {
                    rowViewHolder.nextButton.setImageResource(R.drawable.device_next_selector);
                }

                // Prev starts inactive because the new adapter starts on page 0.
                rowViewHolder.previousButton.setImageResource(R.drawable.btn_arrow_left_inactive);

            }

        } else {

            // Single rows belong to families of at most one device, so the row shows the first
            // device.
            final Device device = deviceFamily.get(0);

            // A file already in the local device image folder is decoded directly. Otherwise
            // Util.fetchAndKeepImage gets it from the remote folder under the same file name and
            // is given the local path to keep it at. A missing or empty name shows the default
            // background.
            if (device.getImage() != null && !device.getImage().isEmpty()) {
                String localImagePath = Prefs.getDeviceImagesFolder(context) + File.separator + device.getImage();

                if (new File(localImagePath).exists()) {
                    rowViewHolder.deviceImage.setImageBitmap(BitmapFactory.decodeFile(localImagePath));
                } else {
                    String remoteImagePath = Prefs.getInstance().getRemoteDeviceImagesFolder(context) + File.separator + device.getImage();
                    Util.fetchAndKeepImage(context, localImagePath, remoteImagePath, rowViewHolder.deviceImage);
                }
            } else {
                rowViewHolder.deviceImage.setImageResource(R.drawable.bg_default);
            }

            // The listener is set again on every bind, so a recycled row posts the device it shows
            // now and not the one it was created for.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.getBus().post(device);
                }
            });
        }


        if (deviceFamily != null) {
            // Both name texts come from the device on the pager's current page, so they match what
            // the row shows.
            final int currentItem = isPagerType ? rowViewHolder.viewPager.getCurrentItem() : 0;
            rowViewHolder.deviceFamilyNameTextView.setText(deviceFamily.get(currentItem).getFamily());
            rowViewHolder.deviceNameTextView.setText(deviceFamily.get(currentItem).getName());
        }

        rowView.setTag(rowViewHolder);
        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // Families with more than one device get a pager; a family of one or none gets a single
        // row. For example, 3 devices give VIEW_TYPE_PAGER and 1 gives VIEW_TYPE_SINGLE.
        return this.deviceFamilies.get(deviceFamilyNames.get(position)).size() > 1
                ? VIEW_TYPE_PAGER
                : VIEW_TYPE_SINGLE;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, one for VIEW_TYPE_SINGLE and one for VIEW_TYPE_PAGER, so the list keeps a
        // separate recycle pool for each.
        return 2;
    }

    /**
     * Holds a row's views so a recycled row skips findViewById. Single rows fill only deviceImage,
     * pager rows fill the pager, indicator and arrows, and both fill the two texts.
     */
    static class RowViewHolder {
        private TextView deviceFamilyNameTextView;
        private TextView deviceNameTextView;
        private ImageView deviceImage;
        private ViewPager viewPager;
        private PageIndicatorView pageIndicatorView;
        private ImageView nextButton;
        private ImageView previousButton;
    }
}
