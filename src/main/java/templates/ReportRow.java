/*
 * Builds one report row from an inflated layout holding an icon and three text views: a title, a
 * description and a value with its unit. setBindingValue sends each binding index to one of these
 * views for its text, size, font or color. Padding and margin strings are kept so
 * buildLayoutParams can reapply them. Background and border values are only stored until the
 * bottom border color binding (29) arrives, which then draws the border. The icon is loaded by id
 * through Logix, and the result is applied back on the UI thread.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class ReportRow extends ExtElement {
	
	/**
	 * The raw margin and padding strings are kept so buildLayoutParams can reapply them after a
	 * border change.
	 */
	private String margin;
	private String padding;
	private TextView titleText;
	private TextView description;
	private TextView paymentValue;
	private TextView unitText;
	private ImageView imageView;
	private Bitmap image;
	
	/**
	 * Border widths are stored in pixels, already converted from dp. Colors are ARGB ints, and all
	 * of these default to 0 until their bindings arrive.
	 */
	private int borderTopWidth;
	private int borderTopColor;
	private int borderBottomWidth;
	private int borderBottomColor;
	private int backgroundColor;
	

	public ReportRow(Context applicationContext, Element element, Configuration config) {
		super(applicationContext, element, config);
		// Inflation has to happen in the constructor, because every later binding writes into the
		// views that init looks up.
		init();
	}

	@Override
	void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent, so it gets layout params only when
		// buildLayoutParams or a parent assigns them.
		mView = inflater.inflate(R.layout.report_row, null, false);
		imageView = (ImageView)mView.findViewById(R.id.payment_icon);
		titleText = (TextView)mView.findViewById(R.id.payment_type);
		description = (TextView)mView.findViewById(R.id.payment_time);
		paymentValue = (TextView)mView.findViewById(R.id.payment_summ);
		unitText = (TextView)mView.findViewById(R.id.payment_value);
	}

	@Override
	public void setBindingValue(int index, Binding binding, Dataset dataset) {
		switch (index){
			case 0://padding
				padding = getData(binding, dataset);
				setPadding(padding);
			break;
			case 1://margins
				margin = getData(binding, dataset);
				// Margins are parsed into the inherited margin fields and then written into fresh
				// layout params.
				setMargins(margin);
				buildLayoutParams();
			break;
			case 2://title text
				String titleString = getData(binding, dataset);
				// A null title leaves the previous text in place. On API 24 and higher the flagged
				// fromHtml overload is used, and older systems use the single-argument form.
				if(titleString!=null){
					if (Build.VERSION.SDK_INT >= 24) {
						titleText.setText(Html.fromHtml(titleString,Html.FROM_HTML_MODE_COMPACT));
					} else {
						titleText.setText(Html.fromHtml(titleString));
					}
				}
			break;
			case 5://title size
				try {
					// Sizes are read as scaled pixels (sp), for example "14.5". A non-number
					// leaves the size unchanged.
					titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
				} catch (Exception e) {
				}
			break;
			case 4://title font
				try {
					titleText.setTypeface(FontBuilder.load(getData(binding, dataset), mContext));
				} catch (Exception e) {
				}
			break;
			case 3://title color
				try {
					// Color data has no leading '#' and is trimmed first, so " 00FF00" is
					// accepted.
					titleText.setTextColor(Color.parseColor("#" + getData(binding, dataset).trim()));
				} catch (Exception e) {
				}
			break;
			case 6://align
			break;
			case 7://description text
				if(getData(binding, dataset)!=null){
					if (Build.VERSION.SDK_INT >= 24) {
						description.setText(Html.fromHtml(getData(binding, dataset),Html.FROM_HTML_MODE_COMPACT));
					} else {
						description.setText(Html.fromHtml(getData(binding, dataset)));
					}
				}
			break;
			case 10://description size
				try {
					description.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
				} catch (Exception e) {
				}
			break;
			case 9://description font
				try {
					description.setTypeface(FontBuilder.load(getData(binding, dataset), mContext));
				} catch (Exception e) {
				}
			break;
			case 8://description color
				try {
					description.setTextColor(Color.parseColor("#" + getData(binding, dataset).trim()));
				} catch (Exception e) {
				}
			break;
			case 11:
			break;
			case 12://payment value text
				// Unlike the title, a null value here is not checked before use. Any failure is
				// caught, leaving the old text.
				try {
					if (Build.VERSION.SDK_INT >= 24) {
						paymentValue.setText(Html.fromHtml(getData(binding, dataset),Html.FROM_HTML_MODE_COMPACT));
					} else {
						paymentValue.setText(Html.fromHtml(getData(binding, dataset)));
					}
				} catch (Exception e) {
				}
			break;
			case 15://payment value size
				try {
					paymentValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
				} catch (Exception e) {
				}
			break;
			case 14://payment value font
				try {
					paymentValue.setTypeface(FontBuilder.load(getData(binding, dataset), mContext));
				} catch (Exception e) {
				}
			break;
			case 13://payment value color
				try {
					paymentValue.setTextColor(Color.parseColor("#" + getData(binding, dataset).trim()));
				} catch (Exception e) {
				}
			break;
			case 16://payment suffix
				try {
					if (Build.VERSION.SDK_INT >= 24) {
						unitText.setText(Html.fromHtml(getData(binding, dataset),Html.FROM_HTML_MODE_COMPACT));
					} else {
						unitText.setText(Html.fromHtml(getData(binding, dataset)));
					}
				} catch (Exception e) {
				}
			break;
			case 19://payment size
				try {
					unitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
				} catch (Exception e) {
				}
			break;
			case 18://payment font
				try {
					unitText.setTypeface(FontBuilder.load(getData(binding, dataset), mContext));
				} catch (Exception e) {
				}
			break;
			case 17://payment color
				try {
					unitText.setTextColor(Color.parseColor("#" + getData(binding, dataset).trim()));
				} catch (Exception e) {
				}
			break;
			case 20://icon
				try {
					// The icon binding carries a numeric image id, and the bitmap is delivered
					// asynchronously through the callback.
					int idImage = Integer.parseInt(getData(binding, dataset));
					Logix.getInstance().getImage(idImage, new ICallback() {
						@Override
						public void success(Object obj) {
							final Bitmap bmp = (Bitmap) obj;
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setImage(bmp);
								}
							});
						}

						@Override
						public void failure() {

						}
					});
				} catch (Exception e) {
				}
			break;
			case 24: //background color
				try {
					backgroundColor = Color.parseColor("#"+getData(binding, dataset));
				} catch (Exception e) {
				}
			break;
			case 25: //border top width
				try {
					// Example: "0.6" rounds to 1 dp, which dptopx then converts to pixels for the
					// current screen density.
					borderTopWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(getData(binding, dataset))));
				} catch (Exception e) {
				}
			break;
			case 26: //border top color
				try {
					borderTopColor = Color.parseColor("#"+getData(binding, dataset));
				} catch (Exception e) {
				}
			break;
			case 28: //border bottom width
				try {
					borderBottomWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(getData(binding, dataset))));
				} catch (Exception e) {
				}
			break;
			case 29: //border bottom color
				try {
					// This binding triggers the border drawing, so the background and the other
					// border values must arrive before it. setBorder runs even when the color
					// fails to parse, using the last stored color.
					borderBottomColor = Color.parseColor("#"+getData(binding, dataset));
					setBorder();
				} catch (Exception e) {
					setBorder();
				}	
			break;
		}
	}

	private void setImage(Bitmap image) {
		this.image = image;
		this.imageView.setImageBitmap(this.image);
	}

	@Override
	public void failBinding(Binding binding) {
	}
	
	private void setBorder() {
		// A single stroke color serves both borders. The top color is used when the top width is
		// positive, otherwise the bottom color. Example: top width 0 and bottom 1 dp give a
		// bottom-only line in the bottom color.
		Drawable d = buildBorderDrawable(backgroundColor, borderTopWidth > 0 ? borderTopColor : borderBottomColor, 0, borderTopWidth, 0, borderBottomWidth);
		// Before Jelly Bean only setBackgroundDrawable exists, so the call is chosen by API level.
		// Either way, margins are then reapplied.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mView.setBackgroundDrawable(d);
			buildLayoutParams();
		} else {
			mView.setBackground(d);
			buildLayoutParams();
		}
	}
	
	/**
	 * Reapplies the stored padding and margins, then sets params that match the parent's width and
	 * wrap the content's height. Any error is printed and the previous params are kept.
	 */
	private void buildLayoutParams() {
		try {
			setPadding(padding);
			setMargins(margin);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lparams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);			
			mView.setLayoutParams(lparams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
