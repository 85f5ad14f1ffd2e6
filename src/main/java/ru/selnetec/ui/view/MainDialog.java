/*
 * Builds an AlertDialog whose title, message, button labels, fonts and font sizes come from a list
 * of Binding values read through the ExtElement. Each binding's position in the list picks the
 * property it sets. The constructor applies all bindings first and only then configures the
 * builder, because the button labels and the title check are read at that point. The Yes button
 * reports EventType.YES to the element, while the No button and cancelling report EventType.NO.
 * show and dismiss hand their work to the main looper, so alert is written there.
 */
package ru.selnetec.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.utils.FontBuilder;

import templates.ExtElement;

public class MainDialog {

    private static final String TAG = "MainDialog";

    private Context curContext;
    private List<Binding> bindings;

    private AlertDialog.Builder dialogBuilder;
    private TextView textViewTitle;
    private TextView textViewMsg;
    private Button posButton;
    private Button negativeBtn;
    private AlertDialog alert;

    private String title = null;
    private String message = null;
    private String buttonYesTitle = null;
    private String buttonNoTitle = null;

    /**
     * Supplies binding values through getData and receives the YES and NO events.
     */
    private ExtElement element;

    public MainDialog(List<Binding> bindings, ExtElement element, Context context) {
        this.element = element;
        this.bindings = bindings;
        this.curContext = context;
        init();
    }

    /**
     * Leaves bindings null, so fillBindigs applies nothing and the title, message and button
     * labels all stay null.
     */
    public MainDialog(ExtElement element, Context context) {
        this.element = element;
        this.curContext = context;
        init();
    }

    private void init() {
        dialogBuilder = new AlertDialog.Builder(curContext);
        textViewTitle = new TextView(curContext);
        textViewTitle.setPadding(40,40,40,40);
        textViewTitle.setTextColor(Color.parseColor("#000000"));

        textViewMsg = new TextView(curContext);
        textViewMsg.setPadding(40,40,40,40);
        // Must run before initDialog, because the setters only store the button labels and title,
        // and the builder reads them there.
        fillBindigs();
        initDialog();
    }

    private void initDialog(){
        // The dialog is cancelable, so the back key cancels it and the cancel listener sends NO,
        // the same event as the No button.
        dialogBuilder.setView(textViewMsg)
                .setCancelable(true)
                .setPositiveButton(buttonYesTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                element.event(EventType.YES);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        element.event(EventType.NO);
                    }
                });
        // The custom title view is attached when a title or a No button title was bound.
        if (title != null) {
            dialogBuilder.setCustomTitle(textViewTitle);
        }
        // Without a bound No title the dialog gets no negative button, and cancelling is the only
        // way to answer NO.
        if (buttonNoTitle!=null) {
            dialogBuilder.setCustomTitle(textViewTitle)
                    .setNegativeButton(buttonNoTitle,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    element.event(EventType.NO);
                                }
                            });
        }
    }

    // Invalid binding values are ignored so the remaining bindings still apply
    private void setBindingValue(int counter, Binding binding) {
        // getData is called outside the try blocks, so an exception here escapes to fillBindigs
        // and stops the later bindings.
        String value = element.getData(binding);
        // Positions 4 and 5, and any past 12, have no case and are skipped, though they still
        // count in the index.
        switch (counter) {
            case 0:  // Title
                try {
                    setTitle(value);
                } catch (Exception e) {
                }
                break;
            case 1: // Text
                try {
                    setMessage(value);
                } catch (Exception e) {
                }
                break;
            case 2: // ButtonYesTitle
                try {
                    setButtonYesTitle(value);
                } catch (Exception e) {
                }
                break;
            case 3: // ButtonNoTitle
                try {
                    setButtonNoTitle(value);
                } catch (Exception e) {
                }
                break;
            case 6: // TitleFont
                try {
                    Typeface typeface = FontBuilder.load(value, curContext);
                    textViewTitle.setTypeface(typeface);
                } catch (Exception e) {
                }
                break;
            case 7: // TitleFontSize
                try {
                    // A value that isn't a number makes parseFloat throw, and the size is left
                    // unchanged.
                    float size = Float.parseFloat(value);
                    textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
                } catch (Exception e) {
                }
                break;
            case 8: // TextFont
                try {
                    Typeface typeface = FontBuilder.load(value, curContext);
                    textViewMsg.setTypeface(typeface);
                } catch (Exception e) {
                }
                break;
            case 9: // TextFontSize
                try {
                    float size = Float.parseFloat(value);
                    textViewMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
                } catch (Exception e) {
                }
                break;
            // Replaces the placeholder in the title and message already set, so a parameter takes
            // effect only because the title and text bindings come earlier in the list. For a
            // message "Pay {parameter-1}?" and the value "100", the message becomes "Pay 100?". A
            // null value makes replace throw, and both texts stay as they were.
            case 10: // Parameter 1
                try {
                    if (title != null && !title.equals("")) {
                        title = title.replace("{parameter-1}", value);
                        setTitle(title);
                    }
                    if (message != null && !message.equals("")) {
                        message = message.replace("{parameter-1}", value);
                        setMessage(message);
                    }
                } catch (Exception e) {
                }
                break;
            case 11: // Parameter 2
                try {
                    if (title != null && !title.equals("")) {
                        title = title.replace("{parameter-2}", value);
                        setTitle(title);
                    }
                    if (message != null && !message.equals("")) {
                        message = message.replace("{parameter-2}", value);
                        setMessage(message);
                    }
                } catch (Exception e) {
                }
                break;
            case 12: // Parameter 3
                try {
                    if (title != null && !title.equals("")) {
                        title = title.replace("{parameter-3}", value);
                        setTitle(title);
                    }
                    if (message != null && !message.equals("")) {
                        message = message.replace("{parameter-3}", value);
                        setMessage(message);
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    private void setTitle(String title) {
        this.title = title;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Bound text is parsed as HTML, so tags in it are rendered. FROM_HTML_MODE_LEGACY is
            // zero, so the combined flags equal FROM_HTML_MODE_COMPACT.
            textViewTitle.setText(Html.fromHtml(title,Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewTitle.setText(Html.fromHtml(title));
        }
        textViewTitle.invalidate();
    }

    private void setMessage(String message) {
        this.message = message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewMsg.setText(Html.fromHtml(message,Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewMsg.setText(Html.fromHtml(message));
        }
        textViewMsg.invalidate();
    }

    /**
     * The label is only stored; it reaches the dialog because initDialog runs after the bindings
     * are applied.
     */
    private void setButtonYesTitle(String buttonTitle) {
        this.buttonYesTitle = buttonTitle;
    }

    private void setButtonNoTitle(String buttonTitle) {
        this.buttonNoTitle = buttonTitle;
    }


    public void show() {
        try {
            // Posting to the main looper lets show() be called from any thread. Because alert is
            // assigned only when the post runs, isShowing() called right after may still see
            // null; dismiss() also posts, so it runs after this task.
            Handler handler = new Handler(curContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each run creates a fresh dialog from the shared builder and replaces alert,
                    // so dismiss and isShowing see only the newest one.
                    alert = getDialogBuilder().create();
                    // Touches outside the dialog don't close it, but the back key still cancels it
                    // because the builder is cancelable.
                    alert.setCanceledOnTouchOutside(false);
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e1) {
            Logger.t(TAG).d(e1.getMessage());
        }
    }

    public void dismiss() {
        try {
            // Closes a dialog that is already visible right away; the posted task below covers one
            // whose show task has not run yet.
            if (alert!=null && alert.isShowing()) {
                alert.dismiss();
            }
            // A show() still pending on the main looper runs before this, so its dialog is closed too.
            new Handler(curContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (alert!=null && alert.isShowing()) {
                        alert.dismiss();
                    }
                }
            });
        } catch (Exception e) {
                Logger.d(TAG, e.getMessage());
        }
    }

    private AlertDialog.Builder getDialogBuilder() {
        return dialogBuilder;
    }

    private void fillBindigs() {
        try {
            if (bindings != null) {
                // The index counts every binding, including skipped ones, so a binding's position
                // alone picks its property.
                int index = 0;
                for (Binding binding: bindings) {
                    setBindingValue(index, binding);
                    index++;
                }
            }
        } catch (Exception e) {
            // Reached only by exceptions that escape setBindingValue, such as one from getData;
            // the bindings after that one are not applied.
            Logger.t("BINDING SHOW_DIALOG").e(e.fillInStackTrace(),"Error in binding data");
        }
    }

    /**
     * Reads alert without posting, so it reports false until the task posted by show has run.
     */
    public boolean isShowing() {
        return (alert != null && alert.isShowing());
    }
}
