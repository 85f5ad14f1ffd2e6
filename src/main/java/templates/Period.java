/*
 * Shows a from–to date range in two text fields and keeps it in step with two Calendar fields and
 * two ISO-style strings that getField returns. init sets the upper pick limit to the end of today,
 * the lower limit to the start of the day six months ago, and the default range to today from
 * start to end. A period binding such as "7 d" fills both dates back from today. When editing is
 * enabled, each field opens a date picker, and its result moves the other end if the range would
 * invert. Other bindings set the fonts, sizes, colors, divider and field backgrounds.
 */
package templates;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class Period extends ExtElement {
    private View divider;
    private EditText dateFrom;
    private EditText dateTo;
    private int background_color;
    private int border_radius;
    private GradientDrawable border;
    private Calendar calendarTo;
    private Calendar calendarFrom;
    private LinearLayout layout;
    /**
     * This is the upper limit for the picker: today at its last millisecond.
     */
    private Calendar dateToday;
    private Calendar minDateSelect;
    private DatePickerDialog dialog;
    private String period;
    /**
     * These hold the end and start of the range as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' text. They are
     * null until setPeriod or the picker sets them, and getField returns them for ids 1 and 0.
     */
    private String dateToInIso;
    private String dateFromInIso;
    /**
     * This holds the last state from binding 11. It is false by default, so the fields open no
     * picker until "1" arrives.
     */
    private boolean editable;

    public Period(Context context, Element element, Configuration formConfiguration) {
        super(context, element, formConfiguration);
        init();
    }

    @Override
    public void init() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.period, null);
        dateFrom = (EditText) mView.findViewById(R.id.dateFrom);
        dateTo = (EditText) mView.findViewById(R.id.dateTo);
        divider = mView.findViewById(R.id.divider);
        layout = (LinearLayout) mView.findViewById(R.id.layoutBg);
        dateToday = Calendar.getInstance();
        // getMaximum gives 23, 59, 59 and 999, so this is the last millisecond of the day.
        dateToday.set(Calendar.HOUR_OF_DAY, dateToday.getMaximum(Calendar.HOUR_OF_DAY));
        dateToday.set(Calendar.MINUTE, dateToday.getMaximum(Calendar.MINUTE));
        dateToday.set(Calendar.SECOND, dateToday.getMaximum(Calendar.SECOND));
        dateToday.set(Calendar.MILLISECOND, dateToday.getMaximum(Calendar.MILLISECOND));
        minDateSelect = Calendar.getInstance();
        // Calendar.add clamps the day to the target month, so six months back from 31 August gives
        // 28 or 29 February.
        minDateSelect.add(Calendar.MONTH, -6);
        minDateSelect.set(Calendar.HOUR_OF_DAY, minDateSelect.getMinimum(Calendar.HOUR_OF_DAY));
        minDateSelect.set(Calendar.MINUTE, minDateSelect.getMinimum(Calendar.MINUTE));
        minDateSelect.set(Calendar.SECOND, minDateSelect.getMinimum(Calendar.SECOND));
        minDateSelect.set(Calendar.MILLISECOND, minDateSelect.getMinimum(Calendar.MILLISECOND));
        // The default range is today, from 00:00:00.000 to 23:59:59.999, and the picker listener
        // compares against these values.
        calendarTo = Calendar.getInstance();
        calendarTo.set(Calendar.HOUR_OF_DAY, calendarTo.getMaximum(Calendar.HOUR_OF_DAY));
        calendarTo.set(Calendar.MINUTE, calendarTo.getMaximum(Calendar.MINUTE));
        calendarTo.set(Calendar.SECOND, calendarTo.getMaximum(Calendar.SECOND));
        calendarTo.set(Calendar.MILLISECOND, calendarTo.getMaximum(Calendar.MILLISECOND));
        calendarFrom = Calendar.getInstance();
        calendarFrom.set(Calendar.HOUR_OF_DAY, calendarFrom.getMinimum(Calendar.HOUR_OF_DAY));
        calendarFrom.set(Calendar.MINUTE, calendarFrom.getMinimum(Calendar.MINUTE));
        calendarFrom.set(Calendar.SECOND, calendarFrom.getMinimum(Calendar.SECOND));
        calendarFrom.set(Calendar.MILLISECOND, calendarFrom.getMinimum(Calendar.MILLISECOND));
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {

        // Parse failures are swallowed and leave the earlier value. Font, size and text color
        // apply the same value to both date fields.
        switch(index) {
            case 3:
            try {
                dateFrom.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                dateTo.setTypeface(FontBuilder.load(binding.getValue(), mContext));
            } catch (Exception ex) {
            }
                break;
            case 4:
            try {
                dateTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                dateFrom.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
            } catch (Exception ex) {
            }
                break;
            case 5:
            try {
                dateTo.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                dateFrom.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
            } catch (Exception ex) {
            }
                break;
            case 6:
            try {
                divider.setBackgroundColor(Color.parseColor("#" + binding.getValue()
                        .trim()));
            } catch (Exception ex) {
            }
                break;
            case 7:
            try {
                layout.setBackgroundColor(Color.parseColor("#" + binding.getValue()
                        .trim()));

            } catch (Exception ex) {
            }
                break;
            case 8:
            try {
                // The value is only stored here and is applied when binding 9 runs buildBorder, so
                // it must arrive before the radius binding to take effect.
                background_color = Color.parseColor("#" + binding.getValue().trim());
            } catch(Exception ex) {
            }
                break;
            case 9:
            try {
                // The radius is given in dp and converted to pixels here.
                border_radius =  Visual.dptopx(mContext.getResources(), Integer.parseInt(binding.getValue()));
                buildBorder();
            } catch(Exception ex) {
            }
                break;

            case 10:
            try {
                // The format is a count, a space and a unit: d for days, w for weeks or m for
                // months, for example "2 w".
                period = binding.getValue();
                setPeriod(period);
            } catch(Exception ex) {
            }
                break;
            case 11:
                switch (binding.getValue()) {
                    case "0":
                        editable = false;
                        break;
                    case "1":
                        editable = true;
                        break;
                }
                // Values other than "0"/"1" keep the previous flag. false removes earlier
                // listeners.
                setClickable(editable);
                break;
        }
    }



    @Override
    public String getField(int id) {
        // Ids other than 0 and 1 keep the inherited value.
        String result = super.getField(id);

        switch(id) {
            case 0:
                result = dateFromInIso;
                break;
            case 1:
                result = dateToInIso;
                break;
        }

        return result;
    }

    /**
     * Each tap on an enabled field builds a new dialog for that field and limits it to the range
     * from six months ago to today before showing it. Calling this with true again replaces the
     * listeners instead of adding more.
     */
    public void setClickable(boolean isclickable) {
        if (isclickable){
            dateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initDatePicker(v);
                    dialog.getDatePicker().setMaxDate(dateToday.getTimeInMillis());
                    dialog.getDatePicker().setMinDate(minDateSelect.getTimeInMillis());
                    dialog.show();
                }
            });
            dateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initDatePicker(v);
                    dialog.getDatePicker().setMaxDate(dateToday.getTimeInMillis());
                    dialog.getDatePicker().setMinDate(minDateSelect.getTimeInMillis());
                    dialog.show();
                }
            });
        } else {
            dateFrom.setOnClickListener(null);
            dateTo.setOnClickListener(null);
        }

    }

    public void  setPeriod(String p){

            // Strings shorter than 3 characters are ignored. Otherwise the end becomes today at
            // 23:59:59.999, and the start is counted back from today and moved to 00:00:00.000,
            // with both text fields, both ISO strings and both calendars updated. A value without
            // a space, or with a count that is not a number, throws after the end date has already
            // been updated.
            if (p!=null && p.length()>=3) {
                //to Date
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat formatter;
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
                dateTo.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(calendar.getTime()));
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                dateToInIso = formatter.format(calendar.getTime());
                calendarTo.setTimeInMillis(calendar.getTimeInMillis());
                // from Date
                String[] periodARR = p.split(" ");
                int periodINT = Integer.parseInt(periodARR[0]);
                // An unknown unit leaves the start on today, which gives a one-day range.
                switch (periodARR[1]) {
                    case "d":
                        // The lenient Calendar rolls a day below 1 into the previous month: on 3
                        // March, "5 d" sets day -2, which becomes 26 February in a non-leap year.
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) - periodINT);
                        break;
                    case "w":
                        // Weeks are counted as 7 days each, so "2 w" on 20 May sets day 6, which
                        // is 6 May.
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) - (periodINT * 7));
                        break;
                    case "m":
                        // A day past the target month's length is clamped to its last day. For
                        // example, the 31st minus one month into a 30-day month gives the 30th.
                        calendar.add(Calendar.MONTH, -periodINT);
                        break;
                }
                // The time fields are left unchanged by the date arithmetic above, so they are
                // reset here to the start of the day.
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                dateFromInIso = formatter.format(calendar.getTime());
                calendarFrom.setTimeInMillis(calendar.getTimeInMillis());
                dateFrom.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(calendar.getTime()));
            }
    }


    /**
     * The dialog always opens on today's date, not on the field's current value. The view passed
     * in decides which end of the range the chosen date updates.
     */
    private void initDatePicker(final View view) {
        Calendar calendar;


        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        dialog = new DatePickerDialog(mContext,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year,
                                          int month, int day) {
                        switch (view.getId()) {
                            case R.id.dateFrom:
                                // A set call with six fields leaves MILLISECOND unchanged, so
                                // calendarFrom keeps the 0 given in init or setPeriod.
                                calendarFrom.set(year, month, day, 0, 0, 0);
                                // If the start is on or after the end, the end moves to the same
                                // day.
                                if (calendarFrom.getTimeInMillis() >= calendarTo.getTimeInMillis()) {
                                    calendarTo.set(year, month, day, 23, 59, 59);
                                    dateTo.setText(dateFormat.format(calendarFrom.getTime()));
                                    SimpleDateFormat formatter;
                                    // The time is written literally into the pattern, so the
                                    // string ends at 23:59:59.999 even though it is formatted from
                                    // the start calendar. For example, with the end on the 10th,
                                    // picking the 12th as the start moves the end to the 12th as
                                    // well.
                                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59.999'Z'", Locale.ENGLISH);
                                    dateToInIso = formatter.format(calendarFrom.getTime());
                                }
                                dateFrom.setText(dateFormat.format(calendarFrom.getTime()));
                                SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                                dateFromInIso = formatter2.format(calendarFrom.getTime());
                                break;

                            case R.id.dateTo:
                                // calendarTo keeps millisecond 999 from init or setPeriod, because
                                // this set call does not change it.
                                calendarTo.set(year, month, day, 23, 59, 59);
                                // If the end is before the start, the start moves to the same day.
                                if (calendarTo.getTimeInMillis() < calendarFrom.getTimeInMillis()) {
                                    calendarFrom.set(year, month, day, 0, 0, 0);
                                    dateFrom.setText(dateFormat.format(calendarTo.getTime()));
                                    SimpleDateFormat formatter;
                                    // The literal midnight in the pattern gives the start of the
                                    // day even though the string is formatted from calendarTo.
                                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'", Locale.ENGLISH);
                                    dateFromInIso = formatter.format(calendarTo.getTime());
                                }
                                dateTo.setText(dateFormat.format(calendarTo.getTime()));
                                SimpleDateFormat formatter3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                                dateToInIso = formatter3.format(calendarTo.getTime());
                                break;
                        }
                    }
                }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Fills both date fields with background_color and rounds their corners by border_radius
     * pixels. Before API 16 only the flat color is set.
     */
    private void buildBorder() {
        border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setCornerRadius(border_radius);
        border.setColor(background_color);

        if (android.os.Build.VERSION.SDK_INT >= 16) {
            dateFrom.setBackground(border);
            dateTo.setBackground(border);
        } else {
            dateFrom.setBackgroundColor(background_color);
            dateTo.setBackgroundColor(background_color);
        }
    }
}
