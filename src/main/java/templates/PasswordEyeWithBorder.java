/*
 * Shows a single-line text field with an icon that switches the text between readable and masked,
 * styled by numbered bindings and wired to configured events. init inflates the layout, loads the
 * default open and closed icons and applies the starting state, which is readable text. Each tap
 * on the icon flips pass_open and then re-applies the masking and the icon, so pass_open is the
 * one state both helpers read. setBindingValue routes each binding id to styling, placement, size,
 * hint or icon loading, and getField returns the current text.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class PasswordEyeWithBorder extends ExtElement {

    private int border_width;
    /**
     * Rebuilt by buildBorder each time the background color binding arrives, then used as the
     * whole view's background.
     */
    private GradientDrawable border;
    private int border_color;
    private int background_color;
    private String borderSide;
    private float border_radius;

    private int width;
    private int height;

    private EditText editText;
    private ImageView imageView;

    /**
     * When true the text is shown as typed and icon_open is displayed; when false the text is
     * masked and icon_close is displayed.
     */
    private boolean pass_open;
    private Drawable icon_open;
    private Drawable icon_close;

    public PasswordEyeWithBorder(Context context, Element element, Configuration conf) {
        super(context, element, conf);
        init();
    }

    @Override
    public void init() {
        pass_open = true;
        mView = LayoutInflater.from(mContext).inflate(R.layout.password_eye_border, null);

        editText = (EditText) mView.findViewById(R.id.text_edit);
        imageView = (ImageView) mView.findViewById(R.id.image);

        // The getDrawable overload that takes a Theme exists only from API 21, so older versions
        // use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            icon_close = mContext.getResources().getDrawable(R.drawable.password_close, null);
            icon_open = mContext.getResources().getDrawable(R.drawable.password_open, null);
        } else {
            icon_close = mContext.getResources().getDrawable(R.drawable.password_close);
            icon_open = mContext.getResources().getDrawable(R.drawable.password_open);
        }

        // Both calls read pass_open, which is true here, so the field starts readable with the
        // open icon.
        drawImage();
        changePassType();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first because both helpers below choose their branch from
                // the new value.
                pass_open = !pass_open;
                changePassType();
                drawImage();
            }
        });

        // Events come from the form configuration, not from the element. Type 0 runs its actions
        // on a tap on the field, type 1 on every text change, and other types are ignored. A later
        // type-0 event replaces the earlier click listener, while each type-1 event adds its own
        // watcher, so two of them both run on each keystroke.
        for (final Event event : mConfiguration.getEventsList()) {

            switch (event.getType()) {
                case 0:
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), PasswordEyeWithBorder.this);
                        }
                    });
                    break;
                case 1:
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // This runs on every change, including each typed or deleted
                            // character, and passes this element as the source of the actions.
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), PasswordEyeWithBorder.this);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                break;
            }
        }
    }

    /**
     * Both branches keep the plain text input type and differ only in the transformation: the
     * password transformation masks the characters, and null shows them. The selection is then set
     * to the text length so the cursor stays at the end after the switch.
     */
    private void changePassType() {
        if (!pass_open) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setSelection(editText.getText().length());
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTransformationMethod(null);
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public void setBindingValue(int id, Binding binding, Dataset dataset) {
        switch (id) {
            case 6:
                try {
                    // Values are hex without the leading hash; for example, "FF0000" becomes
                    // "#FF0000" before Color.parseColor reads it.
                    background_color = Color.parseColor("#" + binding.getValue().trim());
                    buildBorder();
                } catch(Exception ex) {
                }
                break;
            case 7:
                try {
                    editText.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch(Exception ex) {
                }
                break;
            case 8:
                try {
                    // The size is read as a float in scaled pixels, so it follows the user's font
                    // scale.
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                } catch(Exception ex) {
                }
                break;
            case 10:
                try {
                    editText.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                } catch(Exception ex) {
                }
                break;
            case 1:
                setMargins(binding.getValue());
                break;
            case 2:
                // vertical placement inside the parent
                switch (binding.getValue()) {
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break;
                }
                break;
            case 3:
                // horizontal placement inside the parent
                mAlign = 0;
                switch (binding.getValue()) {
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                }
                break;
            case 9: {

                // Unknown values fall back to centered text. setTextAlignment exists only from API
                // 17, so older devices keep the layout's alignment.
                int align = View.TEXT_ALIGNMENT_CENTER;
                switch (binding.getValue().toLowerCase()) {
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

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    editText.setTextAlignment(align);
                }
            } break;
            case 4:
                try {
                    // Height and width are given in dp, and 0 means the default size chosen in
                    // buildLayoutParams.
                    height = Integer.parseInt(binding.getValue());
                    buildLayoutParams();
                } catch(Exception ex) {
                }
                break;
            case 5:
                try {
                    width = Integer.parseInt(binding.getValue());
                } catch(Exception ex) {
                }
                // This runs even when parsing failed, so the margins are still re-applied with the
                // previous width.
                buildLayoutParams();
                break;

            case 11:
                try {
                    // The value is only stored here. It shows up the next time buildBorder runs,
                    // which happens when the background color binding (id 6) arrives.
                    border_radius = Integer.parseInt(binding.getValue());
                } catch(Exception ex) {
                }
                break;
            case 12:
                try {
                // The value is an image id passed to Logix.getImage, and the loaded bitmap
                // replaces the icon shown while the text is readable.
                int resId = Integer.parseInt(binding.getValue());

                Logix.getInstance().getImage(resId, new ICallback() {
                    @Override
                    public void success(final Object response) {
                        icon_open = new BitmapDrawable(mContext.getResources(), (Bitmap) response);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                drawImage();
                            }
                        });
                    }

                    @Override
                    public void failure() {

                    }
                });

                } catch(Exception ex) {
                }
                break;
            case 13:
                try {
                    int resId = Integer.parseInt(binding.getValue());

                    Logix.getInstance().getImage(resId, new ICallback() {
                        @Override
                        public void success(final Object response) {
                            // This works like id 12, but for the icon shown while the text is
                            // masked.
                            icon_close = new BitmapDrawable(mContext.getResources(), (Bitmap) response);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawImage();
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });


                } catch(Exception ex) {
                }
                break;
            case 14:
                try {
                    editText.setHint(binding.getValue());
                } catch(Exception ex) {
                }
                break;

            case 0:
                setPadding(binding.getValue());
                break;
        }
    }

    /**
     * Builds a rectangle drawable with the current stroke, corner radius and fill, and makes it
     * the background of the whole view. Before API 16 setBackground does not exist, so only the
     * flat fill color is applied and the corners stay square.
     */
    private void buildBorder() {
        border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setStroke(border_width, border_color);
        border.setCornerRadius(border_radius);
        border.setColor(background_color);


        if (android.os.Build.VERSION.SDK_INT >= 16) {
            mView.setBackground(border);
        } else {
            mView.setBackgroundColor(background_color);
        }
    }

    private void buildLayoutParams() {
        // A size of 0 becomes -2 (WRAP_CONTENT) for height and -1 (MATCH_PARENT) for width. Other
        // values are converted from dp to pixels.
        int h = height == 0 ? -2 :  Visual.dptopx(mContext.getResources(), height);
        int w = width == 0 ? -1 : Visual.dptopx(mContext.getResources(), width);


        // The cast requires LinearLayout params or none at all. Existing params are kept and only
        // their margins are updated, while w and h are used when new params are created here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(w, h);
        }

        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(layoutParams);
    }

    /**
     * The icon is picked from pass_open, and a null icon clears the image.
     */
    private void drawImage() {
        if (pass_open) {
            imageView.setImageDrawable(icon_open);
        } else {
            imageView.setImageDrawable(icon_close);
        }
    }

    @Override
    public String getField(int id) {
        return editText.getEditableText().toString();
    }

    @Override
    public void failBinding(Binding binding) {

    }
}
