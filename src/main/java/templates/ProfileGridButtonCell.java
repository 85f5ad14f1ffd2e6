/*
 * Implements a grid button cell that turns a picture from the gallery, the camera or its bound
 * default image into a Base64 string, exposes it as property 8 and then queues the configuration's
 * click actions for this element. init creates the button and four listeners before any binding
 * arrives. Binding property 7 then picks the click mode, and the permission callbacks chain into
 * runGalleryIntent or runCameraIntent. The result listeners share binaryImage, photoUri,
 * mCurrentPhotoPath and tmpGalleryFileUri with those launchers. mContext is cast to Activity
 * wherever an activity or permission request is started, so it must be one.
 */
package templates;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

import static java.util.Objects.requireNonNull;
import static ru.selnetec.utils.Visual.getBitmapFromUri;
import static ru.selnetec.utils.Visual.getByteArrayFromFile;
import static ru.selnetec.utils.Visual.getRoundImage;
import static ru.selnetec.utils.Visual.rotateImage;
import static ru.selnetec.utils.Visual.rotateImageIfRequired;
import static ru.selnetec.utils.Visual.scaleImageFromMaxSize;

public class ProfileGridButtonCell extends ExtElement {
    private Button btn;
    private static final String TAG = "ProfileGridButtonCell";
    /**
     * Actions taken from the configuration's type-0 event in init; queued with this cell as source
     * each time a new binaryImage is produced.
     */
    private List<Action> touchActionList;
    /**
     * Set only as a BitmapDrawable by the image callback in setBindingValue case 0, which is what
     * makes the cast in the default click handlers hold.
     */
    private Drawable defaultImage;
    /**
     * Base64 text of the last chosen or bound picture; returned by getField for property
     * BINARY_IMAGE and null when binding 8 was empty or failed.
     */
    private String binaryImage;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_READ_GALLERY_PERMISSION = 100;
    private PreferenceManager.OnActivityResultListener galleryBtnClickListener;
    private ActivityCompat.OnRequestPermissionsResultCallback galleryBtnPermissionsListener;
    /**
     * MediaStore entry created by writeToTempImageAndGetPathUri for pictures that could only be
     * read as a stream; deleted once the gallery result is processed.
     */
    private Uri tmpGalleryFileUri;

    private PreferenceManager.OnActivityResultListener photoBtnClickListener;
    private ActivityCompat.OnRequestPermissionsResultCallback photoBtnClickPermissonsListener;
    /**
     * One request code for both gallery and camera launches; each listener accepts code 1, so
     * which one handles a result depends on the listener registered at launch.
     */
    private static final int RESULT_LOAD_IMG = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    /**
     * Absolute path of the file made by createImageFile; the camera result uses it for the gallery
     * scan and rotation when no intent data comes back.
     */
    private String mCurrentPhotoPath;

    /**
     * FileProvider URI handed to the camera as EXTRA_OUTPUT, read back with getBitmapFromUri in
     * the camera result's no-data branch.
     */
    private Uri photoUri;

    /**
     * Property id shared by setBindingValue and getField, so binding 8 writes binaryImage and
     * reading field 8 returns it instead of the base value.
     */
    private static final int BINARY_IMAGE = 8;

    /**
     * Bound through property 9 and passed as the maximum size to scaleImageFromMaxSize for both
     * gallery and camera pictures; it stays 0 until bound.
     */
    private int resolutionWidth;
    private int resolutionHeight;
    private int cameraId;

    /**
     * Read by the image-load callback, which skips its UI update when get() returns null.
     */
    private final WeakReference<ProfileGridButtonCell> mWeakReference = new WeakReference<>(this);


    public ProfileGridButtonCell(Context context, Element inputElement, Configuration config){
        super(context,inputElement, config);
        // init must run after super so mContext and mConfiguration are already set.
        init();
    }

    @Override
    void init() {
        // Caps are turned off so bound titles keep their case; the button becomes mView, the view
        // this element supplies.
        btn = new Button(mContext);
        btn.setAllCaps(false);
        mView = btn;
        // Each matching event replaces the list, so with several type-0 events the last one wins;
        // with none touchActionList stays null and is still passed to putActions.
        for(Event ev : mConfiguration.getEventsList()) {
            //ищем события для Click
            if(ev.getType() == 0) {
                // A copy is kept so the cell holds its own list object rather than the event's.
                touchActionList = new ArrayList<>(ev.getActionsList());
            }
        }
        // Only READ_EXTERNAL_STORAGE is requested for the gallery, so checking the first result is
        // enough; a grant opens the picker, a denial shows a toast.
        this.galleryBtnPermissionsListener = new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode == REQUEST_READ_GALLERY_PERMISSION) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        runGalleryIntent();
                    } else {
                        Toast.makeText(mContext, "Недостаточно прав для просмотра галереи", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        // Handles the picker result: resolves a file path or stream, builds a scaled, round,
        // rotated bitmap, removes any temporary copy, stores the Base64 text and queues the click
        // actions.
        this.galleryBtnClickListener = new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Any other request code returns false, leaving that result unhandled here.
                if (requestCode != RESULT_LOAD_IMG) return false;
                // The branch is chosen by data alone; with null data the method shows the "not
                // selected" toast and returns false.
                if (requestCode == RESULT_LOAD_IMG && data!=null) {
                    Bitmap myBitmap = null;
                    try {
                        //определяем путь к картинке и получений ссылки
                        Uri selectedImage = data.getData();
                        // The DATA column holds the picture's file path when the provider exposes
                        // one.
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };

                        // A null Uri makes requireNonNull throw, which the catch further down
                        // turns into the error toast and a false return.
                        Cursor cursor = mContext.getContentResolver().query(requireNonNull(selectedImage), filePathColumn, null, null, null);
                        String filePath;
                        try {
                            // An empty cursor makes getString throw, which also ends in the error
                            // toast.
                            requireNonNull(cursor).moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        //инициализируем картинку и вписываем в контейнер
                        Boolean needTof = selectedImage.getAuthority() != null;
                        if (!needTof || filePath != null) {
                            myBitmap = BitmapFactory.decodeFile(filePath, options);
                        } else {
                            InputStream imageStream = null;
                            try {
                                imageStream = mContext.getContentResolver().openInputStream(selectedImage);
                                myBitmap = BitmapFactory.decodeStream(imageStream);
                                // A stream-only picture is copied into MediaStore and
                                // selectedImage is switched to that copy, so the rotation step
                                // reads metadata from it; if the copy fails, the decoded bitmap
                                // and original Uri are kept and the error is logged.
                                selectedImage = writeToTempImageAndGetPathUri(mContext, myBitmap);
                            } catch (Exception e) {
                                Logger.d("ERROR_READ_IMG_URL", e.getMessage());
                            } finally {
                                try {
                                    requireNonNull(imageStream).close();
                                } catch (IOException e) {
                                    Logger.d("ERROR_READ_IMG_URL", e.getMessage());
                                }
                            }
                        }
                        // Order is scale to resolutionWidth, then round with 200, then rotate; a
                        // null bitmap fails requireNonNull and ends in the error toast.
                        myBitmap = getRoundImage(scaleImageFromMaxSize(requireNonNull(myBitmap), resolutionWidth), 200);
                        myBitmap = rotateImageIfRequired(mContext, myBitmap, selectedImage);
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Ошибка при обработке изображения", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    //удаляем временную копию картинки из галереи
                    byte[] myByteArray = null;
                    try {
                        // The temporary copy exists only after the stream branch ran; deleting it
                        // and broadcasting a scan of its path lets the gallery drop the entry.
                        if (tmpGalleryFileUri !=null) {
                            mContext.getContentResolver().delete(tmpGalleryFileUri, null, null);
                            File fileTmp = new File(requireNonNull(tmpGalleryFileUri.getPath()));
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileTmp)));
                        }
                    } catch (Exception e) {
                        Logger.d("ERROR_DEL_TMP_IMAGE", e.getMessage());
                    }
                    //создаем Байтовый массив и добавляем в картинку сформированную
                    try {
                        // Encoding happens before queuing so the actions can read the new value
                        // through getField(8); either failing shows the toast and returns false.
                        myByteArray = getByteArrayFromFile(myBitmap);
                        setBinaryImage(android.util.Base64.encodeToString(myByteArray, android.util.Base64.DEFAULT));
                        Logix.getInstance().getActionManager().putActions(touchActionList, ProfileGridButtonCell.this);
                    }catch (Exception ex) {
                        Toast.makeText(mContext, "Ошибка при обработке изображения", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                } else {
                    Toast.makeText(mContext, "Изображение не выбрано", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        };

        // Camera launch requests three permissions; only when every result is granted does it
        // continue into runCameraIntent.
        this.photoBtnClickPermissonsListener = new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode == REQUEST_CAMERA_PERMISSION) {
                    // Every requested permission must be granted. No message is shown when one
                    // is denied.
                    boolean allGranted = grantResults.length > 0;
                    for (int result : grantResults) {
                        allGranted &= result == PackageManager.PERMISSION_GRANTED;
                    }
                    if (allGranted) {
                        runCameraIntent();
                    }
                }
            }
        };


        // Handles the camera result: picks the picture from the returned intent or from the output
        // file, rotates it, scales and rounds it, then stores the Base64 text and queues the click
        // actions.
        this.photoBtnClickListener = new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Other request codes are left to other listeners; a result other than RESULT_OK
                // falls to the error toast below.
                if (requestCode != RESULT_LOAD_IMG) return false;
                if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK) {
                    //ищем ссылку на картинку
                    Bitmap cameraBitmap = null;
                    if (data != null) {
                        // With returned data the picture is the "data" extra bitmap; the steps
                        // after it only rotate it and save a copy, and their failures are just
                        // logged.
                        cameraBitmap = (Bitmap) requireNonNull(data.getExtras()).get("data");
                        try {
                            Uri selectedImage = data.getData();
                            // The ORIENTATION column gives the rotation in degrees; -1 means no
                            // row was found, and then the bitmap is left unrotated.
                            String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
                            Cursor cursor = mContext.getContentResolver().query(requireNonNull(selectedImage), filePathColumn, null, null, null);
                            int orientation = -1;
                            try {
                                if (cursor != null && cursor.moveToFirst()) {
                                    orientation = cursor.getInt(cursor.getColumnIndex(filePathColumn[0]));
                                }
                            } finally {
                                if (cursor != null) cursor.close();
                            }
                            if (orientation > -1) {
                                cameraBitmap = rotateImage(cameraBitmap, orientation);
                            }
                            // Saves the possibly rotated bitmap into MediaStore titled with the
                            // current epoch milliseconds.
                            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), cameraBitmap, Long.toString(System.currentTimeMillis()), null);

                        } catch (Exception e) {
                            Logger.d("PHOTO_ACTION", "Error in image saving to sdcard: " + e.getMessage());
                        }
                    }
                    else {
                        try {
                            // No data means the camera wrote to photoUri, the file prepared by
                            // photoFileInitialize; it is read back, added to the gallery and
                            // rotated from that file's path.
                            cameraBitmap = getBitmapFromUri(mContext, photoUri);
                            if (mCurrentPhotoPath != null) galleryAddPic(mCurrentPhotoPath);
                            cameraBitmap = rotateImageIfRequired(mContext, cameraBitmap, mCurrentPhotoPath);
                        } catch (Exception e) {
                            Logger.d("PHOTO_ACTION", "Error in rotation: " + e.getMessage());
                        }
                    }

                    // Earlier failures do not stop this branch. A null bitmap goes on to
                    // photoChangeOperations, but the action list is queued only once the picture
                    // is encoded.
                    Bitmap finalBitmap = photoChangeOperations(cameraBitmap);
                    try {
                        // requireNonNull makes a null bitmap fail here, giving the toast and a
                        // false return before any action is queued.
                        byte[] myByteArray = getByteArrayFromFile(requireNonNull(finalBitmap));
                        setBinaryImage(android.util.Base64.encodeToString(myByteArray, android.util.Base64.DEFAULT));
                    } catch (Exception e) {
                        Logger.d("PHOTO_ACTION", "Error in base64 convert: " + e.getMessage());
                        Toast.makeText(mContext, "Ошибка при обработке изображения", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    try {
                        // An action-queue failure is only logged; the picture is already stored,
                        // so the method still reports true.
                        Logix.getInstance().getActionManager().putActions(touchActionList, ProfileGridButtonCell.this);
                    } catch (Exception e) {
                        Logger.d("PHOTO_ACTION", "Error in action list: " + e.getMessage());
                    }
                    return true;
                } else {
                    Toast.makeText(mContext, "Ошибка при обработке изображения", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        };
    }

    /**
     * Runs only from the gallery permission callback after a grant; the result listener is
     * registered right after the picker starts.
     */
    private void runGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) (mContext)).startActivityForResult(intent, RESULT_LOAD_IMG);
        Logix.getInstance().addActivityResultListener("ProfileGridButtonCell", galleryBtnClickListener);
    }

    /**
     * The intent carries an output file when one could be created; if no activity resolves it,
     * nothing starts and no listener is registered, though the empty file stays on disk.
     */
    private void runCameraIntent() {
        Intent takePictureIntent = photoFileInitialize();
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            ((Activity) (mContext)).startActivityForResult(takePictureIntent, RESULT_LOAD_IMG);
            Logix.getInstance().addActivityResultListener("ProfileGridButtonCell", photoBtnClickListener);
        }
    }


    @Override
    public void setBindingValue(int bID, Binding binding, Dataset ds) {
        // The base class handles the binding first; getData then yields the bound text that each
        // case below parses.
        super.setBindingValue(bID,binding,ds);
        String data = getData(binding, ds);
        switch (bID) {
            // The bound text is an image id; a non-number throws from parseInt and is ignored, and
            // a failed load changes nothing.
            case 0: {//0 картинка кнопки по идентификатору
                try {
                    int imageId = Integer.parseInt(data);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object object) {
                            if(object != null){
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(mWeakReference.get() != null) {
                                            mWeakReference.get().defaultImage = new BitmapDrawable(mContext.getResources(),(Bitmap)object);
                                            mWeakReference.get().btn.setCompoundDrawablesWithIntrinsicBounds(null, mWeakReference.get().defaultImage, null, null);
                                        }
                                    }
                                });
                            }
                        }
                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception ex) {}
                break;
            }
            // Title text; like the other cases, any exception is swallowed and leaves the button
            // as it was.
            case 1: {//1 заголовок виджета
                try {
                    btn.setText(data);
                } catch (Exception ex) {}
                break;
            }
            case 2: {//2 цвет шрифта
                try {
                    // Colour is given as hex without "#", e.g. " FF0000 " is trimmed and becomes
                    // "#FF0000"; text that parseColor rejects is ignored.
                    btn.setTextColor(Color.parseColor("#" + data.trim()));
                } catch (Exception ex) {}
                break;
            }
            case 3: {//3 размер шрифта
                try {
                    // Size is an integer in sp, so "14" gives 14sp text that scales with the
                    // user's font setting.
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(data));
                } catch (Exception ex) {}
                break;
            }
            case 4: {//4 шрифт
                try {
                    Typeface tf = FontBuilder.load(data,mContext);
                    btn.setTypeface(tf);
                } catch (Exception ex) {}
                break;
            }
            // Background colour, parsed the same way as the text colour in case 2.
            case 6: {//6 цвет виджета
                try {
                    btn.setBackgroundColor(Color.parseColor("#" + data.trim()));
                } catch (Exception ex) {}
                break;
            }
            // The click mode: 1 picks from the gallery, 2 takes a photo, 0 and every other number
            // encode the default image; non-numeric text leaves any earlier listener in place.
            case 7:{//7 тип действия по касанию на кнопку
                try {
                    switch (Integer.parseInt(data)) {
                        case 1: {
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Runtime permissions exist only from API 23; older versions
                                    // grant them at install, so the picker opens straight away.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Проверка версии Андроид ОС
                                        if (mContext.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                                PackageManager.PERMISSION_GRANTED) { // Проверка разрешения на чтение внутреннего хранилища
                                            // The callback is registered before the request so the
                                            // grant result can reach galleryBtnPermissionsListener
                                            // and open the picker.
                                            Logix.getInstance().addPermissionRequestListener("ProfileGridButtonCell", galleryBtnPermissionsListener);
                                            ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                REQUEST_READ_GALLERY_PERMISSION); // Запуск окна с запросом разрешения
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            ((Activity) mContext).startActivityForResult(intent, RESULT_LOAD_IMG);
                                            Logix.getInstance().addActivityResultListener("ProfileGridButtonCell", galleryBtnClickListener);
                                        }
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        ((Activity) (mContext)).startActivityForResult(intent, RESULT_LOAD_IMG);
                                        Logix.getInstance().addActivityResultListener("ProfileGridButtonCell", galleryBtnClickListener);
                                    }
                                }
                            });
                            break;
                        }
                        case 2: {
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Проверка версии Андроид ОС
                                        // Any of camera, write or read storage missing triggers
                                        // one request for all three; the callback then starts
                                        // runCameraIntent, which adds an output file.
                                        if(mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                                || mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                                || mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // Проверка разрешения на камеры и запись на карту
                                            Logix.getInstance().addPermissionRequestListener("ProfileGridButtonCell", photoBtnClickPermissonsListener);
                                            ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                                            Manifest.permission.CAMERA},
                                                    REQUEST_CAMERA_PERMISSION); // Запуск окна с запросом разрешения
                                        } else {
                                            // When permissions are already held the plain capture
                                            // intent is used without an output file; the result
                                            // listener tells the two forms apart by whether data
                                            // is null.
                                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                                ((Activity) mContext).startActivityForResult(takePictureIntent, RESULT_LOAD_IMG);
                                                Logix.getInstance().addActivityResultListener("ProfileGridButtonCell", photoBtnClickListener);
                                            }
                                        }
                                    } else {
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                            ((Activity) mContext).startActivityForResult(takePictureIntent, RESULT_LOAD_IMG);
                                            Logix.getInstance().addActivityResultListener("ProfileGridButtonCell", photoBtnClickListener);
                                        }
                                    }
                                }
                            });
                            break;
                        }
                        // Encodes the bitmap of the bound default image and queues the actions;
                        // before that image has loaded a click does nothing.
                        case 0: {
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (defaultImage == null) return;
                                    byte[] myByteArray = getByteArrayFromFile(((BitmapDrawable) defaultImage).getBitmap());
                                    setBinaryImage(android.util.Base64.encodeToString(myByteArray, android.util.Base64.DEFAULT));
                                    Logix.getInstance().getActionManager().putActions(touchActionList, ProfileGridButtonCell.this);
                                }
                            });
                            break;
                        }
                        // Same behaviour as mode 0 for any other mode number.
                        default: {
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (defaultImage == null) return;
                                    byte[] myByteArray = getByteArrayFromFile(((BitmapDrawable) defaultImage).getBitmap());
                                    setBinaryImage(android.util.Base64.encodeToString(myByteArray, android.util.Base64.DEFAULT));
                                    Logix.getInstance().getActionManager().putActions(touchActionList, ProfileGridButtonCell.this);
                                }
                            });
                            break;

                        }
                    }
                } catch (Exception ex) {}
                break;
            }
            case BINARY_IMAGE: {
                try {
                    // An empty or null value clears the stored picture; otherwise the bound text
                    // is taken as Base64 as it is.
                    setBinaryImage(data == null || data.equals("") ? null : data);
                }catch (Exception ex) {
                    setBinaryImage(null);
                }
                break;
            }
            case 9:{// параметры обрезания картинки
                try {
                    // Width limit used when scaling chosen pictures; an unparsable value keeps the
                    // previous width.
                    resolutionWidth = Integer.parseInt(data);
                } catch (Exception ex) {}
                break;
            }
            case 10:{// параметры обрезания картинки
                try {
                    // Stored from property 10; the scaling steps shown pass only resolutionWidth.
                    resolutionHeight = Integer.parseInt(data);
                } catch (Exception ex) {}
                break;
            }
        }
    }

    /**
     * Creates a uniquely named JPEG in the app's external Pictures folder and records its path in
     * mCurrentPhotoPath for the camera result listener.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir returns null when external storage is unavailable, and
        // createTempFile then falls back to the default temp directory.
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique part between prefix and suffix, so two photos in the same
        // second still get separate files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the path for later processing of the photo
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Scales to resolutionWidth and then rounds with 200; each step runs on its own, so when one
     * throws the bitmap from before it is kept and the failure is logged.
     */
    private Bitmap photoChangeOperations(Bitmap cameraBitmap) {
        try {
            cameraBitmap = scaleImageFromMaxSize(cameraBitmap, resolutionWidth);
        }catch  (Exception e) {
            Logger.d("PHOTO_ACTION", "Error in scale image: " + e.getMessage());
        }
        try {
            cameraBitmap = getRoundImage(cameraBitmap, 200);
        }catch (Exception e){
            Logger.d("PHOTO_ACTION", "Error in getting round image: " + e.getMessage());
        }
        return cameraBitmap;
    }

    /**
     * Broadcasts a media scan for the given file so the picture shows up in the gallery; failures
     * are only logged.
     */
    private void galleryAddPic(String cameraFilePath) {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File cameraFile = new File(cameraFilePath);
            Uri contentUri = Uri.fromFile(cameraFile);
            mediaScanIntent.setData(contentUri);
            mContext.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            Logger.d("ADD_TO_GALLERY_ERR", e.getMessage());
        }
    }

    /**
     * Builds the capture intent for runCameraIntent; if file creation fails the intent has no
     * EXTRA_OUTPUT and photoUri keeps its previous value.
     */
    private Intent photoFileInitialize() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The authority string has to match a FileProvider declared for the app, otherwise
            // getUriForFile throws an IllegalArgumentException.
            photoUri = FileProvider.getUriForFile(this.getContext(),
                    "ru.selnetec.lk.provider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        return takePictureIntent;
    }



    /**
     * Inserts the bitmap into MediaStore titled "temp", records the returned Uri for later
     * deletion and returns it; a null path from insertImage makes Uri.parse throw, which the
     * gallery caller catches and logs.
     */
    private Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "temp", null);
        setTmpGalleryFileUri(Uri.parse(path));
        return Uri.parse(path);
    }

    private void setTmpGalleryFileUri(Uri tmpGalleryFileUri) {
        this.tmpGalleryFileUri = tmpGalleryFileUri;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public String getField(int propertyID) {
        String tmp = super.getField(propertyID);
        return propertyID == BINARY_IMAGE ? binaryImage : tmp;
    }

    private void setBinaryImage(String binaryImage) {
        this.binaryImage = binaryImage;
    }
}
