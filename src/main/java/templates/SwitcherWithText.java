/*
 * Presents a segmented control whose segments come from child Button elements. init inflates the
 * layout and ties a click on any segment to the actions of the first event when that event has
 * type 1. setBindingValue resolves each value through getData and applies it by field number,
 * swallowing parse errors so a bad value leaves the earlier state. Selection, selector colour,
 * border colour and radius go straight to the group, while font settings wait in fields for
 * addChild.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;

import co.ceryle.segmentedbutton.SegmentedButton;
import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

class SwitcherWithText extends ExtElement {

    private SegmentedButtonGroup switcher;
    private Float fontSize;
    private Integer fontColor;
    private Typeface fontFamily;
    private Integer selectedIndex;
    private Integer activeBackgroundColor;
    private Integer activeTextColor;
    private int borderWidth;
    private int borderColor;
    private Integer borderRadius;

    public SwitcherWithText(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        this.init();
    }

    @Override
    void init() {
        // mView must exist before initViews looks up the group inside it.
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.switcher_segment, null);
        initViews();
    }

    private void initViews() {
        this.switcher = (SegmentedButtonGroup) mView.findViewById(R.id.segmet_control_group);

        // Only the first configured event is considered
        Iterator<Event> iterator = mConfiguration.getEventsList().iterator();
        if (iterator.hasNext()) {
            final Event event = iterator.next();
            if (event.getType() == 1) {
                List<Action> actionList = event.getActionsList();
                final ArrayList<Action> actionArrayList = new ArrayList(actionList);
                switcher.setOnClickedButtonPosition(new SegmentedButtonGroup.OnClickedButtonPosition() {
                    public void onClickedButtonPosition(int position) {
                        // The clicked position is not passed on; the same actions are queued
                        // whichever segment is pressed, with this element as their source.
                        Logix.getInstance().getActionManager().putActions(actionArrayList, SwitcherWithText.this);
                    }
                });
            }
        }
    }

    @Override
    public void setBindingValue(int bindingField, Binding binding, Dataset dataset) {
        // Resolved once through getData with the dataset, before the field switch.
        String value = getData(binding, dataset);
        // Fields 2 and 9, and any other unlisted number, fall through without effect.
        switch (bindingField) {
            case 0:
                try {
                    setPadding(value);
                } catch (Exception e) {

                }
                break;
            case 1:
                try {
                    // The margins go onto the switcher group's own params, not onto mView.
                    setMargins(value);
                    buildLayoutParams();
                } catch (Exception e) {

                }
                break;
            case 3:
                try {
                    this.setFontSize(Float.parseFloat(value));
                } catch (Exception e) {

                }
                break;
            case 4:
                try {
                    // Colours are hex without the hash, e.g. 3366CC becomes #3366CC.
                    this.setFontColor(Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            case 5:
                try {
                    this.setFontFamily(FontBuilder.load(value, mContext));
                } catch (Exception e) {

                }
                break;
            case 6:
                try {
                    // An integer index; e.g. 2 selects the third segment, with animation.
                    this.setSelectedIndex(Integer.parseInt(value));
                } catch (Exception e) {

                }
                break;
            case 7:
                try {
                    this.setActiveBackgroundColor(Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            case 8:
                try {
                    this.setActiveTextColor(Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            case 10:
                try {
                    // Fractional widths are rounded, e.g. 2.5 becomes 3.
                    this.setBorderWidth(Math.round(Float.parseFloat(value)));
                } catch (Exception e) {

                }
                break;
            case 11:
                try {
                    this.setBorderColor(Color.parseColor("#"+value));
                }catch (Exception e){

                }
                break;
            case 12:
                try {
                    this.setBorderRadius(Integer.parseInt(value));
                }
                catch (Exception e){

                }
                break;
        }
    }

    private void buildLayoutParams() {
        // Existing params must be LinearLayout params; otherwise it starts from WRAP_CONTENT in
        // both directions.
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) this.switcher.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        this.switcher.setLayoutParams(layoutParams);
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public void setFontFamily(Typeface fontFamily) {
        this.fontFamily = fontFamily;
    }

    @Override
    public void addChild(ExtElement element) {
        super.addChild(element);

        // Each child's view must be a Button for this cast; a null view adds no segment, although
        // the child is still added to the element.
        android.widget.Button button = (android.widget.Button) element.getView();
        if (button != null) {
            SegmentedButton segmentButton = new SegmentedButton(mContext);
            // Only the text is copied from the Button; caps are turned off so the text shows as
            // given.
            segmentButton.setText(button.getText());
            segmentButton.setAllCaps(false);
            // Font color and size are applied only when bound before children are added; unset
            // values keep the segment defaults. The font setters only store
            // values, so later changes do not restyle existing segments.
            if (this.fontColor != null) {
                segmentButton.setTextColor(this.fontColor);
            }
            // The typeface is set every time, even when no font binding has arrived yet.
            segmentButton.setTypeface(this.fontFamily);
            if (this.fontSize != null) {
                segmentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
            }

            this.switcher.addView(segmentButton);
        }
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // The index is also written back to field 6 as a string, then the group moves to that
        // position with animation.
        this.setField(6, Integer.toString(index));
        this.switcher.setPosition(index, true);
    }

    public void setActiveBackgroundColor(int activeBackgroundColor) {
        this.activeBackgroundColor = activeBackgroundColor;
        this.switcher.setSelectorColor(activeBackgroundColor);
    }

    public void setActiveTextColor(int activeTextColor) {
        this.activeTextColor = activeTextColor;
    }

    @Override
    public void failBinding(Binding binding) {
        return;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        // Colour and radius reach the group at once, unlike border width, which is only kept in
        // its field.
        switcher.setBorderColor(color);
    }

    public void setBorderRadius(int radius) {
        this.borderRadius = radius;
        switcher.setRadius(radius);
    }
}
