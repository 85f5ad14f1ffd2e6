/*
 * Implements a horizontal stepped slider: a radio group of equally weighted buttons, one per key,
 * each drawn as a small point on a connecting line, with a row of text labels and an image overlay
 * that marks the selected point. Configuration arrives through setBindingValue, which routes each
 * binding key to a setter. Most setters store their value and call invalidate. The first time
 * keys, panel color, point color and point width are all known, invalidate builds the buttons;
 * after that it only re-places the overlay and the drag listener. Labels are built separately once
 * font family, size and color are all set. The selection changes either when a button is checked
 * or when the user drags from the active point, which animates the overlay one step and then
 * stores the new key, writes it to field 3 and queues the change actions.
 */
package templates;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

/**
 * Extends ExtElement, which supplies mView, mContext, the margin fields, setField and getData used
 * below.
 */
class DiscreteSliderBar extends ExtElement {
   /**
    * Fallback for the width binding, used when its value does not parse; setBindingValue writes
    * the same 40 as a literal.
    */
   public static final int SLIDER_POINT_WIDTH_DEFAULT = 40;
   /**
    * Equals the -100 written directly as the horizontal inset in getLayerBackground.
    */
   public static final int MAX_OFFSET = -100;
   private static final java.lang.String TAG = "DiscreteSliderBar";
   /**
    * Ratio of the active point diameter to the small point diameter; setSliderActivePointWidth
    * uses the same 1.8 as a literal.
    */
   private static final float SLIDER_SMALL_POINT_KOEF = 1.8f;
   /**
    * Ratio of the active point diameter to the line height; setSliderActivePointWidth uses the
    * same 3 as a literal.
    */
   private static final int SLIDER_LINE_KOEF = 3;
   /**
    * Binding keys 0 to 13, matched by the case labels of setBindingValue and getField.
    */
   private static final int PADDING = 0;
   private static final int MARGIN = 1;
   private static final int SEPARATOR = 2;
   private static final int SELECTED_ID = 3;
   private static final int KEYS = 4;
   private static final int VALUE = 5;
   private static final int BACKGROUND_COLOR = 6;
   private static final int SLIDER_PANEL_BG_COLOR = 7;
   private static final int SLIDER_POINT_COLOR = 8;
   private static final int SLIDER_POINT_WIDTH = 9;
   private static final int FONT_FAMILY = 10;
   private static final int FONT_SIZE = 11;
   private static final int FONT_COLOR = 12;
   private static final int SELECTED_VALUE = 13;
   private android.widget.LinearLayout mDescriptions;
   private android.widget.RadioGroup mRadioButtonGroup;
   private android.widget.ImageView mImageActive;
   /**
    * Stays null until a non-empty keys string is parsed; invalidate does nothing while it is null
    * or empty.
    */
   private List<java.lang.String> mKeysList;
   private List<java.lang.String> mValuesList;
   /**
    * A regular expression for String.split; the default splits on a literal pipe character.
    */
   private java.lang.String mSeparator = "\\|";

   private java.lang.Integer mBackgroundColor;
   private java.lang.Integer mPanelBackgroundColor;
   /**
    * Active point diameter in pixels; buttons are not built while it is null.
    */
   private java.lang.Integer mSliderActivePointWidth;
   private java.lang.Integer mPointColor;
   private android.graphics.Typeface mFontFamily;
   private java.lang.Float mFontSize;
   private java.lang.Integer mFontColor;
   private java.lang.String mKeys;
   private java.lang.String mSelectedId;
   private java.lang.String mValues;
   /**
    * Stored by binding key 13, but getField answers that key from mDataValues instead.
    */
   private int mSelectedValue;
   /**
    * Maps each key to its description text, filled in key order while the buttons are built.
    */
   private LinkedHashMap<java.lang.String, java.lang.String> mDataValues = new LinkedHashMap();
   /**
    * Measured button widths, recorded once by fillRadioBtnsXPosition.
    */
   private List<java.lang.Integer> mRadioBtnsWidthPositionList = new ArrayList();

   /**
    * Stroke width of the connecting line, in pixels.
    */
   private int mSliderLineHeight;

   private List<ru.selnetec.configuration.proto.Action> mActionListChange;

   /**
    * Small point diameter in pixels, which is also the overlay's left margin at the first
    * position.
    */
   private int mSliderPointWidth;
   /**
    * Set on finger down and cleared on release, so a release without a matching press does not
    * move the slider.
    */
   private boolean mBtnPressedDown = false;

   /**
    * Attached only to the button of the selected key, so only the active point can be dragged.
    */
   private android.view.View.OnTouchListener mActiveRbtnTouchListener;

   public DiscreteSliderBar(android.content.Context context, Element element, Configuration configuration) {
      super(context, element, configuration);
      this.init();
   }

   /**
    * Must run from the constructor before any binding arrives, because the setters use the views
    * found here.
    */
   void init() {
      android.view.LayoutInflater inflater = (android.view.LayoutInflater)this.mContext.getSystemService("layout_inflater");
      this.mView = inflater.inflate(ru.selnetec.lk.R.layout.discrete_seek_bar, (android.view.ViewGroup)null, false);
      this.mRadioButtonGroup = (android.widget.RadioGroup)this.mView.findViewById(ru.selnetec.lk.R.id.discrete_bar);
      this.mDescriptions = (android.widget.LinearLayout)this.mView.findViewById(ru.selnetec.lk.R.id.descriptions);
      this.mImageActive = (ImageView)this.mView.findViewById(ru.selnetec.lk.R.id.active_rbtn_front);
      // Event type 1 selects the actions queued whenever the selection changes.
      this.mActionListChange = this.getActionsByEventType(1);
      this.mActiveRbtnTouchListener = new View.OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            // Runs on every touch, but widths are recorded only while the list is still empty.
            DiscreteSliderBar.this.fillRadioBtnsXPosition();
            switch(event.getAction()) {
            // MotionEvent.ACTION_DOWN.
            case 0:
               DiscreteSliderBar.this.setBtnPressedDown(true);
               break;
            // ACTION_UP: x is relative to the touched button, so a release left of its edge is
            // negative and steps back, and any positive x steps forward.
            case 1:
               if (DiscreteSliderBar.this.mBtnPressedDown) {
                  DiscreteSliderBar.this.setBtnPressedDown(false);
                  int position = DiscreteSliderBar.this.getClosestRadioBtnPosition(event.getX());
                  DiscreteSliderBar.this.setAnimationMove(position);
               }
            }

            // Returning false leaves the event to the button's own handling as well.
            return false;
         }
      };
      this.initViewsParams();
   }

   private void initViewsParams() {
      android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams)this.mView.getLayoutParams();
      if (lp == null) {
         // MATCH_PARENT width and WRAP_CONTENT height.
         lp = new android.widget.LinearLayout.LayoutParams(-1, -2);
      }

      // Gravity.CENTER.
      lp.gravity = 17;
      this.mView.setLayoutParams(lp);
      this.mRadioButtonGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
         public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
            // A cleared check reports -1, which is skipped.
            if (checkedId >= 0) {
               View checked = group.findViewById(checkedId);
               // The child index equals the key index because buttons are added in key order.
               int index = group.indexOfChild(checked);
               DiscreteSliderBar.this.setSelectedId(DiscreteSliderBar.this.mKeysList.get(index));
               // Field 3 is SELECTED_ID.
               DiscreteSliderBar.this.setField(3, DiscreteSliderBar.this.mSelectedId);
               if (DiscreteSliderBar.this.mActionListChange != null) {
                  Logix.getInstance().getActionManager().putActions(DiscreteSliderBar.this.mActionListChange, DiscreteSliderBar.this);
               }

            }
         }
      });
      this.mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         public void onGlobalLayout() {
            try {
               // Removing the listener first means the overlay is placed once, after the first
               // layout has given the buttons their measured size.
               DiscreteSliderBar.this.mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               DiscreteSliderBar.this.drawActiveCircle();
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      });

   }

   private void drawActiveCircle() {
      // The buttons must be measured, since the button height comes from them. With no selection,
      // or an id that is not a key, the overlay sits on the first point.
      int index = Math.max(this.mKeysList.indexOf(this.mSelectedId), 0);
      // Its measured height becomes the overlay's height below.
      android.widget.RadioButton buttonChild = (android.widget.RadioButton)this.mRadioButtonGroup.getChildAt(index);
      // The drawable is loaded anew on each call, then its checked circle is given the point color
      // and the active diameter.
      android.graphics.drawable.LayerDrawable ld = (android.graphics.drawable.LayerDrawable)this.mContext.getResources().getDrawable(ru.selnetec.lk.R.drawable.discrete_slider_bar_active_circle);
      android.graphics.drawable.GradientDrawable activeCircle = (GradientDrawable)ld.findDrawableByLayerId(ru.selnetec.lk.R.id.circle_checked);
      activeCircle.setColor(this.mPointColor);
      activeCircle.setSize(this.mSliderActivePointWidth, this.mSliderActivePointWidth);
      android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)this.mImageActive.getLayoutParams();
      if (lp == null) {
         lp = new android.widget.RelativeLayout.LayoutParams(-1, -2);
      }

      // Example: a small point width of 33 and buttons 100 wide put index 2 at 33 + 100 + 100 =
      // 233.
      lp.leftMargin = this.getActiveCircleMargin(index);
      lp.height = buttonChild.getMeasuredHeight();
      this.mImageActive.setClickable(false);
      this.mImageActive.setImageDrawable(ld);
      this.mImageActive.setLayoutParams(lp);
      // Clears any horizontal shift so the margin alone positions the overlay.
      if (this.mImageActive.getTranslationX() != 0.0F) {
         this.mImageActive.setTranslationX(0.0F);
      }

      this.mImageActive.requestLayout();
   }

   /**
    * Adds the small point width for position 0, then one button width for each further step up to
    * the target.
    */
   private int getActiveCircleMargin(int targetRBtnPosition) {
      int indexMargin = 0;
      android.widget.RadioButton checkedBtn = (android.widget.RadioButton)this.mRadioButtonGroup.getChildAt(targetRBtnPosition);

      for(int i = 0; i <= targetRBtnPosition; ++i) {
         // Each step after the first adds the width of the target button itself, which relies on
         // the weighted buttons all being the same width.
         indexMargin += i == 0 ? this.mSliderPointWidth : checkedBtn.getMeasuredWidth();
      }

      return indexMargin;
   }

   /**
    * Reads the bound value once and routes it by key to a setter; each case catches its own
    * failure, so one bad value does not stop the others from applying.
    */
   public void setBindingValue(int key, Binding binding, Dataset dataset) {
      super.setBindingValue(key, binding, dataset);
      java.lang.String value = this.getData(binding, dataset);
      switch(key) {
      case 0:
         try {
            this.setPadding(value);
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 1:
         try {
            this.setMargins(value);
            // The margins reach the view only through the layout params rebuilt here.
            this.buildLayoutParams();
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 2:
         try {
            // Must arrive before keys and values, because those are split only when they are set.
            this.setSeparator(value);
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 3:
         try {
            this.setSelectedId(value);
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 4:
         try {
            this.setKeys(value);
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 5:
         try {
            this.setValues(value);
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 6:
         try {
            // Values come without the leading hash; a string that does not parse leaves the old
            // color.
            this.setBackgroundColor(android.graphics.Color.parseColor("#" + value));
         } catch (java.lang.Exception e) {
            // an invalid color is silently ignored
         }
         break;
      case 7:
         try {
            this.setPanelBackgroundColor(android.graphics.Color.parseColor("#" + value));
         } catch (java.lang.Exception e) {
            // an invalid color is silently ignored
         }
         break;
      case 8:
         try {
            this.setPointColor(android.graphics.Color.parseColor("#" + value));
         } catch (java.lang.Exception e) {
            // an invalid color is silently ignored
         }
         break;
      case 9:
         try {
            this.setSliderActivePointWidth(java.lang.Integer.parseInt(value));
         } catch (java.lang.Exception e) {
            // A width that does not parse falls back to SLIDER_POINT_WIDTH_DEFAULT, so sizes are
            // still derived.
            this.setSliderActivePointWidth(40);
            e.printStackTrace();
         }
         break;
      case 10:
         try {
            // FontBuilder.load resolves the family name to a Typeface.
            this.setFontFamily(FontBuilder.load(value, this.mContext));
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 11:
         try {
            this.setFontSize(java.lang.Float.parseFloat(value));
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 12:
         try {
            this.setFontColor(android.graphics.Color.parseColor("#" + value));
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
         break;
      case 13:
         try {
            // Only stored; reading field 13 returns the selected description instead.
            this.setSelectedValue(java.lang.Integer.parseInt(value));
         } catch (java.lang.Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Reuses the existing params and replaces only the margins; a new set gets zero width and
    * WRAP_CONTENT height.
    */
   private void buildLayoutParams() {
      android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams)this.mView.getLayoutParams();
      if (lp == null) {
         lp = new android.widget.LinearLayout.LayoutParams(0, -2);
      }

      lp.setMargins(this.mMarginLeft, this.mMarginTop, this.mMarginRight, this.mMarginBottom);
      this.mView.setLayoutParams(lp);
   }

   public void setSeparator(java.lang.String separator) {
      if (separator != null) {
         // The backslash makes a single separator character literal in the regex, so a semicolon
         // becomes a backslash followed by a semicolon.
         this.mSeparator = "\\" + separator;
         // Keys and values that were already split are not split again.
         this.invalidate();
      }

   }

   /**
    * Does nothing without keys; the same checks also guard the nested branch.
    */
   private void invalidate() {
      if (this.mKeysList != null && this.mKeysList.size() > 0) {
         if (this.mKeysList != null && this.mKeysList.size() > 0) {
            this.mDataValues = this.mDataValues == null ? new LinkedHashMap() : this.mDataValues;
            if (this.mRadioButtonGroup != null && this.mRadioButtonGroup.getChildCount() == 0) {
               // The loop exits at once while panel color, point color or active width is missing,
               // leaving the group empty so a later call can build it.
               for(int i = 0; i < this.mKeysList.size() && this.mPanelBackgroundColor != null && this.mPointColor != null && this.mSliderActivePointWidth != null; ++i) {
                  boolean startPosition = i == 0;
                  boolean endPosition = i == this.mKeysList.size() - 1;
                  boolean setFirstCheckedIfNotEmpty;
                  // With no selection, only the first button counts as selected; otherwise a
                  // button counts when its key equals the selection. Example: keys a, b, c with
                  // selection b mark only the second.
                  if (this.mSelectedId != null && !this.mSelectedId.equals("") || !startPosition) {
                     setFirstCheckedIfNotEmpty = this.mKeysList.get(i).equals(this.mSelectedId);
                  } else {
                     setFirstCheckedIfNotEmpty = startPosition;
                  }

                  // The flag only decides which button gets the drag listener; no button is
                  // checked here.
                  this.addRadioBtnToGroup(startPosition, endPosition, setFirstCheckedIfNotEmpty);
                  // Each key maps to its matching description text, so VALUE and SELECTED_VALUE
                  // read back that text; a key without a description maps to itself.
                  this.mDataValues.put(this.mKeysList.get(i), this.mValuesList != null && i < this.mValuesList.size() ? this.mValuesList.get(i) : this.mKeysList.get(i));
               }
            } else if (this.mSelectedId != null && !this.mSelectedId.equals("")) {
               // Reached only once buttons exist and a selection is set.
               this.drawActiveCircle();
               // With duplicate keys, the first match wins.
               int itemPos = this.mKeysList.indexOf(this.mSelectedId);

               for(int i = 0; i < this.mRadioButtonGroup.getChildCount(); ++i) {
                  android.widget.RadioButton rBtn = (android.widget.RadioButton)this.mRadioButtonGroup.getChildAt(i);
                  // The listener is cleared from every button and restored only on the selected
                  // one.
                  rBtn.setOnTouchListener((View.OnTouchListener)null);
                  if (itemPos == i) {
                     rBtn.setOnTouchListener(this.mActiveRbtnTouchListener);
                  }
               }
            }
         }
      }

   }

   /**
    * Builds one point of the track; isStart and isEnd trim the line on the outer edge.
    */
   private void addRadioBtnToGroup(boolean isStart, boolean isEnd, boolean setChecked) {
      android.widget.RadioButton btn = new android.widget.RadioButton(this.mContext);
      android.graphics.drawable.Drawable layer = this.getLayerBackground(this.mPanelBackgroundColor, this.mPointColor, isStart, isEnd);
      // Zero width with weight 1 splits the row equally between the buttons.
      android.widget.LinearLayout.LayoutParams btnLayoutParams = new android.widget.RadioGroup.LayoutParams(0, -2);
      btnLayoutParams.weight = 1.0F;
      btnLayoutParams.gravity = 17;
      // Removing the button drawable leaves only the layered background visible.
      btn.setButtonDrawable((android.graphics.drawable.Drawable)null);
      // setBackground is only available from API 16.
      if (Build.VERSION.SDK_INT < 16) {
         btn.setBackgroundDrawable(layer);
      } else {
         btn.setBackground(layer);
      }

      btn.setLayoutParams(btnLayoutParams);
      btn.requestLayout();
      if (setChecked) {
         btn.setOnTouchListener(this.mActiveRbtnTouchListener);
      }

      this.mRadioButtonGroup.addView(btn);
   }

   /**
    * Slides the overlay to the target point and commits the new selection only when the animation
    * ends.
    */
   private void setAnimationMove(final int targetRBtnPosition) {
      int activeCircleMargin = this.getActiveCircleMargin(targetRBtnPosition);
      android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)this.mImageActive.getLayoutParams();
      // Runs for 300 ms, from the overlay's current left margin to the target margin.
      ValueAnimator animator = ValueAnimator.ofInt(new int[]{lp.leftMargin, activeCircleMargin}).setDuration(300L);
      animator.removeAllListeners();
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         public void onAnimationUpdate(ValueAnimator animation) {
            Integer margin = (Integer)animation.getAnimatedValue();
            android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)DiscreteSliderBar.this.mImageActive.getLayoutParams();
            // Each frame writes the animated value into the margin and lays the overlay out again.
            lp.leftMargin = margin.intValue();
            DiscreteSliderBar.this.mImageActive.requestLayout();
         }
      });
      animator.addListener(new Animator.AnimatorListener() {
         public void onAnimationStart(Animator animation) {
         }

         public void onAnimationEnd(Animator animation) {
            // Reports -1 to the checked-change listener, which skips it.
            DiscreteSliderBar.this.mRadioButtonGroup.clearCheck();
            // setSelectedId runs invalidate, which redraws the overlay at the final margin and
            // moves the drag listener.
            DiscreteSliderBar.this.setSelectedId(DiscreteSliderBar.this.mKeysList.get(targetRBtnPosition));
            DiscreteSliderBar.this.setField(3, DiscreteSliderBar.this.mSelectedId);
            if (DiscreteSliderBar.this.mActionListChange != null) {
               Logix.getInstance().getActionManager().putActions(DiscreteSliderBar.this.mActionListChange, DiscreteSliderBar.this);
            }

         }

         public void onAnimationCancel(Animator animation) {
         }

         public void onAnimationRepeat(Animator animation) {
         }
      });
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.play(animator);
      android.view.animation.AccelerateDecelerateInterpolator interpolator = new android.view.animation.AccelerateDecelerateInterpolator();
      // The interpolator applies to the animator in the set, easing the start and the end of the
      // slide.
      animatorSet.setInterpolator(interpolator);
      animatorSet.start();
   }

   /**
    * Moves one step from the current selection, clamped to the ends. Example: with 5 keys and
    * index 4, a positive x stays at 4.
    */
   private int getClosestRadioBtnPosition(float x) {
      int pos = this.mKeysList.indexOf(this.mSelectedId);
      if (x > 0.0F) {
         if (pos < this.mKeysList.size() - 1) {
            ++pos;
         }
      } else if (pos > 0) {
         --pos;
      } else {
         // Also reached when the selection is not a key (index -1); a positive x turns -1 into 0
         // as well.
         pos = 0;
      }

      return pos;
   }

   /**
    * Records the measured width of each button, but only while the list is empty, so any later
    * change in size is not picked up.
    */
   private void fillRadioBtnsXPosition() {
      if (this.mRadioButtonGroup != null && this.mRadioBtnsWidthPositionList != null && this.mRadioBtnsWidthPositionList.size() == 0) {
         for(int i = 0; i < this.mRadioButtonGroup.getChildCount(); ++i) {
            android.view.View view = this.mRadioButtonGroup.getChildAt(i);
            this.mRadioBtnsWidthPositionList.add(i, this.getWidthOfPosition(view));
         }
      }

   }

   private int getWidthOfPosition(android.view.View view) {
      return view.getMeasuredWidth();
   }

   /**
    * Adds one label; width 0 with weight 1 gives each label an equal share of the row, just like
    * the buttons.
    */
   private void addDescriptionsToGroup(java.lang.String textOfTextView) {
      android.widget.TextView textView = new android.widget.TextView(this.mContext);
      textView.setText(textOfTextView);
      textView.setTextColor(this.mFontColor);
      // Unit 2 is scaled pixels (sp).
      textView.setTextSize(2, this.mFontSize);
      textView.setTypeface(this.mFontFamily);
      textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      android.widget.LinearLayout.LayoutParams txVParams = new android.widget.LinearLayout.LayoutParams(0, -2);
      txVParams.weight = 1.0F;
      // Gravity.CENTER_HORIZONTAL.
      txVParams.gravity = 1;
      textView.setLayoutParams(txVParams);
      this.mDescriptions.addView(textView);
   }

   /**
    * Colors a fresh layered drawable: the small circle and the line use the panel color, and the
    * checked circle uses the point color.
    */
   private android.graphics.drawable.Drawable getLayerBackground(java.lang.Integer colorPanel, java.lang.Integer colorPoint, boolean isStart, boolean isEnd) {
      android.graphics.drawable.LayerDrawable ld = (android.graphics.drawable.LayerDrawable)this.mContext.getResources().getDrawable(ru.selnetec.lk.R.drawable.discrete_slidet_layout_list);
      android.graphics.drawable.GradientDrawable circle = (GradientDrawable)ld.findDrawableByLayerId(ru.selnetec.lk.R.id.circle);
      android.graphics.drawable.GradientDrawable circleChecked = (GradientDrawable)ld.findDrawableByLayerId(ru.selnetec.lk.R.id.circle_checked);
      circle.setColor(colorPanel);
      circle.setSize(this.mSliderPointWidth, this.mSliderPointWidth);
      circleChecked.setColor(colorPoint);
      circleChecked.setSize(this.mSliderActivePointWidth, this.mSliderActivePointWidth);
      android.graphics.drawable.GradientDrawable line = (GradientDrawable)ld.findDrawableByLayerId(ru.selnetec.lk.R.id.horizontal_line);
      line.setStroke(this.mSliderLineHeight, colorPanel);
      // The checked circle is hidden because the overlay image shows the selection.
      circleChecked.setAlpha(0);
      int inset = this.mSliderPointWidth;
      // Centres the line on the point. Example: an active width of 60 gives a point of 33 and a
      // line of 20, so both insets are 13.
      int insetTopLine = inset - this.mSliderLineHeight;
      int insetBottomLine = inset - this.mSliderLineHeight;
      // the line is cut off on the outer side of the first and last points
      if (isStart) {
         // The -100 inset pushes layer 0 past the button edge, so neighbouring segments meet.
         ld.setLayerInset(0, inset, insetTopLine, -100, insetBottomLine);
      } else if (isEnd) {
         ld.setLayerInset(0, -100, insetTopLine, inset, insetBottomLine);
      } else {
         ld.setLayerInset(0, -100, insetTopLine, -100, insetBottomLine);
      }

      return ld;
   }

   /**
    * Any string is accepted; one that is not a key leaves the overlay on the first point.
    */
   public void setSelectedId(java.lang.String id) {
      this.mSelectedId = id;
      this.invalidate();
   }

   public void setKeys(java.lang.String keys) {
      this.mKeys = keys;
      this.parseKeys();
      this.invalidate();
   }

   /**
    * A null or empty string keeps the previous list. Example: a|b|c with the default separator
    * gives a, b and c.
    */
   private void parseKeys() {
      if (this.mKeys != null && !this.mKeys.equals("")) {
         java.lang.String[] array = this.mKeys.split(this.mSeparator);
         this.mKeysList = new ArrayList();
         this.mKeysList.addAll(Arrays.asList(array));
      }

   }

   public void setValues(java.lang.String values) {
      this.mValues = values;
      this.parseValues();
      this.invalidate();
   }

   /**
    * Same rules as parseKeys; values pair with keys by position.
    */
   private void parseValues() {
      if (this.mValues != null && !this.mValues.equals("")) {
         java.lang.String[] array = this.mValues.split(this.mSeparator);
         this.mValuesList = new ArrayList();
         this.mValuesList.addAll(Arrays.asList(array));
      }

   }

   /**
    * Fields 5 and 13 both return the description mapped to the selected key, or an empty string
    * when nothing matches; every other key comes from the superclass.
    */
   public java.lang.String getField(int key) {
      java.lang.String result = super.getField(key);
      switch(key) {
      case 5:
         if (this.mDataValues.containsKey(this.mSelectedId)) {
            result = this.mDataValues.get(this.mSelectedId);
         } else {
            result = "";
         }
         break;
      case 6:
      case 7:
      case 8:
      default:
         break;
      case 13:
         if (this.mDataValues.containsKey(this.mSelectedId)) {
            result = this.mDataValues.get(this.mSelectedId);
         } else {
            result = "";
         }
      }

      return result;
   }

   /**
    * A failed binding leaves the current state unchanged.
    */
   public void failBinding(Binding binding) {
   }

   /**
    * Applied to the root view at once, then invalidate is given a chance to build the buttons.
    */
   public void setBackgroundColor(int backgroundColor) {
      this.mBackgroundColor = backgroundColor;
      this.mView.setBackgroundColor(backgroundColor);
      this.invalidate();
   }

   public void setPanelBackgroundColor(int panelBackgroundColor) {
      this.mPanelBackgroundColor = panelBackgroundColor;
      this.invalidate();
   }

   public void setPointColor(int pointColor) {
      this.mPointColor = pointColor;
      this.invalidate();
   }

   /**
    * The value passed through Visual.dptopx sets the active diameter, and the small point and the
    * line are derived from it. Example: 60 gives a small point of round(33.3) = 33 and a line of
    * 20.
    */
   public void setSliderActivePointWidth(int sliderPointWidth) {
      this.mSliderActivePointWidth = Visual.dptopx(this.mContext.getResources(), sliderPointWidth);
      this.mSliderPointWidth = Math.round((float)this.mSliderActivePointWidth / 1.8F);
      // The division is integer, so it truncates before rounding: 50 gives 16.
      this.mSliderLineHeight = Math.round(this.mSliderActivePointWidth / 3);
      this.invalidate();
   }

   public void setFontFamily(Typeface fontFamily) {
      this.mFontFamily = fontFamily;
      this.invalidateDescriptionText();
   }

   public void setFontSize(float fontSize) {
      this.mFontSize = fontSize;
      this.invalidateDescriptionText();
   }

   public void setFontColor(int fontColor) {
      this.mFontColor = fontColor;
      this.invalidateDescriptionText();
   }

   /**
    * Only stores the number; nothing in this class reads it.
    */
   public void setSelectedValue(int selectedValue) {
      this.mSelectedValue = selectedValue;
   }

   public boolean isBtnPressedDown() {
      return this.mBtnPressedDown;
   }

   public void setBtnPressedDown(boolean btnPressedDown) {
      this.mBtnPressedDown = btnPressedDown;
   }

   /**
    * The first time all three font settings are present, one label is created per parsed value, so
    * values must be parsed before then. After that, calls only restyle the existing labels, and
    * new values do not change their text.
    */
   private void invalidateDescriptionText() {
      if (this.mFontFamily != null && this.mFontSize != null && this.mFontColor != null) {
         if (this.mDescriptions.getChildCount() == 0) {
            Iterator iterator = this.mValuesList.iterator();

            while(iterator.hasNext()) {
               java.lang.String str = (java.lang.String)iterator.next();
               this.addDescriptionsToGroup(str);
            }
         } else {
            for(int i = 0; i < this.mDescriptions.getChildCount(); ++i) {
               android.widget.TextView description = (android.widget.TextView)this.mDescriptions.getChildAt(i);
               description.setTextSize(2, this.mFontSize);
               description.setTextColor(this.mFontColor);
               description.setTypeface(this.mFontFamily);
            }
         }
      }

   }
}
