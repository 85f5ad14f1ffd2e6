/*
 * Renders a configurable tariff card. It inflates a layout, then setBindingValue maps numbered
 * binding indexes onto title and detail styling, a four-item price line, a top border and a "my
 * tariff" marker. Each change to a price item's icon, value, unit or visibility runs invalidate(),
 * which rebuilds the whole price line from the current field values. The marker is only evaluated
 * when index 57 arrives, so its style bindings and the current tariff id must come first. Icons
 * load asynchronously through Logix.getImage and are applied on the UI thread, which requires
 * mContext to be an Activity.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.CustomTypefaceSpan;
import ru.selnetec.utils.FontBuilder;

public class TariffDescriptionLayout extends ExtElement {

	private TextView tariffDescTitle, tariffDescDetail, tariffDescPrice, tariffDescWithdraw, tariffMarker;
	private LinearLayout tariffDescBody, fullDescriptionLayout;
	private ImageView arrowView;
	private String title, description, date_withdraw;
	private Drawable moneyIcon, internetIcon, phoneIcon, smsIcon;
	private String money_value, money_unit, internet_value, internet_unit, phone_value, phone_unit, planet_value, sms_value, sms_unit;
	/**
	 * Boxed so that null means "not bound yet"; setMyTariffLabel compares these with equals and
	 * unboxes my_tariff, so index 7 must have been bound before the marker is evaluated.
	 */
	private Integer my_tariff, currentTariffId, tariffAlternativeId;
	private String my_tariff_desc;
	private Typeface myTariffFontFamily;
	private float myTariffFontSize;
	private Integer myTariffFontColor, myTariffBorderRadius, myTariffBorderColor;
	private int myTariffBorderWidth;
	/**
	 * backgroundColor is only stored when bound; it takes effect when setBorder (index 39) or
	 * setMyTariffLabel builds a drawable.
	 */
	private int backgroundColor, borderTopColor, borderBottomColor;
	private int titleFontSize;
	private int borderTopWidth = 0, borderBottomWidth = 0;
	/**
	 * Visibility flags start at 0, which equals View.VISIBLE, so a price item counts as visible
	 * until its flag binding (43 to 46) arrives.
	 */
	private int priceVisible, internetVisible, smsVisible, timeVisible;
	private ArrayList<TextView> listPrices;
	private Typeface unitsTypeFace, valueTypeFace;

	public TariffDescriptionLayout(Context context, Element element, Configuration configuration) {
		super(context, element, configuration);
		this.init();
	}

	@Override
	public void init() {
		this.mView = LayoutInflater.from(mContext).inflate(R.layout.tariff_description, null);
		this.initViews();
		int i = 0;
		// Only the first event whose type is 0 gets the click listener. The counter advances only
		// for type-0 events, so later type-0 events are counted but never attached.
		for (Event event : mConfiguration.getEventsList()) {
			if (event.getType() != 0) {
				continue;
			}
			if (i == 0) {
				tariffDescBody.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Logix.getInstance().getActionManager().putActions(event.getActionsList(), TariffDescriptionLayout.this);
					}
				});
			}
			i++;
		}
	}

	/**
	 * Must run before any binding, because every setter writes straight into these views.
	 */
	private void initViews() {
		tariffDescTitle = (TextView) mView.findViewById(R.id.tariff_description_title);
		tariffDescDetail = (TextView) mView.findViewById(R.id.tariff_description_detail);
		tariffDescPrice = (TextView) mView.findViewById(R.id.tariff_description_price);
		tariffDescWithdraw = (TextView) mView.findViewById(R.id.tariff_description_datewithdraw);
		tariffDescBody = (LinearLayout) mView.findViewById(R.id.tariff_description_body);
		fullDescriptionLayout = (LinearLayout) mView.findViewById(R.id.full_description);
		tariffMarker = (TextView) mView.findViewById(R.id.tariff_marker);
        // The price text gets a fixed font here; the value and unit fonts (33, 35) are applied per
        // span on top of it.
        Typeface robotoLightTypeFace = FontBuilder.load("Lato-Regular", mContext);
		tariffDescPrice.setTypeface(robotoLightTypeFace);
		arrowView = (ImageView) mView.findViewById(R.id.arrow_right);
	}

	@Override
	public void setBindingValue(int index, Binding binding, Dataset dataset) {

		// Colour bindings below prepend "#", so colour values arrive as hex digits without the
		// hash. Unhandled indexes such as 16 or 19 fall to default and are ignored.
		String value = getData(binding, dataset);
		int response = index;

		// Parse and colour errors thrown inside this switch land in the outer catch and are
		// dropped, except for the indexes that catch rethrows.
		try {
			switch (response) {
			case 0:
				setPadding(value);
				break;
			case 1:
				setMargins(value);
				break;
			case 2:
				setTitle(value);
				break;
			case 3:
				tariffDescTitle.setTextColor(Color.parseColor("#" + value));
				break;
			case 4:
				String alignmentTitle = value;
				int align = -1;
				// "1", "2" and "3" map to start, centre and end; any other value falls to start.
				// setTextAlignment needs API 17, so older devices keep the layout's alignment.
				switch (alignmentTitle) {
					case "1":
						align = 0;
						break;
					case "2":
						align = 1;
						break;
					case "3":
						align = 2;
						break;
				}
				switch (align) {
					case 0:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
						}
						break;
					case 1:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
						}
						break;
					case 2:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
						}
						break;
					default:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
						}
						break;
				}
				break;
			case 5:
				Typeface bigTypeFaceData = FontBuilder.load(value, mContext);
				tariffDescTitle.setTypeface(bigTypeFaceData);
				break;
			case 6:
				// The size is applied in sp and also stored, because setMyTariffLabel refuses to
				// show the marker while titleFontSize is 0 or less.
				int bigSizeData = Integer.parseInt(value);
				tariffDescTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigSizeData);
				setTitleFontSize(bigSizeData);
				break;
			case 7:
				try {
					// An unparsable value becomes 0, which keeps the marker hidden because the
					// label needs my_tariff greater than 0.
					setMy_tariff(Integer.parseInt(value));
				}
				catch (Exception ex) {
					setMy_tariff(0);
				}
				break;
			case 8:
				try {
					setMy_tariff_desc(value);
				}
				catch (Exception ex) {
					setMy_tariff_desc(null);
				}
				break;
			case 9:
				setMyTariffFontFamily(FontBuilder.load(value, mContext));
				break;
			case 10:
				setMyTariffFontSize(Float.parseFloat(value));
				break;
			case 11:
				setMyTariffFontColor(Color.parseColor("#" + value));
				break;
			case 12:
				try {
					setMyTariffBorderRadius(Integer.parseInt(value));
				}
				catch (Exception ex) {
					setMyTariffBorderRadius(0);
				}
				break;
			case 13:
				try {
					// Accepts fractional widths and rounds them, for example "1.6" becomes 2. A
					// failure gives 0, which blocks the marker because it needs a positive border
					// width.
					setMyTariffBorderWidth(Math.round(Float.parseFloat(value)));
				}
				catch (Exception ex) {
					setMyTariffBorderWidth(0);
				}
				break;
			case 14:
				setMyTariffBorderColor(Color.parseColor("#" + value));
				break;
			case 15:
				try {
					tariffDescDetail.setText(value);
				}
				catch (Exception e) {
				}
				break;
			case 17:
				String alignmentDetail = value;
				int aligD = -1;
				switch (alignmentDetail) {
					case "1":
						aligD = 0;
						break;
					case "2":
						aligD = 1;
						break;
					case "3":
						aligD = 2;
						break;
				}
				switch (aligD) {
					case 0:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescDetail.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
						}
						break;
					case 1:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescDetail.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
						}
						break;
					case 2:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescDetail.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
						}
						break;
					default:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							tariffDescDetail.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
						}
						break;
				}
				break;
			case 18:
				Typeface smallTypeFaceData = FontBuilder.load(value, mContext);
				tariffDescDetail.setTypeface(smallTypeFaceData);
				// The small font is shared by the detail text and the withdrawal date.
				tariffDescWithdraw.setTypeface(smallTypeFaceData);
				break;
			case 20:
				// Binding type 1 carries a numeric image id that is parsed here directly. Other
				// types go through loadIcon, which returns silently on a non-numeric value. Both
				// paths end in setMoneyIcon, which rebuilds the price line.
				if (binding.getType() == 1) {
					int id = Integer.parseInt(value);
					Logix.getInstance().getImage(id, new ICallback() {
						@Override
						public void success(final Object image) {
							final Drawable dr = new BitmapDrawable(mContext.getResources(), (Bitmap)image);
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setMoneyIcon(dr);
								}
							});
						}

						@Override
						public void failure() {

						}
					});
				}
				else {
					loadIcon(value, new ILoad() {
						@Override
						public void onLoad(Drawable loadedDrawable) {
							setMoneyIcon(loadedDrawable);
						}
					});
				}
				break;
			case 21:
				setMoney_value(value);
				break;
			case 22:
				setMoney_unit(value);
				break;
			case 23:
				if (binding.getType() == 1) {
					int id = Integer.parseInt(value);
					Logix.getInstance().getImage(id, new ICallback() {
						@Override
						public void success(final Object image) {
							final Drawable dr = new BitmapDrawable(mContext.getResources(), (Bitmap)image);
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setInternetIcon(dr);
								}
							});
						}

						@Override
						public void failure() {

						}
					});
				}
				else {
					loadIcon(value, new ILoad() {
						@Override
						public void onLoad(Drawable loadedDrawable) {
							setInternetIcon(loadedDrawable);
						}
					});
				}
				break;
			case 24:
				setInternet_value(value);
				break;
			case 25:
				setInternet_unit(value);
				break;
			case 26:
				if (binding.getType() == 1) {
					int id = Integer.parseInt(value);
					Logix.getInstance().getImage(id, new ICallback() {
						@Override
						public void success(final Object image) {
							final Drawable dr = new BitmapDrawable(mContext.getResources(), (Bitmap)image);
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setPhoneIcon(dr);
								}
							});
						}

						@Override
						public void failure() {

						}
					});
				}
				else {
					loadIcon(value, new ILoad() {
						@Override
						public void onLoad(Drawable loadedDrawable) {
							setPhoneIcon(loadedDrawable);
						}
					});
				}
				break;
			case 27:
				setPhone_value(value);
				break;
			case 28:
				setPhone_unit(value);
				break;
			case 29:
				if (binding.getType() == 1) {
					int id = Integer.parseInt(value);
					Logix.getInstance().getImage(id, new ICallback() {
						@Override
						public void success(final Object image) {
							final Drawable dr = new BitmapDrawable(mContext.getResources(), (Bitmap)image);
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setSmsIcon(dr);
								}
							});
						}

						@Override
						public void failure() {

						}
					});
				}
				else {
					loadIcon(value, new ILoad() {
						@Override
						public void onLoad(Drawable loadedDrawable) {
							setSmsIcon(loadedDrawable);
						}
					});
				}
				break;
			case 30:
				setSms_value(value);
				break;
			case 31:
				setSms_unit(value);
				break;
			case 32:
				// A null or empty value hides the arrow at once. Otherwise the arrow becomes
				// visible only after the image arrives, and a failed fetch leaves it unchanged.
				if (value != null && !value.equals("")) {
					int id = Integer.parseInt(value);
					Logix.getInstance().getImage(id, new ICallback() {
						@Override
						public void success(final Object image) {
							final Drawable dr = new BitmapDrawable(mContext.getResources(), (Bitmap)image);
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									arrowView.setImageDrawable(dr);
									arrowView.setVisibility(View.VISIBLE);
								}
							});
						}

						@Override
						public void failure() {

						}
					});
				}
				else {
					arrowView.setImageDrawable(null);
					arrowView.setVisibility(View.GONE);
				}
                break;
			case 33:
				// Only stores the font; it reaches the price line at the next invalidate, so it
				// should be bound before the value and unit bindings.
				setValueTypeFace(mContext, value);
				break;
			case 35:
				setUnitsTypeFace(mContext, value);
				break;
			case 37:
				// Stored only; it is drawn when index 39 calls setBorder or when the marker is
				// built.
				backgroundColor = Color.parseColor("#" + value);
				break;
			case 38:
				// Rounded from a float string, 0 on failure. It is stored only, so it must come
				// before index 39 to be drawn.
				try {
					borderTopWidth = Math.round(Float.parseFloat(value));
				}
				catch (Exception e) {
					borderTopWidth = 0;
				}
				break;
			case 39:
				borderTopColor = Color.parseColor("#" + value);
				// The only path to setBorder in this switch, so indexes 37 and 38 must already be
				// bound for the border to reflect them.
				setBorder();
				break;
			case 43:
				int priceVisibility;
				try {
					// Any positive integer shows the item. Zero, a negative number or text hides
					// it, for example "1" gives VISIBLE and "0" or "abc" gives GONE.
					priceVisibility = Integer.parseInt(value) > 0 ? View.VISIBLE : View.GONE;
				}
				catch (Exception e) {
					priceVisibility = View.GONE;
				}
				setPriceVisible(priceVisibility);
				break;
			case 44:
				int internetVisibility;
				try {
					internetVisibility = Integer.parseInt(value) > 0 ? View.VISIBLE : View.GONE;
				}
				catch (Exception e) {
					internetVisibility = View.GONE;
				}
				setInternetVisible(internetVisibility);
				break;
			case 45:
				int timeVisibility;
				try {
					// This "time" flag gates the phone item in invalidate.
					timeVisibility = Integer.parseInt(value) > 0 ? View.VISIBLE : View.GONE;
				}
				catch (Exception e) {
					timeVisibility = View.GONE;
				}
				setTimeVisible(timeVisibility);
				break;
			case 46:
				int smsVisibility;
				try {
					smsVisibility = Integer.parseInt(value) > 0 ? View.VISIBLE : View.GONE;
				}
				catch (Exception e) {
					smsVisibility = View.GONE;
				}
				setSmsVisible(smsVisibility);
				break;
			case 47:
				// Has no inner try, so a bad value is swallowed by the outer catch and the
				// previous id stays.
				setCurrentTariffId(Integer.parseInt(value));
				break;
			case 50:
				// From API 17 on, text alignment is used; older devices fall back to gravity.
				// Values other than 1 to 3 give start alignment or NO_GRAVITY, and non-numeric
				// text throws into the outer catch.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					int gravity = TextView.TEXT_ALIGNMENT_TEXT_START;
                    switch (Integer.parseInt(value)) {
						case 1: gravity = TextView.TEXT_ALIGNMENT_TEXT_START; break;
						case 2: gravity = TextView.TEXT_ALIGNMENT_CENTER; break;
						case 3: gravity = TextView.TEXT_ALIGNMENT_TEXT_END; break;
					}
					tariffDescPrice.setTextAlignment(gravity);
				}
				else {
					int gravity = Gravity.NO_GRAVITY;
                    switch (Integer.parseInt(value)) {
						case 1: gravity = Gravity.START; break;
						case 2: gravity = Gravity.CENTER_HORIZONTAL; break;
						case 3: gravity = Gravity.END; break;
					}
					tariffDescPrice.setGravity(gravity);
				}
				break;
			case 51:
				try {
					// Indexes 51 to 56 apply padding or margins to the title, detail and price
					// views individually; errors are logged and the binding continues.
					setTextViewPadding(tariffDescTitle, value);
				}
				catch (Exception e) {
					Logger.d("ERROR", e.getMessage());
				}
			break;
			case 52:
				try {
					setTextViewPadding(tariffDescDetail, value);
				}
				catch (Exception e) {
					Logger.d("ERROR", e.getMessage());
				}
				break;
			case 53:
				try {
					setTextViewPadding(tariffDescPrice, value);
				}
				catch (Exception e) {
					Logger.d("ERROR", e.getMessage());
				}
				break;
			case 54:
				try {
					setTextViewMargins(tariffDescTitle, value);
				}
				catch (Exception e) {
					Logger.d("ERROR", e.getMessage());
				}
				break;
			case 55:
				try {
					setTextViewMargins(tariffDescDetail, value);
				}
				catch (Exception e) {
					Logger.d("ERROR", e.getMessage());
				}
				break;
			case 56:
				try {
					setTextViewMargins(tariffDescPrice, value);
				}
				catch (Exception e) {
					Logger.d("ERROR", e.getMessage());
				}
				break;
			case 57:
                try {
                    // A successful parse triggers setMyTariffLabel through the setter. A bad value
                    // refreshes the marker with the previously stored alternative id.
                    setTariffAlternativeId(Integer.parseInt(value));
                } catch (Exception e) {
                    Logger.d("ERROR", e.getMessage());
                    setMyTariffLabel();
                }
			break;
			default :break;
			
			}
		}
		catch (Exception e) {
			// padding, margins and value font errors, and a failing label refresh after a bad alternative id, reach the caller
			if (e instanceof RuntimeException && (index == 0 || index == 1 || index == 33 || index == 57)) {
				throw (RuntimeException) e;
			}
		}
		
	}

	/**
	 * Stores the unit font for the price spans; nothing is redrawn until the next invalidate.
	 */
	private void setUnitsTypeFace(Context context, String value) {
		unitsTypeFace = FontBuilder.load(value, context);
	}

	private void setValueTypeFace(Context context, String value) {
		valueTypeFace = FontBuilder.load(value, context);
	}

	@Override
	public int getAlign() {
		return 0;
	}

	@Override
	public void failBinding(Binding binding) {

	}

	/**
	 * Only ever hides the price line; showing it is left to invalidate when at least one item
	 * qualifies.
	 */
	private void checkPriceDescVisibility() {
		if (priceVisible == View.GONE &&
			internetVisible == View.GONE &&
			smsVisible == View.GONE &&
			timeVisible == View.GONE
			) {
			tariffDescPrice.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one CharSequence from the items. Each item becomes "NBSP NBSP value NBSP unit", with
	 * the icon on the first NBSP and separate fonts for value and unit. Three spaces are appended
	 * after an item unless the count of items already appended equals size minus one.
	 */
	private void setTextImageSpan(ArrayList<TariffParamsItem> tariffParams) {
		int i = 0;
		Spannable spannable = null;
		SpannableString span = null;
		CharSequence sequence = "";

		Iterator<TariffParamsItem> iter = tariffParams.iterator();
		while (iter.hasNext()) {
			// Any exception for one item is dropped, so the remaining items are still rendered.
			try {
				TariffParamsItem next = iter.next();
				Drawable image = next.itemIcon;

                // For value "300" the text is two NBSPs plus "300", so the value span covers
                // positions 2 to 5 and the icon takes position 0.
                if (next.itemValue.length() > 0) {
					spannable = new SpannableString(Character.toString((char) 0xA0) + Character.toString((char) 0xA0) + next.itemValue);

					int start0 = 2;
					int end0 = start0 + next.itemValue.length();

					spannable.setSpan(new CustomTypefaceSpan("", valueTypeFace), start0, end0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (next.itemIcon != null) {
						// ImageSpan draws using the drawable's bounds, so they are set to the
						// intrinsic size first; without this the icon could render at zero size.
						image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

						// the icon replaces the first of the two leading non-breaking spaces
						ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
						spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}

				} else {
					spannable = null;
				}

				if (next.itemUnit.length() > 0) {
					span = new SpannableString(next.itemUnit);
					span.setSpan(new CustomTypefaceSpan("", unitsTypeFace), 0 , next.itemUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				} else span = null;

				// An item is appended only when both the value and the unit are non-empty; an item
				// with an empty value or unit contributes nothing.
				if (spannable != null && span != null) {
					SpannableString r = new SpannableString(Character.toString((char) 0xA0));
					CharSequence concat = TextUtils.concat(spannable, r, span);

					if (i < tariffParams.size() - 1) {
						sequence = TextUtils.concat(sequence, concat, "   ");
					} else {
						sequence = TextUtils.concat(sequence, concat);
					}

					i++;
				}
			} catch (Exception e) {
			}

		}
		tariffDescPrice.setText(sequence);
		tariffDescBody.invalidate();
	}

	/**
	 * Callback used by loadIcon to hand a decoded icon to the matching setter on the UI thread.
	 */
	private interface ILoad {
		void onLoad(Drawable drawable);
	}

	/**
	 * Fetches an image by numeric id. Non-numeric input returns without calling the listener, and
	 * a failed fetch does nothing, so the previous icon is kept. On success the Bitmap is wrapped
	 * and the listener is posted through runOnUiThread, because the view can only be changed on
	 * that thread.
	 */
	private void loadIcon(String value, final ILoad listener) {
		int id;
		try {
			id = Integer.parseInt(value);
		}
		catch (Exception ex) {
			return;
		}
		Logix.getInstance().getImage(id, new ICallback() {
			@Override
			public void success(final Object image) {
				final Drawable dr = new BitmapDrawable(mContext.getResources(), (Bitmap) image);
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onLoad(dr);
					}
				});
			}

			@Override
			public void failure() {
			}
		});
	}

	@Override
	public Element getElement() {
		return mElement;
	}

	/**
	 * Besides setting the text, stores the title, which setMyTariffLabel requires to be non-null.
	 */
	public void setTitle(String title) {
		this.title = title; 
		tariffDescTitle.setText(title);
	}
	public void setDescription(String description) {
		this.description = description;
		tariffDescDetail.setText(description); 
	}
	public void setDate_withdraw(String date_withdraw) {
		this.date_withdraw = date_withdraw;
		tariffDescWithdraw.setText(date_withdraw); 		
	}

	/**
	 * Every price field setter rebuilds the line, so the price updates step by step as bindings
	 * arrive.
	 */
	public void setSms_unit(String sms_unit) {
		this.sms_unit = sms_unit;
		invalidate();
	}

	public void setMoney_value(String money_value) {
		this.money_value = money_value;
		invalidate();
	}

	public void setMy_tariff(int my_tariff) {
		this.my_tariff = my_tariff;
	}

	public void setMy_tariff_desc(String my_tariff_desc) {
		this.my_tariff_desc = my_tariff_desc;
	}

	/**
	 * Shows the marker when my_tariff is positive and equals either the current or the alternative
	 * tariff id, for example my_tariff 5 with currentTariffId 5. Any missing style field (text,
	 * font, size, colours, border width, title, title size) returns early and leaves the marker
	 * and title layout as they were. Otherwise the marker is hidden and the title spans the full
	 * width.
	 */
	private void setMyTariffLabel() {
		if (my_tariff > 0 &&
			(my_tariff.equals(currentTariffId) ||
				my_tariff.equals(tariffAlternativeId))
		) {
			if (
				my_tariff_desc == null || my_tariff_desc.isEmpty() || myTariffBorderWidth <= 0 ||
				myTariffFontFamily == null || myTariffFontSize <= 0 ||
				myTariffFontColor == null || myTariffBorderColor == null ||
				title == null ||
				titleFontSize <= 0
			) return;
			tariffMarker.setTypeface(myTariffFontFamily);
			tariffMarker.setTextSize(TypedValue.COMPLEX_UNIT_SP, myTariffFontSize);
			tariffMarker.setTextColor(myTariffFontColor);
			tariffMarker.setText(my_tariff_desc);

			// A positive radius selects the rounded overload. The same border width is used on all
			// four sides, over backgroundColor from index 37.
			Drawable dr = (myTariffBorderRadius != null && myTariffBorderRadius > 0) ?
				buildBorderDrawable(backgroundColor, myTariffBorderColor, myTariffBorderWidth, myTariffBorderWidth, myTariffBorderWidth, myTariffBorderWidth, myTariffBorderRadius) :
				buildBorderDrawable(backgroundColor, myTariffBorderColor, myTariffBorderWidth, myTariffBorderWidth, myTariffBorderWidth, myTariffBorderWidth);
			// setBackground exists only from API 16, so older devices use the older setter.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				tariffMarker.setBackgroundDrawable(dr);
			} else {
				tariffMarker.setBackground(dr);
			}

			// Reapplies the element margins to the root view before the title is resized.
			buildLayoutParams();

			// The cast expects the title's layout params to be LinearLayout ones. With the marker
			// shown, the title width becomes WRAP_CONTENT.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tariffDescTitle.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			else {
				params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			tariffDescTitle.setLayoutParams(params);

			tariffMarker.setVisibility(View.VISIBLE);
		}
		else {
			// With no marker, the title returns to MATCH_PARENT so it fills the row.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tariffDescTitle.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			else {
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			tariffDescTitle.setLayoutParams(params);

			tariffMarker.setVisibility(View.GONE);
		}
	}

	public void setMoney_unit(String money_unit) {
		this.money_unit = money_unit;
		invalidate();
	}

	public void setInternet_value(String internet_value) {
		this.internet_value = internet_value;
		invalidate();
	}

	public void setPlanet_value(String planet_value) {
		this.planet_value = planet_value;
		invalidate();
	}

	public void setPhone_value(String phone_value) {
		this.phone_value = phone_value;
		invalidate();
	}

	public void setSms_value(String sms_value) {
		this.sms_value = sms_value;
		invalidate();
	}

	public void setPhone_unit(String phone_unit) {
		this.phone_unit = phone_unit;
		invalidate();
	}

	public void setInternet_unit(String internet_unit) {
		this.internet_unit = internet_unit;
		invalidate();
	}
	
	public void setMoneyIcon(Drawable moneyIcon) {
		// Both branches store the argument as given, so passing null clears the icon and drops its
		// item from the price line.
		this.moneyIcon = (moneyIcon != null) ? moneyIcon : null;
		invalidate();
	}
	
	public void setInternetIcon(Drawable internetIcon) {
		this.internetIcon = (internetIcon != null) ? internetIcon : null;
		invalidate();
	}
	
	public void setPhoneIcon(Drawable phoneIcon) {
		this.phoneIcon = (phoneIcon != null) ? phoneIcon : null;
		invalidate();
	}
	
	/**
	 * Rebuilds the price line in the fixed order money, phone, internet, sms. An item needs its
	 * visibility not GONE and its icon, value and unit all non-null. When no item qualifies, the
	 * price text is cleared, and the price line is hidden once every item is hidden.
	 */
	private void invalidate() {
		ArrayList<TariffParamsItem> tariffModel = new ArrayList<TariffParamsItem>();
		TariffParamsItem item = null;

		if (priceVisible != View.GONE && moneyIcon != null && money_value != null && money_unit != null) {
			item = new TariffParamsItem(moneyIcon, money_value, money_unit);
			if (!tariffModel.contains(item)) tariffModel.add(item);
		}

		// The phone item is gated by timeVisible (index 45), not by a flag of its own name.
		if (timeVisible != View.GONE && phoneIcon != null && phone_value != null && phone_unit != null) {
			item = new TariffParamsItem(phoneIcon, phone_value, phone_unit);
			if (!tariffModel.contains(item)) tariffModel.add(item);
		}

		if (internetVisible != View.GONE && internetIcon != null && internet_value != null && internet_unit != null) {
			item = new TariffParamsItem(internetIcon, internet_value, internet_unit);
			if (!tariffModel.contains(item)) tariffModel.add(item);
		}

		if (smsVisible != View.GONE && smsIcon != null && sms_value != null && sms_unit != null) {
			item = new TariffParamsItem(smsIcon, sms_value, sms_unit);
			if (!tariffModel.contains(item)) tariffModel.add(item);
		}

		setTextImageSpan(tariffModel);
		if (tariffModel.size() > 0) tariffDescPrice.setVisibility(View.VISIBLE);
		checkPriceDescVisibility();
	}

	public void setSmsIcon(Drawable smsIcon) {
		this.smsIcon = (smsIcon != null) ? smsIcon : null;
		invalidate();
	}

	/**
	 * Each visibility setter rebuilds the price line, so turning a flag off removes its item right
	 * away.
	 */
	public void setSmsVisible(int smsVisible) {
		this.smsVisible = smsVisible;
		invalidate();
	}

	public void setTimeVisible(int timeVisible) {
		this.timeVisible = timeVisible;
		invalidate();
	}

	public void setInternetVisible(int internetVisible) {
		this.internetVisible = internetVisible;
		invalidate();
	}

	public void setPriceVisible(int priceVisible) {
		this.priceVisible = priceVisible;
		invalidate();
	}

	public void setMyTariffFontFamily(Typeface typeface) {
		this.myTariffFontFamily = typeface;
	}

	public void setMyTariffFontSize(float fontSize) {
		this.myTariffFontSize = fontSize;
	}

	public void setMyTariffFontColor(int color) {
		this.myTariffFontColor = color;
	}

	public void setMyTariffBorderRadius(int radius) {
		this.myTariffBorderRadius = radius;
	}

	public void setMyTariffBorderWidth(int width) {
		this.myTariffBorderWidth = width;
	}

	public void setMyTariffBorderColor(int color) {
		this.myTariffBorderColor = color;
	}

	public void setTitleFontSize(int fontSize) {
		this.titleFontSize = fontSize;
	}

	public void setCurrentTariffId(int currentTariffId) {
		this.currentTariffId = currentTariffId;
	}

	/**
	 * The only setter that refreshes the marker, so index 57 should be the last marker-related
	 * binding.
	 */
	public void setTariffAlternativeId(Integer tariffAlternativeId) {
		this.tariffAlternativeId = tariffAlternativeId;
		setMyTariffLabel();
	}

	/**
	 * A plain holder for one price entry. It does not override equals, so the contains checks in
	 * invalidate compare by reference.
	 */
	public class TariffParamsItem {
		private Drawable itemIcon;
		private String itemValue;
		private final String itemUnit;

		public TariffParamsItem(Drawable itemIcon, String itemValue, String itemUnit) {
			this.itemIcon = itemIcon;
			this.itemValue = itemValue;
			this.itemUnit = itemUnit;
		}
	}

	/**
	 * Padding is applied in left, top, right, bottom order from the four-element array.
	 */
	private void setTextViewPadding(TextView view, String padding) {
		int paddingsP[] = getPaddingsOrMargins(padding);

		view.setPadding(paddingsP[0], paddingsP[1], paddingsP[2], paddingsP[3]);
		view.requestLayout();
	}

	private void setTextViewMargins(TextView view, String margins) {
		int paddingsM[] = getPaddingsOrMargins(margins);
		// Creates MATCH_PARENT by WRAP_CONTENT params when the view has none yet, so the margins
		// always have params to go into.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		if (params == null) params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(paddingsM[0], paddingsM[1], paddingsM[2], paddingsM[3]);

		view.setLayoutParams(params);
		view.requestLayout();
	}

	/**
	 * Applies the inherited margin fields to the root view. If the existing params are not
	 * LinearLayout ones, the cast throws, and the error is printed and ignored.
	 */
	private void buildLayoutParams() {
		ViewGroup.LayoutParams params = getView().getLayoutParams();
		try {
			if (params == null) params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)params;
			param.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

			mView.setLayoutParams(params);
			mView.requestLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the body background with backgroundColor and borderTopColor, using the stored top and
	 * bottom widths and zero on the other sides, then reapplies the root margins.
	 */
	private void setBorder() {
		Drawable dr = buildBorderDrawable(backgroundColor, borderTopColor, 0, borderTopWidth, 0, borderBottomWidth);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			tariffDescBody.setBackgroundDrawable(dr);
		}
		else {
			tariffDescBody.setBackground(dr);
		}

		buildLayoutParams();
	}
}
