/*
 * Shows one roaming tariff entry from an inflated layout with a country title, a price and a price
 * unit. setBindingValue branches on the binding type. Type 1 bindings read fields from the
 * dataset's first row: title text, price text and an icon id whose bitmap is loaded
 * asynchronously. All other bindings read the binding's own value for padding, margins, text
 * color, font and size, and for the bottom border. Any parse or lookup failure is swallowed,
 * leaving the view as it was.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class RoamingArmeniaCall extends ExtElement {
	/**
	 * The bottom border's width (in raw pixels) and color are stored separately. The border is
	 * drawn only when the color binding arrives.
	 */
	private int borderBottomColor;
	private int borderBottomWidth;
	private TextView countryTitleView;
	private TextView countryPriceView;
	private TextView countryPriceUnitView;

	public RoamingArmeniaCall(Context applicationContext, Element element, Configuration config) {
		super(applicationContext, element, config);
		init();
	}

	@Override
	void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.roaming_country, null);
		countryTitleView = (TextView)mView.findViewById(R.id.country_title);
		countryPriceView = (TextView)mView.findViewById(R.id.country_price);
		countryPriceUnitView = (TextView)mView.findViewById(R.id.country_price_unit);
	}

	@Override
	public void setBindingValue(int index, Binding binding, Dataset dataset) {
		getData(binding, dataset);
		// binding type 1 takes its value from the first dataset row
		if (binding.getType() == 1) {
			// Binding indexes are 1-based, so an index of 3 reads field 2 of row 0. An empty
			// dataset throws inside each case and is ignored.
			int i = binding.getIndex() - 1;
			switch (index) {
			case 2:
				try {
					countryTitleView.setText(dataset.getRows(0).getFields(i));
				} catch (Exception e) {
				}
				break;
			case 7:
				try {
					countryPriceView.setText(dataset.getRows(0).getFields(i));
				} catch (Exception e) {
				}
				break;
			case 8: //icon
				try {
					// The first row's field holds a numeric image id. The bitmap is wrapped with
					// the app's resources so it scales for the screen density.
					int idImage = Integer.parseInt(dataset.getRows(0).getFields(i));
					Logix.getInstance().getImage(idImage, new ICallback() {
						@Override
						public void success(Object obj) {
							final Drawable image = new BitmapDrawable(mContext.getResources(), (Bitmap) obj);
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The icon is placed left of the price text, only on Jelly
									// Bean and later. mContext must be an Activity for the
									// UI-thread hand-off.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										countryPriceView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
									}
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
			default:
			break;
			}
		} else {
			switch (index) {
			case 0: //padding
				try {
					setPadding(binding.getValue());
				} catch (Exception e) {
				}
			break;
			case 1: //margin
				try {
					setMargins(binding.getValue());
					// Margins are parsed into the inherited fields first, then set on new params
					// that match the parent's width and wrap the content's height.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
					mView.setLayoutParams(params);
				} catch (Exception e) {
				}
			break;
			case 3:
				try {
					int color = Color.parseColor("#" + binding.getValue());
					countryTitleView.setTextColor(color);
				} catch (Exception e) {
				}
			break;
			case 4:
				try {
					Typeface font = FontBuilder.load(binding.getValue(), mContext);
					countryTitleView.setTypeface(font);
				} catch (Exception e) {
				}
			break;
			case 5:
				try {
					float fontSize = Float.parseFloat(binding.getValue());
					// The one-argument setTextSize treats the value as scaled pixels (sp).
					countryTitleView.setTextSize(fontSize);
				} catch (Exception e) {
				}
			break;
			case 6: //price padding
				try {
					// The four parsed values go to setPadding in its left, top, right, bottom
					// order. This padding applies to the price view only.
					int[] padding = getPaddingsOrMargins(binding.getValue());
					countryPriceView.setPadding(padding[0], padding[1], padding[2], padding[3]);
				} catch (Exception e) {
				}
			break;
			case 9:
				try {
					int color = Color.parseColor("#" + binding.getValue());
					countryPriceView.setTextColor(color);
				} catch (Exception e) {
				}
			break;
			case 10:
				try {
					Typeface font = FontBuilder.load(binding.getValue(), mContext);
					countryPriceView.setTypeface(font);
				} catch (Exception e) {
				}
			break;
			case 11:
				try {
					float fontSize = Float.parseFloat(binding.getValue());
					countryPriceView.setTextSize(fontSize);
				} catch (Exception e) {
				}
			break;
			case 13:
				try {
					int color = Color.parseColor("#" + binding.getValue());
					countryPriceUnitView.setTextColor(color);
				} catch (Exception e) {
				}
			break;
			case 14:
				try {
					Typeface font = FontBuilder.load(binding.getValue(), mContext);
					countryPriceUnitView.setTypeface(font);
				} catch (Exception e) {
				}
			break;
			case 15:
				try {
					float fontSize = Float.parseFloat(binding.getValue());
					countryPriceUnitView.setTextSize(fontSize);
				} catch (Exception e) {
				}
			break;
			case 16:
				try {
					// The width is used as pixels for the stroke without dp conversion, and it
					// must arrive before the color (17) to take effect.
					borderBottomWidth = Integer.parseInt(binding.getValue());
				} catch (Exception e) {
				}
			break;
			case 17:
				try {
					borderBottomColor = Color.parseColor("#" + binding.getValue());
					buildBorderBottom();
				} catch (Exception e) {
				}
			break;
			default:
			break;
			}
		}
	}
	
	@Override
	public void failBinding(Binding binding) {
	}
	
	private void buildBorderBottom() {
		// A width of zero or less draws nothing, keeping the current background.
		if (borderBottomWidth > 0) {
			// mutate gives this view its own copy of the drawable's state, so changing the stroke
			// does not alter other users of the same resource.
			LayerDrawable layerd = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.border_bottom).mutate();
			GradientDrawable gradient = (GradientDrawable) layerd.findDrawableByLayerId(R.id.border);
			gradient.setStroke(borderBottomWidth, borderBottomColor);
			mView.setBackgroundDrawable(layerd);
		}
	}
}
