/*
 * Builds the app's two full-screen error panels, a general failure panel and a no-connection
 * panel, and wires their buttons. One lazily created instance holds two click listeners that every
 * panel shares. setError inflates the failure layout, styles it with Lato-Light and gives its
 * button the report listener. setInternetConnectionFailError does the same for the no-connection
 * layout but uses the update listener. The report listener queues one RUN_EXTERNAL action through
 * the action manager, then turns its own button into an update button, so a later tap re-binds the
 * current screen or runs the default app actions.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.configuration.proto.ActionType;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.managers.ScreenManager;
import ru.selnetec.utils.FontBuilder;

public class LanguageConstants {
    private final static String TAG = "LanguageConstants";
    /**
     * Shared instance, created by the first getInstance call and returned on every later call.
     */
    private static LanguageConstants languageConstants = null;

    private final String SOMTHINK_PROBLEM_RU = "Что-то пошло не так...";

    private final String HELP_IS_GOING_RU = "Наш технический директор уже " +
            "выехал на место происшествия, через 5 мин все починим";

    private final String SEND_REPORT_RU = "Сообщить о проблеме";

    private final String NO_INTERNET_CONNECTION_RU = "Соединение с сервером " +
            "отсутствует. Пожалуйста, повторите попытку.";

    private static final String UPDATE_BTN_TEXT_RU = "Обновить";


    private static final String FONT_LATO_LIGHT = "Lato-Light";

    /**
     * Index passed to DeviceInfo.getField; the returned value becomes the fifth binding of the
     * report action.
     */
    private static final int INFO_INDEX = 0;

    private static final String EMAIL_FIELD = "email";
    private static final String LOG_FIELD = "log";
    private static final String EMAIL_ADDRESS_FIELD =
            "support@company.example";
    private static final String EMAIL_SUBJECT_FIELD =
            "Проблема в работе приложения Пример";
    private static final String MIMME_TYPE_FIELD = "text/html";

    /**
     * Creates the instance only when none exists yet, so both listener fields are built once and
     * reused by every panel.
     */
    public static LanguageConstants getInstance() {
        if (languageConstants == null)
            languageConstants = new LanguageConstants();
        return languageConstants;
    }

    private LanguageConstants() {
    }

    /**
     * Retries after a failure: if a screen is current, its element bindings run again; otherwise
     * the default app actions run. Any exception is logged and absorbed, so a tap never throws
     * into view event dispatch.
     */
    private final View.OnClickListener updateClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ExtElement eElem =
                                Logix.getInstance().getScreenManager()
                                        .getCurrentScreen();
                        if (eElem != null) {
                            eElem.rebindingElements();
                        } else {
                            Logix.getInstance().executeDefaultAppActions();
                        }
                    } catch (Exception e) {
                        Logger.d(TAG,
                                "onClick: error after try update screen - " + e
                                        .getMessage());
                        e.printStackTrace();
                    }
                }
            };


    /**
     * Builds one RUN_EXTERNAL action from fixed strings plus device info and hands it to the
     * action manager while the screen is locked.
     */
    private final View.OnClickListener sendReportClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<Action> actions = new ArrayList<>();
                    try {
                        Action.Builder action =
                                Action.newBuilder();
                        // action type: send e-mail
                        action.setType(ActionType.RUN_EXTERNAL_VALUE);
                        DeviceInfo info =
                                new DeviceInfo(Logix.getInstance().getContext(),
                                        null, null);

                        // Bindings are added in a fixed order: email, log, address, subject,
                        // device info field, MIME type. Reordering these calls changes which value
                        // sits at each binding index of the action.
                        action.addBindings(
                                Binding.newBuilder().setValue(EMAIL_FIELD)
                                        .build());
                        action.addBindings(
                                Binding.newBuilder().setValue(LOG_FIELD)
                                        .build());
                        action.addBindings(
                                Binding.newBuilder()
                                        .setValue(EMAIL_ADDRESS_FIELD).build());
                        action.addBindings(
                                Binding.newBuilder()
                                        .setValue(EMAIL_SUBJECT_FIELD).build());
                        action.addBindings(Binding.newBuilder()
                                .setValue(info.getField(INFO_INDEX)).build());
                        action.addBindings(
                                Binding.newBuilder().setValue(MIMME_TYPE_FIELD)
                                        .build());
                        actions.add(action.build());
                        if (actions.size() > 0) {
                            // Locks the screen before queuing; the finally block below unlocks it
                            // again whether queuing succeeds or fails.
                            Logix.getInstance().getScreenManager().lockScreen();
                            Logix.getInstance().getActionManager()
                                    .putActions(actions, null);
                        }
                    } catch (Exception e) {
                        Logger.d(TAG, "onSendLogClick: " + e.getMessage());
                        e.printStackTrace();
                        Logix.getInstance().getScreenManager().unlockScreen();
                    } finally {
                        // Runs after success or failure alike. The button gets the refresh label
                        // and the update listener, so each panel sends at most one report and
                        // later taps retry the screen instead.
                        if (view instanceof Button)
                            ((Button) view).setText(UPDATE_BTN_TEXT_RU);
                        view.setOnClickListener(updateClickListener);
                        Logix.getInstance().getScreenManager().unlockScreen();
                    }
                }
            };

    /**
     * Removes the progress bar only when a current screen exists, then inserts the failure panel
     * ahead of the layout's existing children.
     */
    public void setError(ViewGroup layout) {
        Context context = Logix.getInstance().getContext();
        if (Logix.getInstance().getScreenManager().getCurrentScreen() != null)
            ScreenManager.getInstance().removeProgressBar();
        // With a null root the attach flag has no effect, and the inflated view carries no layout
        // params; addView then gives it the parent's defaults.
        View error =
                LayoutInflater.from(context)
                        .inflate(R.layout.error_system_failure, null, true);

        TextView title = error.findViewById(R.id.error_title);
        TextView description = error.findViewById(R.id.error_description);
        Button updateBtn = error.findViewById(R.id.update_btn);

        title.setTypeface(FontBuilder.load(FONT_LATO_LIGHT, context));
        description.setTypeface(FontBuilder.load(FONT_LATO_LIGHT, context));
        updateBtn.setTypeface(FontBuilder.load(FONT_LATO_LIGHT, context));

        title.setText(SOMTHINK_PROBLEM_RU);
        description.setText(HELP_IS_GOING_RU);
        updateBtn.setText(SEND_REPORT_RU);
        // The button starts as "send report"; the report listener later swaps itself out for
        // updateClickListener on this same button.
        updateBtn.setOnClickListener(sendReportClickListener);

        layout.addView(error, 0);
    }

    public void setInternetConnectionFailError(ViewGroup layout) {
        Context context = Logix.getInstance().getContext();
        if (Logix.getInstance().getScreenManager().getCurrentScreen() != null)
            ScreenManager.getInstance().removeProgressBar();

        View noInternetError =
                LayoutInflater.from(context)
                        .inflate(R.layout.error_system_nointernet, null, true);

        Button updateBtn = noInternetError.findViewById(R.id.update_btn);

        // Right after inflating with a null root, getLayoutParams is normally null, so new
        // MATCH_PARENT params are created. Any existing params must be RelativeLayout params for
        // the cast to succeed.
        android.widget.RelativeLayout.LayoutParams params;
        params =
                (android.widget.RelativeLayout.LayoutParams) noInternetError
                        .getLayoutParams();
        if (params == null)
            params =
                    new android.widget.RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

        // Forces full width and height even when reused params held other sizes, so the panel
        // covers the whole layout.
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        noInternetError.setLayoutParams(params);
        TextView textView = noInternetError.findViewById(R.id.error_title);
        textView.setTypeface(FontBuilder.load(FONT_LATO_LIGHT, context));
        textView.setText(NO_INTERNET_CONNECTION_RU);
        // The layout may lack the button. The label says "refresh", and a tap runs
        // updateClickListener.
        if (updateBtn != null) {
            updateBtn.setText(UPDATE_BTN_TEXT_RU);
            updateBtn.setOnClickListener(updateClickListener);
        }
        layout.addView(noInternetError, 0);
    }
}
