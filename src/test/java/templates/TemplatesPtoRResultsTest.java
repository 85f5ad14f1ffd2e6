package templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static templates.TemplatesPtoRTest.valuesAt;
import static templates.TemplatesPtoRTest.el;
import static templates.TemplatesPtoRTest.texts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;

/** J7: activity results (contact pick, gallery photo) reach only the component that asked, through Logix's listeners. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesPtoRResultsTest {
    /** Stands in for the contacts and gallery apps: one row per uri with the columns asked for. */
    public static class Picked extends ContentProvider {
        static final Map<String, Map<String, String>> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Map<String, String> row = ROWS.get(uri.toString());
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (!row.containsKey(projection[i])) {
                    throw new IllegalArgumentException("no column " + projection[i] + " in " + uri);
                }
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactAndPhotoReachOnlyTheirComponent() throws Exception {
        AppRunner app = AppRunner.started();
        try {
            picked(app);
        } finally {
            app.stop();
        }
    }

    private void picked(AppRunner app) throws Exception {
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Picked.ROWS.put("content://picked/contact/1", Map.of(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Anna",
                ContactsContract.CommonDataKinds.Phone.NUMBER, "+79031112233",
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ""));
        Picked.ROWS.put("content://picked/image/1", Map.of(MediaStore.Images.Media.DATA, photo.getPath(), MediaStore.Images.Media.ORIENTATION, "0"));
        Robolectric.setupContentProvider(Picked.class, "picked");
        shadowOf(app.activity().getContentResolver()).registerInputStreamSupplier(Uri.parse("content://picked/image/1"), () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        MainActivity activity = app.activity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Logix.getInstance().getLocalStorage().setStringValue("photo", "");

        // ProfileGridButtonCell (gallery) and PokhanzumPhone (contacts) on one screen.
        ExtElement phone = app.build(AppRunner.element(el(700, 70, "", valuesAt("9=+7(###)###-##-##"))));
        ExtElement cell = app.build(AppRunner.element(el(710, 74, "events { type: 0 actions { type: 4 bindings { value: \"photo\" }"
                + " bindings { type: 3 value: \"710\" index: 8 } } }", valuesAt("1=Photo", "7=1", "9=50"))));
        assertEquals(List.of("Photo"), texts(cell));
        cell.getView().performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        phone.getView().findViewById(R.id.button).performClick();
        Intent contacts = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, contacts.getAction());

        // The contact's number fills the phone; the gallery's listener ignores that result.
        shadowOf(activity).receiveResult(contacts, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/contact/1")));
        shadowOf(Looper.getMainLooper()).idle();
        EditText number = phone.getView().findViewById(R.id.edit_text);
        assertEquals("+7(903)111-22-33", number.getText().toString());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // The photo, scaled to 50, goes out as Base64 through the cell's actions; the phone
        // ignores that result.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/image/1")));
        assertTrue(AppRunner.waitFor(() -> !Logix.getInstance().getLocalStorage().getStringValue("photo").isEmpty(), 5000));
        String sent = Logix.getInstance().getLocalStorage().getStringValue("photo");
        assertEquals(cell.getField(8), sent);
        byte[] bytes = Base64.decode(sent, Base64.DEFAULT);
        assertEquals(50, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        assertEquals("+7(903)111-22-33", number.getText().toString());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
