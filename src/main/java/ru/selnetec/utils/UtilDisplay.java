/*
 * Helpers for unit conversion, screen and bar sizes, soft keyboard control, bitmap sizing and
 * rotation, status bar colour and device-class checks. Unit conversions read display metrics
 * through the application instance's resources. The density factor is read once and kept in a
 * static field, so later changes to it are not picked up. Several size methods swallow exceptions
 * and return 0 or a fixed fallback instead of failing. Photo display first works out a rotation
 * angle from the media store or EXIF, then loads and rotates the bitmap and hands it to the view.
 */
package ru.selnetec.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;

import ru.selnetec.lk.application.MtsApplication;

public class UtilDisplay {
    private static final String TAG = "UtilDisplay";
    /**
     * Null until the first getDensity call, then holds the metrics density for the rest of the
     * process.
     */
    private static Float density;

    /**
     * Переводит DP в Px:
     *
     * @param dp - значение в dp
     * @return - значение в px
     */
    public static int dpToPx(int dp) {
        // The cast truncates: with density 2.75, 10 dp gives 27.5 and so 27 px.
        return (int) (dp * getDensity());
    }

    /**
     * Переводит SP в Px:
     *
     * @param sp - значение в sp
     * @return - значение в px
     */
    public static int spToPx(int sp) {
        // scaledDensity includes the user's font scale and is read fresh on each call rather than
        // cached.
        return (int) (sp * MtsApplication.getInstance().getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Переводит PX в Dp:
     *
     * @param px - px конвертируемые
     * @return - значение в DP
     */
    public static float pxToDp(int px) {
        // Inverse of dpToPx without truncation: 27 px at density 2.75 gives about 9.82 dp.
        return (float)px / getDensity() * 1.0f;
    }

    /**
     * Переводит PX в Sp:
     *
     * @param px - px конвертируемые
     * @return - значение в SP
     */
    public static float pxToSp(float px) {
        return px / MtsApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Вычисляет размер с учетом плотности экрана
     *
     * @param px - размер, который надо пересчитать
     */
    public static int scalePx(int px) {
        // Same arithmetic as dpToPx, including the truncation toward zero.
        return (int) (px * getDensity());
    }

    /**
     * Получить коэффициент пересчета единиц для текущего устройства
     *
     * @return - коэффициент
     */

    public static float getDensity() {
        // Read lazily from the application's display metrics on the first call and returned from
        // the field after that.
        if (null == density) {
            density = MtsApplication.getInstance().getResources().getDisplayMetrics().density;;
        }
        return density;
    }

    /**
     * Получить ширину экрана устройства в px
     *
     * @return - ширина в пикселях
     */
    public static int getDisplayWidth() {
        // Pixel width from the current display metrics, which follows the current orientation.
        DisplayMetrics dMetrics = MtsApplication.getInstance().getResources().getDisplayMetrics();
        return dMetrics.widthPixels;
    }

    public static int getDisplayFullHeight(Activity activity){
        // Adds the navigation bar height from getBottomBarHeight. That height is 0 below API 21,
        // or when the device reports a hardware menu or back key.
        DisplayMetrics dMetrics = MtsApplication.getInstance().getResources().getDisplayMetrics();
        return dMetrics.heightPixels + getBottomBarHeight(activity);
    }

    /**
     * Получить высоту экрана устройства в px
     *
     * @return - высота в пикселях
     */
    public static int getDisplayHeight(Activity activity) {
        // Any exception leaves the result at 0. Below API 16 the content view's own bounds are
        // used, and these are 0 before the view has been laid out. From API 16 on, the
        // configuration's screenHeightDp is converted with the cached density.
        int height = 0;
        try {
            if (Build.VERSION.SDK_INT < 16) {
                View windowView = activity.getWindow().findViewById(android.R.id.content);
                height = windowView.getBottom() - windowView.getTop();
            } else {
                height = UtilDisplay.dpToPx(activity.getResources().getConfiguration().screenHeightDp);
            }
        } catch (Exception ignored){}
        return height;
    }

    private static int getBottomBarHeight(Activity activity) {
        int height = 0;
        if (Build.VERSION.SDK_INT >= 21) {
            // A navigation bar is assumed only when neither a permanent menu key nor a hardware
            // back key is reported. Its height then comes from the platform dimension, or stays 0
            // if that resource is not found.
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                //The device has a navigation bar
                Resources resources = activity.getResources();
                int resourceId = resources.getIdentifier(
                        "navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    height = resources.getDimensionPixelSize(resourceId);
                    return height;
                }
            }
        }
        return height;
    }


    public static int getStatusBarHeight(Activity activity) {
        int height = 0;
        try {
            // Uses the content view's top offset, which sits below the status bar. If reading it
            // throws, the platform status_bar_height dimension is tried. If that is missing or
            // also throws, 25 dp converted to px is used.
            height = activity.getWindow().findViewById(android.R.id.content).getTop();
        } catch (Exception ignored) {
            try {
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    return activity.getResources().getDimensionPixelSize(resourceId);
                }
            } catch (Exception ignored1) {}
            height = UtilDisplay.dpToPx(25);
        }
        return height;

    }


    /***
     * Вычисляет высоту view по ее размерам в макете, пропорционально ширине экрана
     *
     * @param width  - ширина площадки, на базе которой сделан макет
     * @param height - высота view в макете
     * @return - пересчитанная высота
     */
    public static int scaleHeightByDisplayWidth(int width, int height) {
        // Scales by display width over design width. Example: layout width 360 and height 200 on a
        // 1080 px wide display give a factor of 3, so the result is 600 px.
        float formScaler = (float) getDisplayWidth() / (float) width * 1.0f;
        return  (int)(height * formScaler);
    }

    //----------------------------------------------------------------------------------------------
    public static void hideKeyboard(Activity activity) {
        // Hides only when some view has focus and has a window token; otherwise, or on any
        // exception, nothing happens.
        try {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View currV = activity.getCurrentFocus();
                if (currV != null) {
                    IBinder currentToken = currV.getWindowToken();
                    if (currentToken != null) {
                        inputManager.hideSoftInputFromWindow(currentToken, 0);
                    }
                }
            }
        }catch (Exception ignored){}
    }

    public static void showKeyboard(Context context, TextView view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding first means the following toggle shows the keyboard; a toggle on its own would
        // hide a keyboard that is already visible.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

    }

    public static int getScreenOrientation(Context context) {
        // Returns one of the Configuration.ORIENTATION_* constants.
        return context.getResources().getConfiguration().orientation;
    }

    public static int getAppScreenWidth(Context context) {
        return getAppScreenWidth(context, false);
    }

    public static int getAppScreenWidth(Context context, boolean real) {
        // A null context falls back to the application instance; the width is that of the default
        // display in pixels.
        Display display = ((WindowManager) (context != null ? context : MtsApplication.getInstance())
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        double width = display.getWidth();
        return (int) width;

    }


    public static int scaleBitmapHeight(Context context, Bitmap bitmap) {
        // Height that keeps the bitmap's aspect ratio when it is stretched to the full app screen
        // width. Example: a 300 x 200 bitmap has a ratio of 1.5, so on a 1080 px screen the result
        // is 720.
        int w = bitmap.getHeight();
        float ratio = bitmap.getWidth() / (float) w;
        return (int) (getAppScreenWidth(context) / ratio);
    }

    public static void scaleBitmap(Context context, Bitmap bitmap, View targetView, int maxWidth, int maxHeight) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        // Подгоняем по ширине, если высота не помещается - по высоте
        int scaledHeight = (int) (maxWidth * (h / w));
        int scaledWidth;
        // Example: a 400 x 300 bitmap with limits 200 x 100. Fitting the width gives height 150,
        // which is over 100, so the width becomes 133 at height 100. If the height-fitted width
        // still exceeds maxWidth, the view is left untouched and a warning is logged.
        if (scaledHeight > maxHeight) {
            scaledWidth = (int) (maxHeight * (w / h));
            if (scaledWidth > maxWidth) {
                Logger.w(TAG, "Bitmap not scalled!");
                return;
            }
            scaledHeight = maxHeight;
        } else {
            scaledWidth = maxWidth;
        }
        // Existing params are edited in place, which keeps their subclass and margins; only a view
        // without params gets plain ViewGroup.LayoutParams. setLayoutParams is called either way,
        // so the view requests a new layout with the new size.
        ViewGroup.LayoutParams lParams = targetView.getLayoutParams();
        if (lParams == null) {
            lParams = new ViewGroup.LayoutParams(scaledWidth, scaledHeight);
        } else {
            lParams.width = scaledWidth;
            lParams.height = scaledHeight;
        }
        targetView.setLayoutParams(lParams);

    }

    /**
     * Renders the view off-screen at its natural size. Measuring supplies the bitmap size, and
     * layout at the origin gives the view that size before draw paints it onto the bitmap-backed
     * canvas. A view that measures zero in either direction makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap getViewBitmap(View view) {
        //measure
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Create a bitmap backed Canvas to draw the view into
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Config.ARGB_8888);
        Canvas c = new Canvas(b);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.draw(c);
        return b;
    }

    /**
     * Возвращает угол поворота картинки (если есть),
     * на основании ориентации в MediaStore или EXIF
     */
    public static int getPhotoOrientation(Context context, Uri photoUri) {
        // Tries the media store's orientation column first; a null cursor, an empty result or a
        // read error leaves angle at -1.
        Cursor cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        int angle = -1;
        try {
            if (null != cursor && cursor.moveToFirst()) {
                angle = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }

        // The EXIF fallback treats the URI's path as a file path, and any failure keeps
        // orientation at -1. Every value other than the three rotations, such as normal or
        // flipped, leaves the angle unset, so 0 is returned.
        if (angle < 0) {
            int orientation = -1;
            try {
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception e) {
            }
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        }
        return angle >= 0 ? angle : 0;
    }

    public static void showPhoto(ImageView imageView, String photoUri) {
        Uri uri = Uri.parse(photoUri);
        int angle = getPhotoOrientation(imageView.getContext(), uri);
        Bitmap bitmap = null;
        try {
            // If loading fails, bitmap stays null and setImageBitmap(null) clears the view.
            bitmap = MediaStore.Images.Media.getBitmap(imageView.getContext().getContentResolver(), uri);
        } catch (Exception e) {
            Logger.w(TAG, "Photo not loaded!");
        }
        // Only a positive angle causes rotation, so when getPhotoOrientation returns 0 the loaded
        // bitmap is shown as is.
        if (angle > 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(bitmap);
    }

    @SuppressLint("NewApi")
    public static void setStatusBarColor(Activity activity, int res) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(res);
        }
    }

    @SuppressLint("NewApi")
    public static void setStatusBarColor(Activity activity, Window window, int res){
        if (Build.VERSION.SDK_INT >= 21) {
            // Copies the activity window's current UI flags, adds LAYOUT_STABLE and applies the
            // result to the passed window, so the activity's existing flags carry over to it.
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(res));
        }
    }

    public static void setDatePickerRedDivider(Context context, DatePicker _picker) {
        try {
            LinearLayout llFirst = (LinearLayout) _picker.getChildAt(0);
            LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
            for (int i = 0; i < llSecond.getChildCount(); i++) {
                NumberPicker picker = (NumberPicker) llSecond.getChildAt(i);
                Field[] pickerFields = NumberPicker.class.getDeclaredFields();
                for (Field pf : pickerFields) {
                    if (pf.getName().equals("mSelectionDivider")) {
                        pf.setAccessible(true);
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void animationShowView(View view, Integer duration){
        view.getVisibility();
    }

    public static void animationShowView(View view){
        animationShowView(view, null);
    }

    public static void animationHideView(View view){
        animationHideView(view, null);
    }

    public static void animationHideView(View view, Integer duration){
    }

    public static boolean isTablet(Context context) {
        // True for the large and xlarge size classes, since the masked size value grows with
        // screen size.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context){
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context){
        // Anything not reported as landscape counts as portrait, including an undefined
        // orientation.
        return !isLandscape(context);
    }

    public static boolean isTabletLandscape(Context context){
        return isTablet(context) && isLandscape(context);
    }

    public static boolean isTabletPortrait(Context context){
        return isTablet(context) && isPortrait(context);
    }
}
