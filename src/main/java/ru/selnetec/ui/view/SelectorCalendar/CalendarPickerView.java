package ru.selnetec.ui.view.SelectorCalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * times-square's calendar whose month titles use a given date format.
 */
public class CalendarPickerView extends com.squareup.timessquare.CalendarPickerView {
    private static final String TAG = "CalendarPickerView";

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FluentInitializer init(Date minDate, Date maxDate, SimpleDateFormat monthNameFormat) {
        FluentInitializer initializer = init(minDate, maxDate, Locale.getDefault());
        // The library keeps its month format and month titles private: both are replaced here.
        try {
            Class<?> base = com.squareup.timessquare.CalendarPickerView.class;
            Field format = base.getDeclaredField("monthNameFormat");
            format.setAccessible(true);
            format.set(this, monthNameFormat);
            Field months = base.getDeclaredField("months");
            months.setAccessible(true);
            for (Object month : (List<?>) months.get(this)) {
                Method getDate = month.getClass().getDeclaredMethod("getDate");
                Method setLabel = month.getClass().getDeclaredMethod("setLabel", String.class);
                getDate.setAccessible(true);
                setLabel.setAccessible(true);
                setLabel.invoke(month, monthNameFormat.format((Date) getDate.invoke(month)));
            }
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
            Logger.t(TAG).d("init: month format not applied " + e.getMessage());
        }
        return initializer;
    }
}
