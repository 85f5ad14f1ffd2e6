/*
 * Inflates a calendar that selects a range of dates and exposes the chosen dates as text fields.
 * init sets the selectable span from one year ago to tomorrow, formats month titles with a fixed
 * set of month names, and scrolls by the month count between the two ends. setBindingValue handles
 * padding, margins and two typefaces. getField reads the selection on each call, so it reflects
 * the current choice.
 */
package templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.ui.view.SelectorCalendar.CalendarPickerView;
import ru.selnetec.utils.FontBuilder;

public class CalendarSelector extends ExtElement {
    private CalendarPickerView calendar;
    /**
     * Months per year, used to turn the gap in years into an offset in months.
     */
    private final int MONTH_IN_YEAR=12;
    /**
     * Create component for layout
     *
     * @param context       Context screen
     * @param element       Element is models component
     * @param configuration Configuration of component
     */
    public CalendarSelector(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    /**
     * Init component
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root gives the view no LayoutParams; those come from whoever adds
        // it to a parent.
        mView = inflater.inflate(R.layout.calendar_selector, null);

        calendar = (CalendarPickerView) mView.findViewById(R.id.calendar_view);
        Calendar nextYear = Calendar.getInstance();
        // The upper bound is tomorrow at the current time of day, and the lower bound is the same
        // moment one year back.
        nextYear.add(Calendar.YEAR, 0);
        nextYear.add(Calendar.DAY_OF_MONTH,1);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        DateFormatSymbols symbols=new DateFormatSymbols(Locale.getDefault()){
            @Override
            public String[] getMonths() {
                //Russian month names regardless of the device locale
                String month[] = {"Январь","Февраль","Март",
                        "Апрель", "Май","Июнь","Июль","Август",
                        "Сентябрь", "Октябрь","Ноябрь","Декабрь"};
                return month;
            }
        };
        // setMonths stores the overridden names in the symbols object itself, so the formatter
        // gets them even if it reads the stored table rather than calling getMonths.
        symbols.setMonths(symbols.getMonths());
        // "MMMM" is the month name from symbols, followed by the four-digit year.
        SimpleDateFormat sdfMonth=new SimpleDateFormat("MMMM yyyy",symbols);
        // RANGE mode lets the user pick a start date and an end date, which getField reads back.
        calendar.init(lastYear.getTime(), nextYear.getTime(),sdfMonth)
                .inMode(CalendarPickerView.SelectionMode.RANGE);
        // Months between the bounds. On 15 Mar 2024 this is (2024-2023)*12 + (2-2) = 12. On 31 Dec
        // 2024 the upper bound is 1 Jan 2025, giving (2025-2023)*12 + (0-11) = 13.
        int monthOffset=(nextYear.get(Calendar.YEAR)-
                lastYear.get(Calendar.YEAR))*MONTH_IN_YEAR+(nextYear.get(Calendar.MONTH)-
                lastYear.get(Calendar.MONTH));
        // The month offset is passed to setSelection.
        calendar.setSelection(monthOffset);
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset ds) {
        super.setBindingValue(index, binding, ds);
        final String data = getData(binding, ds);
        // Only indices 0, 1, 4 and 9 are handled: 4 sets the date typeface and 9 the title
        // typeface. If a font load throws, the error is logged and no typeface is set.
        switch (index){
            case 0:
                setPadding(data);
                break;
            case 1:
                setMargins(data);
                break;
            case 4:
                try {
                    calendar.setDateTypeface(FontBuilder.load(data, mContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                try {
                    calendar.setTitleTypeface(FontBuilder.load(data, mContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public String getField(int index) {
        // Indices 10 and 11 give the first and last selected dates as dd.MM.yyyy, and 12 and 13
        // give them as yyyy-MM-dd. A single selected date serves as both ends. With no date
        // selected, and for other indices, the base value is returned.
        String s=super.getField(index);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. Both formatters are
        // created again on every call.
        SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        List<Date> selectedDate=calendar.getSelectedDates();
        // The empty check guards the get(0) and size()-1 lookups below. For a selected range of 3
        // to 5 Mar 2024, index 11 gives 05.03.2024 and index 12 gives 2024-03-03.
        if (selectedDate.isEmpty()) return s;
        switch (index){
            case 10:
                s=sdf.format(selectedDate.get(0));
                break;
            case 11:
                s=sdf.format(selectedDate.get(selectedDate.size()-1));
                break;
            case 12:
                s=sdf2.format(selectedDate.get(0));
                break;
            case 13:
                s=sdf2.format(selectedDate.get(selectedDate.size()-1));
                break;
        }
        return s;

    }

    @Override
    public void failBinding(Binding binding) {

    }
}
