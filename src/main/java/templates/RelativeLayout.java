/*
 * Backs a configurable element with a platform RelativeLayout and applies the values that
 * setBindingValue receives, choosing what to change by the binding index. Some indexes act at
 * once: alignment, margins, visibility and adding child views. Size and border indexes only store
 * values in fields. Width bindings and border rebuilds then write these fields into the view's
 * layout params. Each border or background setter goes through invalidate and buildBorder, which
 * draws nothing until a border color is known.
 */
package templates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.Visual;

public class RelativeLayout extends ExtElement {
	/**
	 * Holds one of the RelativeLayout ALIGN_PARENT_* rule constants chosen by index 0; stays 0
	 * until an alignment value matches.
	 */
	private int mAlign = 0;
	private final android.widget.RelativeLayout relative;
	private int visibility;
	/**
	 * Background and border values stay null until their binding arrives; invalidate replaces null
	 * widths with 0 before drawing.
	 */
	private Integer backgroundColor;
	private Integer borderTopWidth;
	private Integer borderTopColor;
	private Integer borderBottomWidth;
	private Integer borderBottomColor;
	/**
	 * Both sizes start as MATCH_PARENT (-1) and are kept in fields so every rebuild of the layout
	 * params carries them.
	 */
	private int height = LayoutParams.MATCH_PARENT;
	private int width = LayoutParams.MATCH_PARENT;

	public RelativeLayout(Context applicationContext, Element element,
			Configuration config) {
		super(applicationContext, element, config);		
		// The wrapped widget becomes mView and starts out filling its parent in both directions.
		relative = new android.widget.RelativeLayout(applicationContext);
		mView = relative;
		relative.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(width, height));
	}

	@Override
	void init() { }

	@Override
	public void addChild(ExtElement element) {
		// A child whose view is null is still passed to the base class but is not attached to the
		// widget.
		super.addChild(element);
		if (element.getView() != null)
			relative.addView(element.getView());
	}

	@Override
	public void setBindingValue(int index, Binding binding, Dataset dataset) {
		super.setBindingValue(index, binding, dataset);
		String data = getData(binding, dataset);
		switch (index) {
		case 0:
			// Alignment reads the raw binding value, not the dataset data fetched above.
			switch (binding.getValue()) {
			case "top":
				mAlign = android.widget.RelativeLayout.ALIGN_PARENT_TOP;
				break;
			case "end":
				mAlign = android.widget.RelativeLayout.ALIGN_PARENT_END;
				break;
			case "bottom":
				mAlign = android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
				break;
			case "left":
				mAlign = android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
				break;
			case "right":
				mAlign = android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
				break;
			case "start":
				mAlign = android.widget.RelativeLayout.ALIGN_PARENT_START;
				break;
			default:
				// unknown alignment keeps the current one
				break;
			}
			break;
		case 1:
			// Margins are applied only when there is no dataset. Example: "8 16 4 12" gives left
			// 12, top 8, right 16 and bottom 4 dp, each converted to pixels. Fewer than four parts
			// or a non-number leaves the params unchanged.
			if (dataset == null) {
				try {
					// margins come as "top right bottom left" in dp
					String[] paddings = binding.getValue().split(" ");
					android.widget.LinearLayout.LayoutParams lparams = new android.widget.LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					Resources resources = mContext.getResources();
					lparams.setMargins(
							Visual.dptopx(resources,
									Integer.parseInt(paddings[3])),
							Visual.dptopx(resources,
									Integer.parseInt(paddings[0])),
							Visual.dptopx(resources,
									Integer.parseInt(paddings[1])),
							Visual.dptopx(resources,
									Integer.parseInt(paddings[2])));
					// These LinearLayout params replace the constructor's params.
					// buildLayoutParams later reuses this object, so the margins survive width and
					// border updates.
					relative.setLayoutParams(lparams);
				} catch (Exception e) {
				}
			}
			break;
		// Height is only stored here. It reaches the view the next time buildLayoutParams runs,
		// from a width binding or a border rebuild. A non-number keeps the current height.
		case 4:
			try {
				setHeight(Integer.parseInt(data));
			} catch (Exception e) {
				setHeight(height);
			}
			break;
		case 5:
			try {
				// The parsed number is used directly as pixels, so "200" gives a 200 px width. A
				// non-number reapplies the previous width, still rebuilding the params.
				setWidth(Integer.parseInt(data));
				buildLayoutParams();
			} catch (Exception e) {
				setWidth(width);
				buildLayoutParams();
			}
			break;
		case 6:
			try {
				// Data is a hex color without the leading '#', such as "FF0000". Unparsable colors
				// are ignored.
				setBackgroundColor(Color.parseColor("#" + data));
			} catch (Exception e) {
			}
			break;
		case 7:
			try {
				// Fractional widths are rounded, so "1.6" becomes 2.
				setBorderTopWidth(Math.round(Float.parseFloat(data)));
			} catch (Exception e) {
			}
			break;
		case 8:
			try {
				setBorderTopColor(Color.parseColor("#" + data));
			} catch (Exception e) {
			}
			break;
		case 9:
			try {
				setBorderBottomWidth(Math.round(Float.parseFloat(data)));
			} catch (Exception e) {
			}
			break;
		case 10:
			try {
				setBorderBottomColor(Color.parseColor("#" + data));
			} catch (Exception e) {
			}
			break;
		case 13:
			try {
				// Only 1 makes the widget visible. Any other number hides it with GONE, and a
				// non-number falls back to visible.
				setVisibility(Integer.parseInt(data));
			} catch (Exception e) {
				setVisibility(1);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void failBinding(Binding binding) {
	}

	@Override
	public int getAlign() {
		return mAlign;
	}
	
	private void setHeight(int height) {
		this.height = height;
	}
	
	private void setWidth(int width) {
		this.width = width;
	}
	
	private void setVisibility(int visible) {
		visibility = visible;
		relative.setVisibility(visibility==1 ? View.VISIBLE : View.GONE);
	}
	
	private void setBackgroundColor(Integer color) {
		backgroundColor = color;
		invalidate();
	}
	
	private void setBorderTopWidth(Integer width) {
		borderTopWidth = width;
		invalidate();
	}
	
	private void setBorderTopColor(Integer color) {
		borderTopColor = color;
		invalidate();
	}
	
	private void setBorderBottomWidth(Integer width) {
		borderBottomWidth = width;
		invalidate();
	}
	
	private void setBorderBottomColor(Integer color) {
		borderBottomColor = color;
		invalidate();
	}
	
	/**
	 * Every background and border change funnels here. Null widths become 0 so buildBorderDrawable
	 * always gets both widths.
	 */
	private void invalidate() {
		if (borderBottomWidth == null)
			borderBottomWidth = 0;
		if (borderTopWidth == null)
			borderTopWidth = 0;
		buildBorder();
	}

	/**
	 * Keeps whatever params object the view already has, including margins set by index 1, and
	 * only overwrites its width and height. New RelativeLayout params are made only when none
	 * exist.
	 */
	private void buildLayoutParams() {
		LayoutParams lparams = relative.getLayoutParams();
		if (lparams == null)
			lparams = new android.widget.RelativeLayout.LayoutParams(width, height);
		else {
			lparams.width = width;
			lparams.height = height;
		}
		relative.setLayoutParams(lparams);
		relative.requestLayout();
	}

	private void buildBorder() {
		// the bottom color, when set, is used for both borders
		Integer color = borderTopColor != null ? borderTopColor : null;
		color = borderBottomColor != null ? borderBottomColor : color;
		// Without any border color nothing is drawn. A background color or widths alone stay
		// stored until a color binding arrives.
		if (color == null)
			return;
		Drawable drawable = buildBorderDrawable(backgroundColor, color, 0, borderTopWidth, 0, borderBottomWidth);
		mView.setBackground(drawable);
		buildLayoutParams();
	}
}
