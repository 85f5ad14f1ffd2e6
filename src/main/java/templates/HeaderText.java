/*
 * Shows a single header text view from an inflated layout. Numbered binding values set its
 * padding, margins, parent alignment, colour, size, text alignment, text, font, underline and
 * background. Bindings 0 to 6 catch and ignore any exception. Bindings 7, 8, 10 and 11 have no try
 * block, so an exception there reaches the caller. Unknown numbers above 11 show a toast.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class HeaderText extends ExtElement {

    private TextView headerText;
    private int height;

    public HeaderText(Context context, Element el, Configuration configuration) {
        super(context, el, configuration);

        init();
    }

    @Override
    public void init() {
        // Inflated without a parent; binding 1 later gives the root LinearLayout params.
        mView = ((LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.headertext_before_list, null);
        initViews();
    }

    private void initViews() {
        headerText = (TextView) mView.findViewById(R.id.header_list_text);

    }


    @Override
    public void setBindingValue(int number, Binding binding, Dataset dataset) {
        switch (number) {
            case 0:
                try {
                    setPadding(binding.getValue());
                } catch (Exception e) {

                }
                break;
            case 1:
                try {
                    setMargins(binding.getValue());
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height
                    // fitted to the text.
                    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(-1, -2);
                    lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                    mView.setLayoutParams(lp);
                } catch (Exception e) {

                }
                break;
            case 2:
                try {
                    String align = binding.getValue();

                    // Clears the stored alignment before any new parent rule is applied.
                    mAlign=0;

                    int parentAlign=-1;
                    // "1", "2" and "3" select left, centre and right. Any other value leaves
                    // parentAlign at -1, which matches no case below, so no parent rule is
                    // applied.
                    switch (align) {
                        case "1":
                            parentAlign = RelativeLayout.ALIGN_PARENT_LEFT;
                            break;
                        case "2":
                            parentAlign = RelativeLayout.CENTER_IN_PARENT;
                            break;
                        case "3":
                            parentAlign = RelativeLayout.ALIGN_PARENT_RIGHT;
                            break;

                    }
                    switch (parentAlign)
                    {
                        case RelativeLayout.ALIGN_PARENT_LEFT:
                            setParentAlign(parentAlign);
                            break;
                        case RelativeLayout.ALIGN_PARENT_RIGHT:
                            setParentAlign(parentAlign);
                            break;
                        case RelativeLayout.CENTER_IN_PARENT:
                            setParentAlign(parentAlign);
                            break;

                    }

                } catch (Exception e) {

                }
                break;
            case 3:
                try {
                    headerText.setTextColor(Color.parseColor("#" + binding.getValue()));
                } catch (Exception e) {

                }
                break;
            case 4:
                try {
                    // The size is parsed as an integer and applied in sp, so "18" gives 18sp. A
                    // non-integer such as "18.5" throws and is ignored.
                    headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(binding.getValue()));

                } catch (Exception e) {

                }
                break;
            case 5:
                try {
                    String alignment = binding.getValue().toLowerCase();
                    // Values other than "1" to "3" keep this starting value of 4.
                    int align = 4;

                    switch (alignment) {
                        case "1":
                            align = View.TEXT_ALIGNMENT_TEXT_START;
                            break;
                        case "2":
                            align = View.TEXT_ALIGNMENT_CENTER;
                            break;
                        case "3":
                            align = View.TEXT_ALIGNMENT_TEXT_END;
                            break;
                    }
                    // setTextAlignment is only available from API 17; older devices keep the
                    // layout's alignment.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        headerText.setTextAlignment(align);
                    }
                } catch (Exception e) {

                }
                break;
            case 6:
                try {
                    headerText.setText(binding.getValue());

                } catch (Exception e) {

                }
                break;

            case 7:
                // Outside any try block, so a non-numeric value throws NumberFormatException to
                // the caller.
                height = Integer.parseInt(binding.getValue());

                break;

            case 8:
                headerText.setTypeface( FontBuilder.load(binding.getValue(), mContext));
                break;

            case 9:
                break;

            case 10:
                String originalText = binding.getValue();
                // Only the word "underline", in any letter case, is handled. It rebuilds the text
                // the view currently holds through Visual.getSpannableString, so it acts on
                // whatever binding 6 has already set.
                if(originalText!=null&&!originalText.isEmpty()) {
                    switch (originalText.toLowerCase()) {

                        case "underline":
                            headerText.setText(Visual.getSpannableString(headerText.getText().toString()));
                            break;

                    }
                }
                break;

            case 11:
                // Colours the inflated root rather than the text view, so the padded area is
                // filled too.
                mView.setBackgroundColor(Color.parseColor("#" + binding.getValue()));
                break;


            default:
                Toast.makeText(mContext, "Not enougth bindings in header text!", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public Element getElement() {
        return mElement;
    }

    @Override
    public void failBinding(Binding binding) {
    }

    @Override
    public int getAlign() {
        // Always 0, whatever parent alignment binding 2 applied.
        return 0;
    }

}
