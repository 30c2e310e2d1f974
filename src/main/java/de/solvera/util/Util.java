package de.solvera.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.hardware.display.DisplayManagerCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.solvera.R;
import de.solvera.model.Device;
import de.solvera.tasks.UnzipTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Provides convenience functions for zips , png's and other calculations.
 */
public class Util {

    // -----------------------------------------------------------------
    //  Interfaces
    // -----------------------------------------------------------------

    public interface UnzipListener {
        void onUnzipComplete();
        void onUnzipError(Exception _e);
    }

    // -----------------------------------------------------------------
    //  Public Utility Functions
    // -----------------------------------------------------------------

    /**
     * Creates, displays and returns a progress dialog for us.
     * @param _context Context needed to build dialog.
     * @param _negativeListener Listener to handle negative (button) press.
     * @return Progress dialog object.
     */
    public static Dialog createProgressDialog(Context _context, final DialogInterface.OnClickListener _negativeListener) {
        // The layout has no title and the window background is set fully transparent, so only the
        // layout's own drawing shows.
        Dialog dialog = new Dialog(_context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.unzip_progress_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        return dialog;
    }

    /**
     * Unzips device specific images.
     * @param _context Context of the current application state.
     */
    public static void unzipDeviceImages(Context _context, UnzipListener _listener) {

        // get path to zip file
        Prefs prefs = Prefs.getInstance();
        // A null context makes the path remote during a pending update and relative otherwise.
        // Files are extracted into the app's files directory.
        String pathToZipFile = prefs.getDeviceImagesZipPath(null, Util.getDPIString(_context));

        UnzipTask unziptask = new UnzipTask(_context, _context.getFilesDir().getPath(), _listener);
        unziptask.execute(pathToZipFile);
    }

    /**
     * Unzips images for a specific device.
     * @param _context Context of the current application state.
     * @param _device device where we will unzip images for
     * @param _listener listener to notify status
     */
    public static void unzipImagesForDevice(Context _context, Device _device, final UnzipListener _listener) {

        // get path to zip file
        Prefs prefs = Prefs.getInstance();
        String path = prefs.getZipPath(null, Util.getDPIString(_context), _device);

        // The click listener only cancels the dialog, and the task's callbacks below dismiss it.
        final Dialog progress = Util.createProgressDialog(_context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int _which) {
                _dialog.cancel();
            }
        });

        progress.show();

        UnzipTask unziptask = new UnzipTask(_context, _context.getFilesDir().getPath(), new UnzipListener() {
            @Override
            public void onUnzipError(Exception _e) {
                // The guard is there because the dialog may already be gone, e.g. cancelled by the
                // user, before the task reports back. The caller's listener is always notified
                // afterwards.
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                _listener.onUnzipError(_e);
            }

            @Override
            public void onUnzipComplete() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                _listener.onUnzipComplete();
            }
        });
        unziptask.execute(path);
    }

    /**
     * Unzips common images across all devices.
     * @param _context Context of the current application state.
     */
    public static void unzipCommonImages(Context _context, UnzipListener _listener) {

        // get path to zip file
        Prefs prefs = Prefs.getInstance();
        String pathToZipFile = prefs.getCommonImagesZipPath(null, Util.getDPIString(_context));

        UnzipTask unziptask = new UnzipTask(_context, _context.getFilesDir().getPath(), _listener);
        unziptask.execute(pathToZipFile);
    }

    /**
     * Unpacks an input stream that contains a zip file into an output directory.
     *
     * @param _zipInputStream Stream pointing to the zip file.
     * @param _outputDir      Output directory where we want the files to be extracted.
     * @return True if unpacking went ok, false if any error occurred and we don't guarantee anything.
     */
    public static boolean unpackZip(InputStream _zipInputStream, String _outputDir)
    {
        ZipInputStream zis;
        try
        {
            String filename;
            // A trailing slash is needed so that plain concatenation with an entry name yields a
            // path inside the directory.
            if (!_outputDir.endsWith("/")) {
                _outputDir += "/";
            }
            // The separator appended here stops a sibling such as "/files2/..." from matching the
            // prefix "/files".
            String outputDirPath = new File(_outputDir).getCanonicalPath() + File.separator;

            // open zip file for reading
            zis = new ZipInputStream(new BufferedInputStream(_zipInputStream));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // for every entry in zip file
            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();

                // prepare directory structure and empty output file
                File outputFile = new File(_outputDir + filename);

                // skip entries that would be extracted outside of the output directory
                if (!outputFile.getCanonicalPath().startsWith(outputDirPath)) {
                    continue;
                }

                // Entry order is not guaranteed, so parent folders are created for every entry.
                outputFile.getParentFile().mkdirs();

                // if directory just create the outputdir and proceed with the next element, because
                // we don't have to unzip a directory
                if (filename.endsWith("/")) {
                    if (!outputFile.exists()) {
                        outputFile.mkdir();
                    }
                }

                // Directory entries end here. Only file entries are written, and an existing file
                // with the same name is overwritten.
                if (!outputFile.isDirectory())
                {
                    // write content to file
                    FileOutputStream fout = new FileOutputStream(outputFile);

                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }

                    fout.close();

                    Log.v("Unzip", "Extracted " + _outputDir+filename);
                    zis.closeEntry();
                }
            }

            zis.close();

            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // Files extracted before the failure stay on disk.
            return false;
        }
    }

    /**
     * Converts the android dpi default values into our supported dpi string definitions.
     * @param _context Context of the current application state.
     * @return The current supported dpi value as string.
     */
    public static String getDPIString(Context _context) {

        String dpi;
        // The returned string is used as a path segment for zip and remote image paths. Low
        // density shares "mdpi", and every density not listed, higher or in between, uses "xhdpi".
        switch (_context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi = "mdpi";
                break;
            case DisplayMetrics.DENSITY_LOW:
                dpi = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpi = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpi = "xhdpi";
                break;
            default:
                dpi = "xhdpi";
                break;
        }

        return dpi;
    }

    /**
     * Returns the REAL display width INCLUDING the navigation bar - the native values of a device.
     * @param _context Context
     * @return Pixel width for the target device.
     */
    @SuppressLint("NewApi")
    public static int getDisplayWidth(Context _context) {

        DisplayMetrics dm = new DisplayMetrics();
        DisplayManagerCompat displayManager = DisplayManagerCompat.getInstance(_context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayManager.getDisplay(Display.DEFAULT_DISPLAY).getMetrics(dm);
        } else {
            // Real metrics include system decorations such as the navigation bar, while getMetrics
            // reports only the area available to the app.
            displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(dm);
        }
        return dm.widthPixels;
    }

    /**
     * Safely writes content to a file.
     * @param _inputStream Input stream with the content.
     * @param _fullFilename Full filename of the file.
     */
    public static void writeFile(InputStream _inputStream, String _fullFilename) {

        File file = new File(_fullFilename);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = _inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Log.e("Util", "cannot write file", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("Util", "cannot close file", e);
                }
            }
        }
    }

    /**
     * Picasso holds a target only weakly, so each one is kept here until its image has arrived or
     * failed.
     */
    private static final Set<Target> sPendingTargets = new HashSet<Target>();

    /**
     * Use this to fetch an image from remote location and keep it in the local filesystem on completion.
     */
    public static void fetchAndKeepImage(Context _context, final String _localImagePath, String _remoteImagePath, ImageView _imageView) {

        // Displaying is optional. The download for storage below runs whether or not a view is
        // given.
        if (_imageView != null) {
            Picasso.with(_context).load(_remoteImagePath).placeholder(R.drawable.bg_default).into(_imageView);
        }

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                sPendingTargets.remove(this);

                // Compression and file writing are moved off the thread that delivers the bitmap.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        File file = new File(_localImagePath);
                        FileOutputStream out = null;
                        // Without a dot, lastIndexOf gives -1 and the whole path is taken as the
                        // extension, so the PNG branch is used.
                        String fileExtension = _localImagePath.substring(_localImagePath.lastIndexOf(".") + 1, _localImagePath.length());
                        Bitmap.CompressFormat compressFormat;

                        if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
                            compressFormat = Bitmap.CompressFormat.JPEG;
                        } else {
                            compressFormat = Bitmap.CompressFormat.PNG;
                        }

                        try {
                            out = new FileOutputStream(file);
                            // Quality 100 affects JPEG only, because PNG is lossless.
                            bitmap.compress(compressFormat, 100, out);
                        } catch (Exception e) {
                            Log.d("ScreenFragment", "Could not store image:\n" + e.toString());
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    Log.d("ScreenFragment", "Could not store image:\n" + e.toString());
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                    }
                }.execute();

            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                sPendingTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };
        sPendingTargets.add(target);
        Picasso.with(_context).load(_remoteImagePath).into(target);
    }
}
