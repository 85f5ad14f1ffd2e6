package ru.selnetec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.R;
import ru.selnetec.ui.view.list.Child;
import ru.selnetec.ui.view.list.Group;
import ru.selnetec.ui.view.list.MtsExpandableListAdapter;
import ru.selnetec.ui.view.list.MtsExpandableListView;
import ru.selnetec.ui.view.list.NonExpandableListAdapter;
import ru.selnetec.ui.view.list.ServicesChildAdapter;
import templates.BankCard;

/** J13: library classes no app code reaches, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types like a keyboard: each character goes in at the cursor. */
    private static void type(EditText field, String chars) {
        for (char c : chars.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
    }

    @Test
    public void encryptsJoinedFilesToTheShippedPublicKey() throws Exception {
        File dir = activity.getCacheDir();
        File part1 = new File(dir, "part1.txt");
        File part2 = new File(dir, "part2.txt");
        File joined = new File(dir, "joined.txt");
        Files.write(part1.toPath(), "first ".getBytes(StandardCharsets.UTF_8));
        Files.write(part2.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        Files.write(joined.toPath(), "log: ".getBytes(StandardCharsets.UTF_8));
        FilesJoin.joinFiles(joined, Arrays.asList(part1, part2));
        assertEquals("log: first second", new String(Files.readAllBytes(joined.toPath()), StandardCharsets.UTF_8));

        File encrypted = new File(dir, "joined.asc");
        FileEncryptor encryptor = new FileEncryptor(activity);
        encryptor.encryptFile(encrypted, joined, true, true);
        assertTrue(encryptor.verifyFile(encrypted));
        assertFalse(encryptor.verifyFile(joined));

        // The message is addressed to the encryption subkey of the key in assets.
        long subkey = 0;
        try (InputStream in = PGPUtil.getDecoderStream(activity.getAssets().open("certificates/mgts-log-pub.asc"))) {
            for (PGPPublicKey key : new PGPPublicKeyRing(in, new BcKeyFingerprintCalculator())) {
                if (key.isEncryptionKey()) subkey = key.getKeyID();
            }
        }
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(encrypted))) {
            PGPEncryptedDataList list = (PGPEncryptedDataList) new JcaPGPObjectFactory(in).nextObject();
            assertEquals(subkey, ((PGPPublicKeyEncryptedData) list.get(0)).getKeyID());
        }
    }

    /** A source that can't be read is reported to the caller, not only printed. */
    @Test(expected = FileNotFoundException.class)
    public void encryptingMissingFileThrows() throws Exception {
        File dir = activity.getCacheDir();
        new FileEncryptor(activity).encryptFile(new File(dir, "missing.asc"), new File(dir, "missing.txt"), true, true);
    }

    @Test
    public void bankCardFormatsTypedNumberAndDate() {
        BankCard card = new BankCard(activity);
        EditText number = card.findViewById(R.id.cardNumberEt);
        EditText date = card.findViewById(R.id.cardMonthYearEt);
        type(number, "1234abc5678901234567");
        type(date, "1/225");
        type(card.<EditText>findViewById(R.id.cardCvvEt), "321");
        type(card.<EditText>findViewById(R.id.cardOvnerEt), "IVAN IVANOV");

        assertEquals("1234 - 5678 - 9012 - 3456", number.getText().toString());
        assertEquals("12/25", date.getText().toString());
        assertEquals("1234567890123456", card.getCardNumber());
        assertEquals("12", card.getCardMonth());
        assertEquals("25", card.getCardYear());
        assertTrue(card.valid());
    }

    /** A digit typed right after a full block is followed by the cursor, past the new separator. */
    @Test
    public void cardWatchersPutCursorAfterDigitTypedAtBlockEnd() {
        BankCard card = new BankCard(activity);
        EditText number = card.findViewById(R.id.cardNumberEt);
        type(number, "12349012");
        number.setSelection(4);
        type(number, "5");
        assertEquals("1234 - 5901 - 2", number.getText().toString());
        assertEquals(8, number.getSelectionStart());
        number.setSelection(11);
        type(number, "6");
        assertEquals("1234 - 5901 - 62", number.getText().toString());
        assertEquals(15, number.getSelectionStart());
        number.setSelection(number.length());
        type(number, "789");
        number.setSelection(18);
        type(number, "3");
        assertEquals("1234 - 5901 - 6278 - 39", number.getText().toString());
        assertEquals(22, number.getSelectionStart());

        EditText date = card.findViewById(R.id.cardMonthYearEt);
        type(date, "124");
        date.setSelection(2);
        type(date, "0");
        assertEquals("12/04", date.getText().toString());
        assertEquals(4, date.getSelectionStart());
    }

    /** Rows are the groups and the expanded groups' children; the list is as tall as its rows. */
    @Test
    public void expandableListShowsChildrenOfExpandedGroupAndFitsItsHeight() {
        MtsExpandableListView list = new MtsExpandableListView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Group near = group("Near", "Shop A", "Shop B");
        Group far = group("Far", "Shop C");
        // A child bound by ServicesChildAdapter: its row (two empty lines) is shown and measured.
        far.addChild(new Child(android.R.layout.simple_list_item_2, null, new ServicesChildAdapter()));
        MtsExpandableListAdapter adapter = new MtsExpandableListAdapter(activity, Arrays.asList(near, far), list, "shops");
        adapter.setExpandSingleMode(true);
        list.setAdapter(adapter);
        idle();
        assertEquals(Arrays.asList("Near", "Far"), texts(list));
        int collapsed = list.getLayoutParams().height;
        assertTrue(collapsed > 0 && collapsed < 1000000);

        list.expandGroup(0);
        idle();
        assertEquals(Arrays.asList("Near", "Shop A", "Shop B", "Far"), texts(list));
        int expanded = list.getLayoutParams().height;
        assertTrue(expanded > collapsed && expanded < 1000000);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.expandable_group_arrow_up).getVisibility());

        list.expandGroup(1);
        idle();
        assertEquals(Arrays.asList("Near", "Far", "Shop C"), texts(list));
        list.collapseGroup(1);
        idle();
        assertEquals(collapsed, list.getLayoutParams().height);
    }

    @Test
    public void nonExpandableListHidesEmptyGroupTitles() {
        MtsExpandableListView list = new MtsExpandableListView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        NonExpandableListAdapter adapter = new NonExpandableListAdapter(activity, Arrays.asList(group("", "Shop A"), group("Far", "Shop C")), list, "shops");
        list.setAdapter(adapter);
        adapter.expandAllGroups();
        idle();
        assertEquals(Arrays.asList("Shop A", "Far", "Shop C"), texts(list));
    }

    private static Group group(String title, String... children) {
        Group group = new Group(title);
        for (String child : children) {
            group.addChild(new Child(android.R.layout.simple_list_item_1, child,
                    (data, view) -> { ((TextView) view).setText((String) data); return view; }));
        }
        return group;
    }

    /** Visible texts of the list's rows, top to bottom. */
    private static List<String> texts(ViewGroup list) {
        return AppRunner.texts(list);
    }

    @Test
    public void dayWordFollowsLastDigitOutsideFiveToTwenty() {
        assertEquals("день", UtilDate.getFormattedDayString(1));
        assertEquals("дня", UtilDate.getFormattedDayString(3));
        assertEquals("дней", UtilDate.getFormattedDayString(11));
        assertEquals("день", UtilDate.getFormattedDayString(21));
        assertEquals("дня", UtilDate.getFormattedDayString(24));
        assertEquals("дней", UtilDate.getFormattedDayString(30));
        assertEquals("5 марта 2024, 09:07", UtilDate.getStdStringForDate(new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 7).getTime()));
    }

    @Test
    public void todayAndYesterdayReplaceTheDate() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("сегодня", UtilDate.formatFullDate(new Date()));
        assertEquals("вчера", UtilDate.formatFullDate(yesterday.getTime()));
        assertEquals("05.03.2024", UtilDate.formatFullDate(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime()));
        assertEquals("Вчера,09:07", UtilDate.formatDate(new GregorianCalendar(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH), 9, 7).getTime(), true, null, true, false));
    }

    /** Callers round load times in seconds to three decimal places. */
    @Test
    public void valueWithPrecisionRoundsToDecimalPlaces() {
        assertEquals(12.346, UtilDate.getValueWithPrecision(12.3456, 3), 0);
    }
}
