/*
 * Inflates a payment-code form and looks up its title, label, code field, send button and service
 * title and description views. Bindings are accepted and ignored, so the views keep what the
 * layout declares, and no listeners are attached here.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class PaymentCodeLayout extends ExtElement {
    private EditText codeEditText;
    private Button buttonSendCode;
    private TextView titleTextView;
    private TextView labelTextView;
    private String titleText;
    private String labelText;
    private String buttonText;
    private String serviceTitle;
    private String serviceDesc;
    private TextView serviceTitleView;
    private TextView serviceDescView;

    public PaymentCodeLayout(Context context, Element element, Configuration formConfiguration) {
        super(context, element, formConfiguration);

        init();
    }

    @Override
    public void init() {
        // The layout is inflated without a parent, so its layout params come from whatever
        // container later adds mView.
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.payment_code, null);
        initViews();

    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {

    }

    private void initViews() {
        titleTextView = (TextView) mView.findViewById(R.id.payment_code_title);
        labelTextView = (TextView) mView.findViewById(R.id.payment_code_label);
        codeEditText = (EditText) mView.findViewById(R.id.payment_code);
        buttonSendCode = (Button) mView.findViewById(R.id.button_send_code);
        serviceTitleView = (TextView) mView.findViewById(R.id.payment_service_title);
        serviceDescView = (TextView) mView.findViewById(R.id.payment_service_description);
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public Element getElement() {
        return mElement;
    }

    @Override
    public int getAlign() {
        return 0;
    }
}
