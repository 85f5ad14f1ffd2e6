package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

/**
 * Checkable list row for picking a language, built on a CheckedTextView whose look and state are
 * driven by binding indices passed to setBindingValue.
 */
public class ListviewLaungageItem extends ExtElement {
	/**
	 * Binding indices for the item id and for the image id of the unchecked icon, public so other
	 * code can refer to them.
	 */
	public static final int ITEM_ID=18,UNCHECKED_ICON=19;
	/**
	 * Binding index of the checked flag; setIsChecked also writes the flag back into field slot 3.
	 */
	private static final int CHECKED=3;
	/**
	 * Integer.MIN_VALUE in width and height means "not set", so buildLayoutParams leaves that
	 * dimension of the layout params as it was.
	 */
	private int checked_text_color,isChecked=0,height=Integer.MIN_VALUE,width=Integer.MIN_VALUE,borderBottomWidth=0;
	private CheckedTextView checkedTextView;
	private String title,itemId,lang,langID,language;
	private Integer backgroundColor,borderBottomColor;
	private BitmapDrawable checkIcon,unCheckIcon;
	


	public ListviewLaungageItem(Context context,Element element,Configuration configuration) {
		super(context, element, configuration);
		init();
	}

	/**
	 * Dispatches on the binding index, turning the bound string into a view property; most cases
	 * catch and print parse errors so one bad value leaves the rest of the item working.
	 */
	public void setBindingValue(int index,Binding binding,Dataset dataset){
		super.setBindingValue(index, binding, dataset);
		String data=getData(binding, dataset);
		switch (index) {
		case CHECKED:
			try {
				// Any text that isn't an integer falls back to unchecked (0).
				setIsChecked(Integer.parseInt(data));
			} catch (Exception e) {
				setIsChecked(0);
				e.printStackTrace();
			}
			break;
		case 0:
			setPadding(data);
			break;
		case 1:
			setMargins(data);
			// This builds fresh params (full width, wrapped height), so a width or height applied
			// earlier is replaced until the next setter calls buildLayoutParams.
			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			marginParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
			mView.setLayoutParams(marginParams);
			break;
		case 4:
			// The bound colour comes without a leading hash, e.g. "FF0000" becomes "#FF0000"; it
			// is applied at once only when the row is already checked.
			checked_text_color=Color.parseColor("#"+data);
			if(checkedTextView.isChecked())
				checkedTextView.setTextColor(checked_text_color);
			break;
		case 5:
			// Values "0" and "2" both give vertical centering; unknown values keep the current
			// gravity.
			switch (data) {
			case "0":
				checkedTextView.setGravity(Gravity.CENTER_VERTICAL);
				break;
			case "1":
				checkedTextView.setGravity(Gravity.TOP);
				break;
			case "2":
				checkedTextView.setGravity(Gravity.CENTER_VERTICAL);
				break;
			case "3":
				checkedTextView.setGravity(Gravity.BOTTOM);
				break;
			default:
				break;
			}
			break;
		case 2:
			try {
				setTitle(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 8:
			try {
				setWidth(Integer.parseInt(data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 7:
			try {
				setHeight(Integer.parseInt(data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 9:
			try {
				setBackgroundColor(Color.parseColor("#"+data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 10:
			try {
				// The unchecked text colour is applied only while the row is unchecked, and it
				// isn't kept in a field.
				if(checkedTextView.isChecked()==false)
				checkedTextView.setTextColor(Color.parseColor("#"+data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 11:
			try {
				// The size is read as whole scaled pixels, e.g. "16" gives 16sp.
				checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,Integer.parseInt(data));	
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 12:
			// Every branch below overwrites this starting value; anything other than "1" or "3"
			// centres the text.
			int textAlignment =4;
			switch (data) {
			case "1":
				textAlignment =View.TEXT_ALIGNMENT_TEXT_START;
				break;
			case "2":
				textAlignment =View.TEXT_ALIGNMENT_CENTER;
				break;
			case "3":
				textAlignment =View.TEXT_ALIGNMENT_TEXT_END;
				break;
			default:
				textAlignment =View.TEXT_ALIGNMENT_CENTER;
				break;
			}
			// View text alignment exists only from API 17, so older devices keep their default
			// alignment.
			if (Build.VERSION.SDK_INT >= 17) {
				checkedTextView.setTextAlignment(textAlignment);
			}
			break;
		case 13:
			try {
				checkedTextView.setTypeface(FontBuilder.load(data, mContext));	
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 14:
			try {
				final int id = Integer.parseInt(data);
				// The image arrives through a callback; the weak reference is checked before
				// posting back, and mContext must be an Activity for runOnUiThread.
				final WeakReference<ListviewLaungageItem> checkIconWeakReference = new WeakReference<ListviewLaungageItem>(this);
				Logix.getInstance().getImage(id, new ICallback() {
					
					public void success(Object object) {
						
						final BitmapDrawable checkIcon = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
						final ListviewLaungageItem li=checkIconWeakReference.get();
						if(li!=null)
							((Activity)mContext).runOnUiThread(new Runnable() {
								
								public void run() {

									// The icon is applied only on API 16 and above; older devices
									// keep the current check mark.
									if (Build.VERSION.SDK_INT >= 16) {
										setCheckIcon(checkIcon);
									}
								}
							});
					}
					
					@Override
					public void failure() {
						
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 15:
			try {
				// The width is given in dp as a decimal string, rounded before conversion, e.g.
				// "1.6" becomes 2 dp and then pixels.
				setBorderBottomWidth(ru.selnetec.utils.Visual.dptopx(mContext.getResources(),Math.round(Float.parseFloat(data))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 16:		
			try {
				setBorderBottomColor(Color.parseColor("#"+data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 17: //устанавливаем язык элемента
			try {
				setLanguage(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ITEM_ID:
			try {
				setItemId(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case UNCHECKED_ICON:
			try {
				final int id = Integer.parseInt(data);
				// Same load-and-post path as the checked icon, but the result is stored as the
				// unchecked icon.
				final WeakReference<ListviewLaungageItem> uncheckIconWeakReference = new WeakReference<ListviewLaungageItem>(this);
				Logix.getInstance().getImage(id, new ICallback() {
					
					public void success(Object object) {
						
						final BitmapDrawable uncheckIcon = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
						final ListviewLaungageItem li=uncheckIconWeakReference.get();
						if(li!=null)
							((Activity)mContext).runOnUiThread(new Runnable() {
								
								public void run() {

									if (Build.VERSION.SDK_INT >= 16) {
										setUnCheckIcon(uncheckIcon);
									}
								}
							});
					}
					
					@Override
					public void failure() {
						
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	
	//переопределение функции возврата данных из Event'a для элемента Dataset
	@Override
	public String getField(int index) {
		// Starts from the base value so every index except 17 behaves as in ExtElement.
		String fieldReturn=super.getField(index);
		switch (index) {
		case 17:
			// Index 17 returns the item's language instead of the base class value.
			fieldReturn = language; //возвращаем аттрибут для надстроки (Atribute) внутри Dataset
			break;
		default:
			break;
		}
		return fieldReturn;
	}
	
	/**
	 * Exposes the base class alignment value.
	 */
	public int getAlign() {
		return(mAlign);
	}

	/**
	 * Creates the CheckedTextView and makes it this element's view; each event of type 0 becomes a
	 * click handler that hands that event's actions to the action manager with this item as the
	 * source.
	 */
	void init(){
		checkedTextView=new CheckedTextView(mContext);
		mView=checkedTextView;
		for(final Event e:mConfiguration.getEventsList()){
			switch (e.getType()) {
			case 0:
				checkedTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Logix.getInstance().getActionManager().putActions(e.getActionsList(), ListviewLaungageItem.this);
					}
				});
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A failed binding changes nothing.
	 */
	public void failBinding(Binding b) {}

	public void setLayotParams(ViewGroup.MarginLayoutParams marginLayoutParams) {

	}

	/**
	 * An empty or null title leaves the current text in place, since invalidate only sets
	 * non-empty text.
	 */
	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}
	
	/**
	 * Rebuilds text, icon and checked state from the fields; it runs after every setter that
	 * affects appearance.
	 */
	private void invalidate(){
		
		if (this.title!=null&&!this.title.equals("")) checkedTextView.setText(this.title);

		// Icons are chosen from the current checked state before the language check below, so a
		// row that the language check switches to checked gets its icon only on a later
		// invalidate.
		if (checkIcon != null&&checkedTextView.isChecked()) {
			checkedTextView.setCheckMarkDrawable(checkIcon);
		}
		
		if (unCheckIcon != null&&!checkedTextView.isChecked()) {
			checkedTextView.setCheckMarkDrawable(unCheckIcon);
		}
		
		//отмечаем элемент, если его язык совпадает с сохранённым языком
		if (language != null&&!language.equals("")) {
			// When a language is set it overrides the bound checked flag: e.g. language "en" with
			// stored "lang" "ru" unchecks the row and removes any check mark, including the
			// unchecked icon.
			String langLocal = Logix.getInstance().getLocalStorage().getStringValue("lang");
			if (this.language.equals(langLocal)) checkedTextView.setChecked(true);
			 else{
				checkedTextView.setChecked(false);
				checkedTextView.setCheckMarkDrawable(null);
			}
		}

	}
	
	private void setCheckIcon(BitmapDrawable drawabale) {
		this.checkIcon = drawabale;
		invalidate();
	}
	
	public void setIsChecked(int isChecked) {
		this.isChecked = isChecked;
		// Mirrors the flag into field slot 3 so getField(3) returns it as text.
		setField(CHECKED, Integer.toString(this.isChecked));
		// Only 1 counts as checked; 0, 2 or a negative value all uncheck.
		if(this.isChecked==1) checkedTextView.setChecked(true);
		else checkedTextView.setChecked(false);
		invalidate();
	}

	public void setWidth(int width) {
		this.width = width;
		buildLayoutParams();
	}

	public void setHeight(int height) {
		this.height = height;
		buildLayoutParams();
	}


	/**
	 * Shared by the size, colour and border setters, so each change re-applies all of them
	 * together.
	 */
	private void buildLayoutParams(){

		LinearLayout.LayoutParams lp = null;
		
		try {
			// If the view has layout params of another type, the cast fails, the error is printed
			// and fresh params are used instead.
			lp = (LinearLayout.LayoutParams)mView.getLayoutParams();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (lp==null) {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		switch (width) {
		case LinearLayout.LayoutParams.WRAP_CONTENT:
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			break;
		case LinearLayout.LayoutParams.MATCH_PARENT:
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			break;
		default:
			// Values other than the two size constants are taken as pixels.
			if (width != Integer.MIN_VALUE) lp.width=width;
			break;
		}
		
		switch (height) {
		case LinearLayout.LayoutParams.WRAP_CONTENT:
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			break;
		case LinearLayout.LayoutParams.MATCH_PARENT:
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			break;
		default:
			if (height != Integer.MIN_VALUE) lp.height=height;
			break;
		}
		
		// Bg color
		if (backgroundColor != null) mView.setBackgroundColor(backgroundColor);
		
		// The border drawable is set after the background colour, so when both are present the
		// border drawable becomes the background.
		if (borderBottomWidth > 0 && borderBottomColor != null) {
			setBorderBottom();
		}
				
		mView.setLayoutParams(lp);
		mView.requestLayout();

	}

	/**
	 * The drawable comes from the base class helper, given the stored colour and width.
	 */
	private void setBorderBottom() {
		Drawable d = buildBorderDrawable(0, borderBottomColor.intValue(), 0, 0, 0, borderBottomWidth);
		// setBackground exists only from API 16, so older devices use the earlier setter.
		if (Build.VERSION.SDK_INT < 16) {
			mView.setBackgroundDrawable(d);
		} else {
			mView.setBackground(d);
		}
	}

	public void setBorderBottomWidth(int borderWidth1) {
		this.borderBottomWidth = borderWidth1;
		buildLayoutParams();
	}

	public void setBorderBottomColor(int color) {
		this.borderBottomColor = color;
		buildLayoutParams();
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
		buildLayoutParams();
	}
	
	/**
	 * Only stored; nothing in this class reads it back.
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * Returns the last bound flag, which can differ from the view's state once the language check
	 * has run.
	 */
	public int getIsChecked() {
		return this.isChecked;
	}
	
	/**
	 * The language decides the checked state in invalidate and is what getField(17) returns.
	 */
	public void setLanguage(String lang) {
		this.language = lang;
		invalidate();
	}
	
	/**
	 * Public, unlike setCheckIcon, and applied only while the row is unchecked.
	 */
	public void setUnCheckIcon(BitmapDrawable drawabale) {
		this.unCheckIcon = drawabale;
		invalidate();
	}
	

}
