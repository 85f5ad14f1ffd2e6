/*
 * Compound view for choosing a "from" and a "to" date with one DatePicker and two tabs. The
 * constructor only inflates the layout; dataPickerInit must then be called, because it finds the
 * child views, recolours the picker dividers, sets today's date as the hint and installs the date
 * listener. The listener writes each picked date into dFrom or dTo, depending on tabFlag. onClick
 * switches tabs and moves the picker's minimum so the "to" date cannot precede "from". The getters
 * return the live Calendar objects, which stay null until dataPickerInit has run.
 */
package templates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.selnetec.lk.R;

public class CustomCalendar extends android.widget.RelativeLayout implements View.OnClickListener {

    private TextView dateFrom, dateTo, dateFromTv, dateToTv;
    private View tabLineFrom, tabLineTo;
    /**
     * 1 selects the "from" tab and 2 the "to" tab; the view starts on "from".
     */
    private int tabFlag = 1;
    private Calendar dFrom, dTo;
    /**
     * Read at construction time and used for the hints and the picker's starting date.
     */
    private final Calendar calendar = Calendar.getInstance();
    private DatePicker picker;

    public CustomCalendar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.block_calendar, this, true);
    }

    /**
     * Looks up the system "day", "month" and "year" ids inside the picker; a spinner that is not
     * found stays null and is skipped by setDividerColor.
     */
    public static void colorizeDatePicker(DatePicker datePicker) {
        Resources system;
        int dayId, monthId, yearId;
        NumberPicker dayPicker, monthPicker, yearPicker;
        system = Resources.getSystem();
        dayId = system.getIdentifier("day", "id", "android");
        monthId = system.getIdentifier("month", "id", "android");
        yearId = system.getIdentifier("year", "id", "android");
        dayPicker = (NumberPicker) datePicker.findViewById(dayId);
        monthPicker = (NumberPicker) datePicker.findViewById(monthId);
        yearPicker = (NumberPicker) datePicker.findViewById(yearId);
        setDividerColor(dayPicker);
        setDividerColor(monthPicker);
        setDividerColor(yearPicker);

    }

    /**
     * Перекрашивает разделитель выбора NumberPicker через рефлексию.
     */
    private static void setDividerColor(NumberPicker picker) {
        if (picker == null) {
            return;
        }
        int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                // Replaces the private mSelectionDivider field; any failure is logged through
                // Logger.w and the picker keeps its divider.
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                dividerField.set(picker, new ColorDrawable(picker.getResources().getColor(R.color.holo_red_light)));
                picker.invalidate();
            } catch (Exception e) {
                Logger.w("setDividerColor", e);
            }
        }
    }

    public void dataPickerInit() {
        picker = (DatePicker) findViewById(R.id.datePicker1);
        colorizeDatePicker(picker);
        dateFrom = (TextView) findViewById(R.id.dateFrom);
        dateTo = (TextView) findViewById(R.id.dateTo);
        tabLineFrom = findViewById(R.id.tabLineFrom);
        tabLineTo = findViewById(R.id.tabLineTo);
        dateFromTv = (TextView) findViewById(R.id.dateFromTv);
        dateToTv = (TextView) findViewById(R.id.dateToTv);

        dateFrom.setOnClickListener(this);
        dateTo.setOnClickListener(this);
        dateFromTv.setOnClickListener(this);
        dateToTv.setOnClickListener(this);

        // Dates appear as two-digit day, two-digit month and four-digit year, separated by dots.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        dateFromTv.setHint(sdf.format(calendar.getTime()));
        dateToTv.setHint(sdf.format(calendar.getTime()));
        dFrom = Calendar.getInstance();
        dTo = Calendar.getInstance();
        // Picking is limited to the range from the epoch up to the current moment.
        picker.setMaxDate(Calendar.getInstance().getTimeInMillis());
        picker.setMinDate(0);
        picker.init(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        // Text fields change only when the picker changes, so the hint stays
                        // visible until the user moves it.
                        switch (tabFlag) {
                            case 1:

                                // set(year, month, day) keeps the time of day from
                                // Calendar.getInstance, which affects the millisecond comparison
                                // in onClick.
                                dFrom.set(year, monthOfYear, dayOfMonth);
                                dateFromTv.setText(sdf.format(dFrom.getTime()));
                                break;
                            case 2:

                                dTo.set(year, monthOfYear, dayOfMonth);
                                dateToTv.setText(sdf.format(dTo.getTime()));
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.dateFrom:
            case R.id.dateFromTv:
                tabFlag = 1;
                // The "from" tab lifts the lower bound, but the picker is not moved to the stored
                // "from" date.
                picker.setMinDate(0);
                tabLineFrom.setBackgroundColor(getResources().getColor(R.color.holo_red_light));
                tabLineTo.setBackgroundColor(getResources().getColor(R.color.white));
                break;

            case R.id.dateTo:
            case R.id.dateToTv:
                tabFlag = 2;
                // The minimum is set one second before the "from" instant; when "from" is at or
                // past the maximum, it becomes one second below the maximum so it stays under the
                // upper bound.
                if (dFrom.getTimeInMillis() >= picker.getMaxDate()) {
                    picker.setMinDate(picker.getMaxDate() - 1000);
                } else {
                    picker.setMinDate(dFrom.getTimeInMillis() - 1000);
                }
                // Shows the stored "to" date when this tab opens.
                picker.updateDate(dTo.get(Calendar.YEAR), dTo.get(Calendar.MONTH), dTo.get(Calendar.DAY_OF_MONTH));
                tabLineFrom.setBackgroundColor(getResources().getColor(R.color.white));
                tabLineTo.setBackgroundColor(getResources().getColor(R.color.holo_red_light));
                break;
        }
    }

    /**
     * Returns the live instance, so changes made by the caller alter this view's state.
     */
    public Calendar getDateFrom() {
        return dFrom;
    }

    public Calendar getDateTo() {
        return dTo;
    }
}
