package de.obvovan.lib.kompost.amazon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

public final class Amazon {

    //------------------------------------------------------------------------------------
    // ***** Constants ****
    //------------------------------------------------------------------------------------

    private static float KINDLE_SCREEN_WIDTH_MDPI = 1024F;
    private static float KINDLE_NAVIGATION_BAR_WIDTH_MDPI = 61F;

    //------------------------------------------------------------------------------------
    // ***** Constructor(s) ****
    //------------------------------------------------------------------------------------

    private Amazon() { }

    //------------------------------------------------------------------------------------
    // ***** Public Methods ****
    //------------------------------------------------------------------------------------

    /**
     * Determines if current device is an Amazon device
     * @return true if it is an Amazon device. False otherwise.
     */
    public static boolean isAmazonDevice(final Context _context) {
        // Either check alone is enough. The package check runs first and the manufacturer check is
        // the fallback.
        return isAmazonDeviceByADCP(_context) || isAmazonDeviceByManufacturer();
    }

    /**
     * Determines if current device is an Amazon device.
     * @return true if it is an Amazon device. False otherwise.
     */
    public static boolean isAmazonDeviceByManufacturer() {
        return ("Amazon".equalsIgnoreCase(Build.MANUFACTURER));
    }

    /**
     * Determines if current device is an Amazon device.
     * @return true if it is an Amazon device. False otherwise.
     */
    public static boolean isAmazonDeviceByADCP(final Context _context) {
        boolean appInstalled;
        PackageManager packageManager = _context.getPackageManager();
        try {
            // Only whether this lookup throws matters; the returned info is not used.
            packageManager.getPackageInfo("com.amazon.dcp", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Gets the size of the Kindle navigation bar, scaled from a constant width by the screen width.
     * @param _metrics
     * @return Navigation bar width in pixels.
     */
    public static int getNavigationBarSize(final DisplayMetrics _metrics) {
        // Density cancels out, so the result is widthPixels * 61 / 1024. At 1920 px wide: 1024 dp
        // at 240 dpi is 1536 px, the ratio is 1.25, 61 dp is 91.5 px, and 1.25 * 91.5 = 114.375.
        final float ratio = _metrics.widthPixels / convertDpToPixel(KINDLE_SCREEN_WIDTH_MDPI, _metrics);
        // The cast truncates toward zero, so 114.375 becomes 114.
        return (int) (ratio * convertDpToPixel(KINDLE_NAVIGATION_BAR_WIDTH_MDPI, _metrics));
    }

    /**
     * Converts Device-independent Pixel (dp) units to Pixel (px) units.
     * @param _dp The value in dp.
     * @param _metrics The device's Display Metrics.
     * @return A float value to represent px equivalent to dp depending on device density.
     */
    private static float convertDpToPixel(final float _dp, final DisplayMetrics _metrics){
        // 160 dpi is the baseline where 1 dp is 1 px. At 320 dpi, 10 dp becomes 20 px.
        return _dp * (_metrics.densityDpi / 160F);
    }
}
