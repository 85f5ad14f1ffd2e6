/*
 * Wraps an Android LinearLayout as a configurable element whose look is driven by numbered
 * bindings. The constructor creates the view, then init wires click events to the action manager.
 * setBindingValue parses each binding string into fields. Color and gradient bindings rebuild the
 * background through buildBorder, which then reapplies layout params. Alignment, margin, width and
 * weight bindings call buildLayoutParams directly. buildLayoutParams only adjusts params a parent
 * has already attached, as LinearLayout gravity or as RelativeLayout rules. addChild gives
 * weighted LinearLayout children zero-size params along this layout's orientation before adding
 * their views.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.orhanobut.logger.Logger;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.Visual;

public class LinearLayout extends ExtElement {

  private final android.widget.LinearLayout linear;
  private View.OnClickListener touchListener = null;
  /**
   * Height in pixels after dp conversion; buildLayoutParams treats 0 as WRAP_CONTENT.
   */
  private int height;
  /**
   * Gravity flags ORed into LinearLayout params; 0 adds no bits until binding 2 or 3 picks a
   * value.
   */
  private Integer horizontalGravity = 0, verticalGravity = 0;
  /**
   * Any positive value gives WRAP_CONTENT width in buildLayoutParams, and 0 or less gives
   * MATCH_PARENT.
   */
  private int widthWrapContent = 0;
  private int background_color;
  private int border_top_color;
  private int border_bottom_color;
  private int border_top_width;
  private int border_bottom_width;
  private int orientation = android.widget.LinearLayout.VERTICAL;
  /**
   * Read by the parent in addChild, not applied to this view's own params; 0 or less means
   * unweighted.
   */
  private int weight;
  private static final String TAG = "LinearLayout";
  /**
   * Both must be non-null before buildBorder draws a top-to-bottom gradient; they stay null until
   * bindings 19 and 20 arrive.
   */
  private Integer gradientTopColor, gradientBottomColor;

  public LinearLayout(Context context, Element element, Configuration configuration) {
    super(context, element, configuration);
    linear = new android.widget.LinearLayout(context);
    mView = linear;
    // The view and the orientation field start vertical until binding 9 sets them. addChild reads
    // the field, not the view.
    linear.setOrientation(android.widget.LinearLayout.VERTICAL);
    linear.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    linear.setFocusableInTouchMode(false);
    linear.setClickable(true);
    init();
  }

  /**
   * Calls the base class first, then reads the binding's string through getData and switches on
   * the binding id; ids not listed are ignored. Most cases swallow parse failures and keep the
   * previous value.
   */
  @Override
  public void setBindingValue(final int id, final Binding binding, Dataset dataset) {
    super.setBindingValue(id, binding, dataset);
    final String value = getData(binding, dataset);
    switch (id) {
      case 0: // padding
        setPadding(value);
        break;
      case 1: // margin
        setMargins(value);
        buildLayoutParams();
        break;
      case 2: // vertical align
        // A null value leaves alignment and layout params untouched.
        if (value == null) break;
        switch (value) {
          case "1":
            // A "0" or unknown value keeps the previous alignment.
            verticalGravity = Gravity.TOP;
            // Both the gravity and the relative rule are stored so buildLayoutParams can use
            // whichever fits the parent's params type.
            setVerticalRelativeAlign(RelativeLayout.ALIGN_PARENT_TOP);
            break;
          case "2":
            verticalGravity = Gravity.CENTER_VERTICAL;
            setVerticalRelativeAlign(RelativeLayout.CENTER_IN_PARENT);
            break;
          case "3":
            verticalGravity = Gravity.BOTTOM;
            setVerticalRelativeAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
            break;
          case "0":
          default:
            break;
        }
        buildLayoutParams();
        break;
      case 3: // horizontal align
        if (value == null) break;
        switch (value) {
          case "1":
            horizontalGravity = Gravity.START;
            setHorizontalRelativeAlign(RelativeLayout.ALIGN_PARENT_LEFT);
            break;
          case "2":
            horizontalGravity = Gravity.CENTER_HORIZONTAL;
            setHorizontalRelativeAlign(RelativeLayout.CENTER_IN_PARENT);
            break;
          case "3":
            horizontalGravity = Gravity.END;
            setHorizontalRelativeAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
            break;
          case "0":
          default:
            break;
        }
        buildLayoutParams();
        break;
      case 4: // border top width
        try
        {
          // The dp result is rounded to whole pixels. No redraw happens here, so the width only
          // shows at the next buildBorder call from a color or gradient binding.
          border_top_width = Math.round((Visual.dptopx(mContext.getResources(), Float.parseFloat(value))));

        }
        catch (Exception e)
        {

        }
        break;

      case 5: // border top color
        try
        {
          // The value is hex without the leading '#', e.g. "FF0000" becomes "#FF0000" for
          // Color.parseColor. A null or malformed value throws and keeps the old color.
          border_top_color = Color.parseColor("#" + value.trim());
          buildBorder();
        }
        catch (Exception e)
        {

        }
        break;
      case 6: // background color
        try
        {
          background_color = Color.parseColor("#" + value.trim());
          buildBorder();
        }
        catch (Exception e)
        {

        }
        break;
      case 7: // border bottom width
        try
        {
          border_bottom_width = Math.round((Visual.dptopx(mContext.getResources(), Float.parseFloat(value))));

        }
        catch (Exception e)
        {

        }
        break;
      case 8: // border bottom color
        try
        {
          border_bottom_color = Color.parseColor("#" + value.trim());
          buildBorder();
        }
        catch (Exception e)
        {

        }
        break;
      case 9: // orientation
        try
        {
          // Switching on a null string throws, and the catch falls back to vertical, the same as
          // an unknown value.
          switch (value){

            case "1":
              orientation = android.widget.LinearLayout.VERTICAL;
              linear.setOrientation(orientation);
              break;
            case "2":
              orientation = android.widget.LinearLayout.HORIZONTAL;
              linear.setOrientation(orientation);
              break;
            default:
              orientation = android.widget.LinearLayout.VERTICAL;
              linear.setOrientation(orientation);
              break;
          }
        }
        catch (Exception e)
        {orientation = android.widget.LinearLayout.VERTICAL;
          linear.setOrientation(orientation);
        }
        break;
      case 11: // height
        try {
          // Only the stored pixel height changes; it takes effect when a later binding triggers
          // buildLayoutParams. A null or non-integer value is ignored.
          setHeight(Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
        }
        break;
      case 13: // width wrap content
        try {
          // Unparseable input resets the field to 0, which gives MATCH_PARENT width.
          widthWrapContent = (Integer.parseInt(value));
        } catch (Exception e) {
          widthWrapContent = 0;
        }
        buildLayoutParams();
        break;
      case 16: // visibility
        try {
          final int mode = Integer.parseInt(value);
          // Only 1 shows the view; any other number hides it with GONE so it takes no space, while
          // unparseable input shows it.
          linear.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
          linear.setVisibility(View.VISIBLE);
        }
        break;
      case 17: // content gravity
        try {
          // "0" and unknown values keep the current gravity; a null value throws and is swallowed.
          switch (value){
            case "0":
              break;
            case "1":
              linear.setGravity(Gravity.CENTER);
              break;
            case "2":
              linear.setGravity(Gravity.CENTER_VERTICAL);
              break;
            case "3":
              linear.setGravity(Gravity.CENTER_HORIZONTAL);
              break;
            case "4":
              linear.setGravity(Gravity.END);
              break;
            case "5":
              linear.setGravity(8388611);
              break;
          }
        }
        catch (Exception e){}
        break;
      case 19: { // gradient top color
        try {
          // Each end rebuilds the background right away, but the gradient appears only once both
          // ends are set.
          int color = Color.parseColor("#".concat(value));
          setGradientTopColor(color);
        } catch (Exception ignored) {
        }
        break;
      }
      case 20: { // gradient bottom color
        try {
          int color = Color.parseColor("#".concat(value));
          setGradientBottomColor(color);
        } catch (Exception ignored) {
        }
        break;
      }
      case 22: { // weight
        try {
          // A parse failure resets the weight to 0, which addChild treats as unweighted.
          int index = Integer.parseInt(value);
          setWeight(index);
        } catch (Exception e) {
          setWeight(0);
          e.printStackTrace();
        }
        break;
      }
    }
  }

  @Override
  public void failBinding(Binding binding) {

  }

  /**
   * Reapplies size, margins, padding and alignment to params a parent has already attached. When
   * the view has no params yet, or they are neither type, nothing changes. Exceptions are logged
   * rather than thrown.
   */
  private void buildLayoutParams(){
    try {
      // The local copy lets 0 become WRAP_CONTENT without overwriting the stored height.
      int height = this.height;
      if (this.height == 0)
        height = ViewGroup.LayoutParams.WRAP_CONTENT;


      if (mView.getLayoutParams() != null) {
        if (mView.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) {
          android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();
          params.height = height;
          params.width = widthWrapContent > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

          params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
          mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

          // With vertical "2" and horizontal "2" this yields CENTER_VERTICAL | CENTER_HORIZONTAL;
          // a side left at 0 contributes nothing.
          params.gravity = horizontalGravity | verticalGravity;

          // The params were edited in place, so they are set again and layout is requested for the
          // parent to pick up the change.
          linear.setLayoutParams(params);
          linear.requestLayout();
        } else
          if (mView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mView.getLayoutParams();
            params.height = height;
            params.width = widthWrapContent > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

            params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

            // In a RelativeLayout the alignment comes from rules, not from gravity. Top and bottom
            // rules are cleared before the vertical rule is added, and left and right rules before
            // the horizontal one; other rules are only added.
            if (getVerticalRelativeAlign() != null) {
              params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
              params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
              params.addRule(getVerticalRelativeAlign());
            }
            if (getHorizontalRelativeAlign() != null) {
              params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
              params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
              params.addRule(getHorizontalRelativeAlign());
            }

            linear.setLayoutParams(params);
            linear.requestLayout();
        }
      }
    }catch (Exception e){
      Logger.d("MARGIN_LINIAR_ERR", e.getMessage());
    }
  }

  /**
   * Picks one border color for buildBorderDrawable: the bottom color when a bottom width is set,
   * otherwise the top color when a top width is set, otherwise the background color. For example,
   * top width 2 and bottom width 0 with a red top color gives red. The drawable becomes the
   * background and layout params are reapplied.
   */
  private void  buildBorder () {
    int bottomBorder = background_color;
    if (border_bottom_width > 0) {
      bottomBorder = border_bottom_color;
    } else if (border_top_width > 0) {
      bottomBorder = border_top_color;
    }

    GradientDrawable.Orientation orientation = null;
    int[] colors = null;
    // With only one gradient end set, the orientation and colors stay null and are passed that
    // way.
    if (gradientBottomColor != null && gradientTopColor != null) {
      orientation = GradientDrawable.Orientation.TOP_BOTTOM;
      colors = new int[]{gradientTopColor, gradientBottomColor};
    }

    Drawable border = buildBorderDrawable(background_color, bottomBorder,
            0, border_top_width, 0, border_bottom_width, orientation, colors);
    linear.setBackground(border);

    buildLayoutParams();
  }

  /**
   * Calls the base class, then for a LinearLayout child with positive weight replaces its params
   * with weighted ones before adding its view. A child whose view is null is not added.
   */
  @Override
  public void addChild(ExtElement child) {
    super.addChild(child);
    View childView = child.getView();
    if (child instanceof LinearLayout){
      LinearLayout linearLayoutChild = (LinearLayout) child;
      if (linearLayoutChild.weight > 0){
        // The child's existing params, if any, must be LinearLayout params or this cast throws;
        // their margins are copied to the new params.
        android.widget.LinearLayout.LayoutParams currentLayoutParams = (android.widget.LinearLayout.LayoutParams) childView.getLayoutParams();
        android.widget.LinearLayout.LayoutParams newLayoutParams;
        // The size along the orientation is 0 so the weight shares out the space; horizontal gives
        // width 0 and WRAP_CONTENT height. The orientation field is read at call time, so binding
        // 9 must arrive before children are added.
        if (orientation == android.widget.LinearLayout.HORIZONTAL) newLayoutParams = new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        else newLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        newLayoutParams.weight = linearLayoutChild.weight;
        if (currentLayoutParams != null) newLayoutParams.setMargins(currentLayoutParams.leftMargin, currentLayoutParams.topMargin, currentLayoutParams.rightMargin, currentLayoutParams.bottomMargin);
        childView.setLayoutParams(newLayoutParams);
        childView.requestLayout();
      }
    }
    if (childView != null) {
      linear.addView(childView);
    }
  }

  @Override
  public int getAlign() {
    return mAlign;
  }

  @Override
  void init() {
    for (final Event event : mConfiguration.getEventsList()) {
      switch (event.getType()) {
        case 0: // click
          touchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Passes that event's action list, with this element, to the action manager on each
              // click.
              Logix.getInstance().getActionManager().putActions(event.getActionsList(), LinearLayout.this);
            }
          };
          mView.setOnClickListener(touchListener);
          break;
      }
    }
  }

  @Override
  public void setLayotParams(ViewGroup.MarginLayoutParams params) {
    super.setLayotParams(params);
    if (params instanceof RelativeLayout.LayoutParams) {
      ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    linear.setLayoutParams(params);
  }

  @Override
  public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
    mView.setLayoutParams(layoutParams);
    buildLayoutParams();
  }

  private void setHeight(int height) {
    this.height = Visual.dptopx(mContext.getResources(), height);
  }

  private void setGradientTopColor(int gradientTopColor) {
    this.gradientTopColor = gradientTopColor;
    buildBorder();
  }

  private void setGradientBottomColor(int gradientBottomColor) {
    this.gradientBottomColor = gradientBottomColor;
    buildBorder();
  }

  /**
   * The rebuild does not put the weight on this view's params; the parent's addChild applies it.
   */
  private void setWeight(int weight) {
    this.weight = weight;
    buildLayoutParams();
  }
}
