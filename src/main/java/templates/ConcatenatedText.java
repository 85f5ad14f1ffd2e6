/*
 * Shows one TextView whose text joins the styled fragments of child Label elements. Each Label
 * added becomes a SpannableString, and the whole list is re-joined into the view after every add.
 * Numbered bindings set padding, margins, relative alignment, text alignment, size, background,
 * top and bottom borders, link handling, maximum lines and text size. The raw padding and margin
 * strings are kept so setBorder can reapply them after it replaces the background. The constructor
 * runs init, which creates the label, saves its default movement method and wires click events,
 * all before any binding or child can arrive.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.CustomTypefaceSpan;
import ru.selnetec.utils.Visual;

/**
 * Шаблон текста из набора вложенных текстовых элементов.
 * Переопределяет способ инициализации дочерних шаблонов, и
 * обеспечивает склеивание дочерних шаблонов в единый стилизованный текст.
 */
public class ConcatenatedText extends ExtElement {
    /**
     * Also stored in mView, so base-class and layout code act on this TextView.
     */
    private TextView label;

    /**
     * Holds fragments in the order addChild received them; the list is only appended to.
     */
    private List<SpannableString> childTexts;

    // поля для хранения границ
    private int backgroundColor;
    /**
     * Both border widths are stored after Visual.dptopx. setBorder uses one colour for the
     * drawable: the top colour when the top width is positive, otherwise the bottom colour.
     */
    private int borderTopColor;
    private int borderTopWidth;
    private int borderBottomWidth;
    private int borderBottomColor;
    /**
     * Binding 15 enables link clicks only for this exact value.
     */
    private static final int HREF_EXIST = 1;
    private boolean IsHrefExist;
    /**
     * Captured in init before any change, so turning links off restores the label's original
     * behaviour.
     */
    private MovementMethod mDefaultMovementMethod;
    /**
     * Zero means no explicit size; width -1 means WRAP_CONTENT.
     */
    private int height;
    private int width;

    /**
     * Both hold RelativeLayout rule verbs, or 0 when no alignment is set.
     */
    private int vAlign;
    private int hAlign;
    /**
     * Raw binding strings, reapplied by setBorder each time it replaces the background.
     */
    private String padding;
    private String margin;

    public ConcatenatedText(Context context, Element template, Configuration configuration) {
        super(context, template, configuration);
        init();
    }

    @Override
    void init() {
        label = new TextView(mContext);
        mDefaultMovementMethod = label.getMovementMethod();
        mView = label;
        childTexts = new ArrayList<>();

        // Only event type 0 gets a click listener; with several such events the last one wins,
        // since setOnClickListener replaces the previous listener.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0: {
                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Queues the event's actions with this element as their source.
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), ConcatenatedText.this);
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
        super.setBindingValue(type, binding, dataset);
        String value = getData(binding, dataset);
        // Type codes: 0 padding, 1 margins, 2 vertical, 3 horizontal, 4 text alignment, 6
        // background, 7 height, 8 width, 9 and 10 top border width and colour, 12 and 13 bottom
        // border width and colour, 15 links, 16 max lines, 17 text size.
        switch (type) {
            case 0: {
                padding = value;
                setPadding(value);
                break;
            }
            case 1: {
                margin = value;
                setMargins(value);
                break;
            }
            case 2: {
                // A switch on a null String throws NullPointerException, so null is filtered
                // first.
                if (value == null) break;
                switch (value) {
                    case "0":
                        break;
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        vAlign = RelativeLayout.ALIGN_PARENT_TOP;
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        vAlign = RelativeLayout.CENTER_IN_PARENT;
                        // Only vertical centring also sets the text's own gravity.
                        label.setGravity(Gravity.CENTER_VERTICAL);
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        vAlign = RelativeLayout.ALIGN_PARENT_BOTTOM;
                        break;
                }
                break;
            }
            case 3: {
                if (value == null) break;
                // Both are cleared first, so "0" or an unknown code leaves no horizontal rule, and
                // buildLayoutParams then adds no rules.
                mAlign = 0;
                hAlign = 0;
                switch (value) {
                    case "0":
                        break;
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        hAlign = RelativeLayout.ALIGN_PARENT_LEFT;
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        hAlign = RelativeLayout.CENTER_IN_PARENT;
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hAlign = RelativeLayout.ALIGN_PARENT_RIGHT;
                        break;
                }
                break;
            }
            case 4: {
                if (value == null) break;
                // Any code other than "1" to "3", including "0", centres the text.
                switch (value.toLowerCase()) {
                    case "1": {
                        label.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
                        break;
                    }
                    case "2": {
                        label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        break;
                    }
                    case "3": {
                        label.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                        break;
                    }
                    default: {
                        label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        break;
                    }
                }
                break;
            }
            case 6: {
                try {
                    // A new background colour rebuilds the whole border drawable.
                    backgroundColor = Color.parseColor("#" + value);
                    setBorder();
                } catch (Exception ignored) {
                }
                break;
            }
            case 7: {
                try {
                    height = Integer.parseInt(value);
                    // The current params may be null; buildLayoutParams then falls back to new
                    // LinearLayout params.
                    buildLayoutParams(label.getLayoutParams());
                } catch (Exception ignored) {
                }
                break;
            }
            case 8: {
                try {
                    width = Integer.parseInt(value);
                    buildLayoutParams(label.getLayoutParams());
                } catch (Exception ignored) {
                }
                break;
            }
            case 9: {
                try {
                    // The value is rounded before conversion, so "1.6" becomes 2. Widths are only
                    // drawn once a colour or background binding calls setBorder.
                    borderTopWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(value)));
                } catch (Exception ignored) {
                }
                break;
            }
            case 10: {
                try {
                    borderTopColor = Color.parseColor("#" + value);
                    setBorder();
                } catch (Exception ignored) {
                }
                break;
            }
            case 12: {
                try {
                    borderBottomWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(value)));
                } catch (Exception ignored) {
                }
                break;
            }
            case 13: {
                try {
                    borderBottomColor = Color.parseColor("#" + value);
                    setBorder();
                } catch (Exception ignored) {
                }
                break;
            }
            case 15: {
                try {
                    // Unparsable text disables links rather than keeping the previous state.
                    Integer isHrefExist = Integer.parseInt(value);
                    setIsHrefExist(isHrefExist);
                } catch (Exception e) {
                    setIsHrefExist(0);
                }
                break;
            }
            case 16: {
                try {
                    // Zero is ignored by setMaxLines. A non-numeric value is only logged.
                    int maxLines = Integer.parseInt(value);
                    setMaxLines(maxLines);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 17: {
                // Sets a fixed 14sp size; the bound value is not read.
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                break;
            }
        }
    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Width 200 becomes dptopx(200). Width -1 first goes through dptopx, and is then
        // overridden below with WRAP_CONTENT.
        int newWidth = width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Visual.dptopx(mContext.getResources(), width);
        int newHeight = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Visual.dptopx(mContext.getResources(), height);
        if (width == -1){
            newWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams params = layoutParams;
        // The params come from the argument first, then the view's current params, then new
        // LinearLayout params built with the computed size.
        if (params == null) {
            params = mView.getLayoutParams();
            if (params == null) {
                params = new LinearLayout.LayoutParams(newWidth, newHeight);
            }
        }

        params.width = newWidth;
        params.height = newHeight;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        }
        if (params instanceof RelativeLayout.LayoutParams) {
            // Rules are added only when a horizontal alignment is set; the vertical rule is added
            // alongside it.
            if (hAlign > 0) {
                ((RelativeLayout.LayoutParams) params).addRule(hAlign);
                ((RelativeLayout.LayoutParams) params).addRule(vAlign);
            }
        }
        mView.setLayoutParams(params);
    }

    private void setBorder() {
        // Left and right widths are passed as 0, so only top and bottom borders are drawn.
        Drawable border = buildBorderDrawable(backgroundColor, borderTopWidth > 0 ? borderTopColor : borderBottomColor, 0, borderTopWidth, 0, borderBottomWidth);

        mView.setBackground(border);
        // Padding and margins are reapplied from the stored strings after the background is
        // swapped.
        setPadding(padding);
        setMargins(margin);
        buildLayoutParams();
    }

    /**
     * Unlike the public overload, this leaves width and height alone. When no params exist it
     * creates MATCH_PARENT by WRAP_CONTENT LinearLayout params, and it always requests a new
     * layout pass.
     */
    private void buildLayoutParams() {
        if (this.mView.getLayoutParams() == null) {
            LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearParam.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(linearParam);
        } else if (this.mView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams linearParam = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
            linearParam.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(linearParam);
        }
        mView.requestLayout();
    }

    /**
     * Сохраняет фрагмент для последующего объединения в цепочку.
     * Если фрагмент является текстовой меткой (Label), его стилизованный текст
     * добавляется в цепочку и объединяется с остальными.
     *
     * @param view Дочерний текстовый фрагмент.
     */
    @Override
    public void addChild(final ExtElement view) {
        super.addChild(view);
        // Only Label children add text; other children reach the base class only.
        if (view instanceof Label) {
            childTexts.add(createSpan(((Label) view).getTextWithStyle()));
            // The full text is rebuilt after every add, so n children cause n joins.
            joinText();
        }
    }

    /**
     * Создание цепочки Span'ов с учетом стиля из переданного объекта.
     *
     * @param textWithStyle Словарь со настройками стиля
     * @return Построенный Span для вставки в строку.
     */
    private SpannableString createSpan(HashMap textWithStyle) {
        SpannableString text;
        try {
            text = new SpannableString((CharSequence) textWithStyle.get("text"));
            // The map supplies "text", "size", "face" and "color". The relative size is the ratio
            // to the label's current text size, so size 28 on a 14px label gives 2.0. A missing or
            // wrongly typed entry throws, and the fragment becomes an empty string that still
            // keeps its place in the list.
            text.setSpan(new RelativeSizeSpan((Float) textWithStyle.get("size") / label.getTextSize()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The family name is empty; the Typeface from the map defines the face.
            text.setSpan(new CustomTypefaceSpan("", (Typeface) textWithStyle.get("face")), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan((Integer) textWithStyle.get("color")), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
            text = new SpannableString("");
        }
        return text;
    }

    /**
     * Объеденение цепочек текста в единый текст.
     */
    private void joinText() {
        // TextUtils.concat keeps each fragment's spans. An empty list yields an empty text.
        CharSequence concatenatedText = "";
        for (CharSequence delimiter : childTexts) {
            concatenatedText = TextUtils.concat(concatenatedText, delimiter);
        }
        label.setText(concatenatedText);
    }

    @Override
    public String getField(int key) {
        // Only key 5 is overridden; it returns the visible text without its styling.
        String value = super.getField(key);
        switch (key) {
            case 5: {
                value = label.getText().toString();
                break;
            }
        }
        return value;
    }

    private void setIsHrefExist(int isHrefExist) {
        this.IsHrefExist = isHrefExist == HREF_EXIST;
        invalidate();
    }

    /**
     * Applies the movement method for the current link flag; despite its name, it does not redraw
     * the view.
     */
    private void invalidate() {
        if (this.IsHrefExist) {
            label.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            label.setMovementMethod(mDefaultMovementMethod);
        }
    }

    private void setMaxLines(int lines){
        // Zero leaves the existing line limit. Any other count also ellipsizes the text at the
        // end.
        if(lines!=0) {
            label.setMaxLines(lines);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
