/*
 * Drives a splash-style progress display made of views that already exist in the hosting Activity,
 * instead of creating its own view. init looks up the progress bar, the message label and the
 * error button by id, so the Context must be an Activity. Any of these views may be absent, and
 * each setter checks for null before touching its view. setBindingValue routes the four template
 * fields to those setters, and getField reports the bar's live progress for field 0.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

/**
 * Сообщение со спинером
 */

class ProgressControl extends ExtElement {
    private static final String TAG = "ProgressControl";

    /**
     * Template field indexes handled by setBindingValue; other indexes fall to the default branch
     * and are ignored.
     */
    private final int PROGRESS_BAR_VALUE = 0;//значение полоски
    private final int PROGRESS_BAR_VISIBLITY = 1;//1 показать сообщение
    private final int PROGRESS_BAR_MESSAGE = 2;//текст сообщения
    private final int BUTTON_VISIBLITY = 3;//видимость кнопки

    private android.widget.ProgressBar mProgressBar;
    private TextView mProgressLable;
    private android.widget.Button mErrorButton;

    public ProgressControl(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        init();

    }

    @Override
    void init() {

        // These lookups run from the constructor, so a Context that is not an Activity fails the
        // cast at construction. An id that is not found yields null, and later updates for that
        // view are skipped.
        mProgressBar = (android.widget.ProgressBar) ((Activity) mContext).findViewById(R.id.splash_progress);
        mProgressLable = (TextView) ((Activity) mContext).findViewById(R.id.splash_text);
        mErrorButton = (android.widget.Button) ((Activity) mContext).findViewById(R.id.error_button);

    }

    @Override
    public void failBinding(Binding binding) {
    }

    /**
     * в зависимости от индекса данного происходит привзяка
     * значения к тому или иному параметру шаблона
     *
     * @param binding            binding
     * @param dataset            dataset
     * @param templateFieldIndex - индекс параметра к которому осуществляется привязка
     */
    @Override
    public void setBindingValue(int templateFieldIndex, Binding binding, Dataset dataset) {
        String data = getData(binding, dataset);
        super.setBindingValue(templateFieldIndex, binding, dataset);
        switch (templateFieldIndex) {
            case PROGRESS_BAR_VALUE:
                try {
                    // The number is truncated, not rounded, so "42.9" sets 42.
                    setProgressBarValue((int) Float.parseFloat(data));
                } catch (Exception ex) {
                    Logger.d(TAG, "set value error - " + ex.getMessage());
                    // On a bad value, the stored field is reset to "0" and the bar is set to 0.
                    setField(templateFieldIndex, "0");
                    setProgressBarValue(0);

                }
                break;
            case PROGRESS_BAR_VISIBLITY:
                try {
                    // Any positive number shows the views and zero or a negative number hides them
                    // with GONE; non-numeric text throws and leaves visibility unchanged.
                    if (Integer.parseInt(data) > 0) {
                        setProgressBarVisibility(View.VISIBLE);
                    } else {
                        setProgressBarVisibility(View.GONE);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case PROGRESS_BAR_MESSAGE:
                try {
                    setProgressBarText(data);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case BUTTON_VISIBLITY:
                try {
                    if (Integer.parseInt(data) > 0) {
                        setErrorButtonVisiblity(View.VISIBLE);
                    } else {
                        setErrorButtonVisiblity(View.GONE);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    private void setProgressBarValue(int value) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(value);
        }
    }

    private void setProgressBarText(String text) {
        if (mProgressLable != null) {
            mProgressLable.setText(text);
        }
    }

    private void setProgressBarVisibility(int visibility) {
        // The bar and the label are shown or hidden together, and only when both were found.
        if (mProgressBar != null && mProgressLable != null) {
            mProgressBar.setVisibility(visibility);
            mProgressLable.setVisibility(visibility);
        }
    }

    private void setErrorButtonVisiblity(int visibility) {
        if (mErrorButton != null) {
            mErrorButton.setVisibility(visibility);
        }
    }

    @Override
    public String getField(int templateFieldIndex) {
        String value = super.getField(templateFieldIndex);
        if (templateFieldIndex == PROGRESS_BAR_VALUE) {
            //для это поля надо получать не значение из поле для привязки,
            // а значение заданное в строке прогресса
            if (mProgressBar == null) {
                // Returns "0" when the splash bar is missing, so field 0 always reads back as a
                // number.
                return "0";
            } else {
                return String.valueOf(mProgressBar.getProgress());
            }
        }
        return value;
    }
}
