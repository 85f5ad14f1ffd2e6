package templates;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;

/**
 * Template 146: a sign-in form with login, password and a button that runs event 0. Bindings:
 * 0 padding, 1 margins, 2 login hint, 3 password hint, 4 button text. Fields 5 and 6 give the
 * entered login and password.
 */
public class MgtsAuthorization extends ExtElement {
    private static final int PADDING_INDEX = 0,
                             MARGIN_INDEX = 1,
                             LOGIN_HINT_INDEX = 2,
                             PASSWORD_HINT_INDEX = 3,
                             BUTTON_TEXT_INDEX = 4,
                             LOGIN_FIELD = 5,
                             PASSWORD_FIELD = 6;

    private EditText login;
    private EditText password;
    private Button button;

    public MgtsAuthorization(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        login = new EditText(mContext);
        login.setInputType(InputType.TYPE_CLASS_TEXT);
        password = new EditText(mContext);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button = new Button(mContext);
        layout.addView(login);
        layout.addView(password);
        layout.addView(button);
        mView = layout;
        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() == 0) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), MgtsAuthorization.this);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        super.setBindingValue(index, binding, dataset);
        String data = getData(binding, dataset);
        if (data == null) return;
        switch (index) {
            case PADDING_INDEX:
                setPadding(data);
                break;
            case MARGIN_INDEX:
                setMargins(data);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(params);
                break;
            case LOGIN_HINT_INDEX:
                login.setHint(data);
                break;
            case PASSWORD_HINT_INDEX:
                password.setHint(data);
                break;
            case BUTTON_TEXT_INDEX:
                button.setText(data);
                break;
        }
    }

    @Override
    public String getField(int index) {
        switch (index) {
            case LOGIN_FIELD:
                return login.getText().toString();
            case PASSWORD_FIELD:
                return password.getText().toString();
            default:
                return super.getField(index);
        }
    }

    @Override
    public void failBinding(Binding binding) {
    }
}
