/*
 * Draws a plain coloured View as a horizontal rule. Bindings set its margins, padding, colour and
 * height, and the height and margins are written into LinearLayout params.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.Visual;

public class HorizontalLine extends ExtElement {

	private float height;
	private int backColor;
	private View textView;

	public HorizontalLine(Context context, Element el, Configuration configuration){
		super(context, el, configuration);
		init();
	}

	@Override
	void init() {
		textView = new View(mContext);

		mView = textView;
	}

	@Override
	public void setBindingValue(int number, Binding binding, Dataset dataset) {
		switch(number){
		case 0:
			setMargins(binding.getValue());
			buildLayoutParams();
			break;
		case 1:
			setPadding(binding.getValue());
			break;

		case 2:
			try{
				backColor = Color.parseColor("#"+binding.getValue().trim());
				mView.setBackgroundColor(backColor);

			}catch(Exception e){
			}

			break;

		case 3:
			try{
				// A parse failure keeps the previous height, but the params are still rebuilt
				// below.
				height = Float.parseFloat(binding.getValue());
			}catch(Exception e){
			}


			buildLayoutParams();

			break;
		default:
			Toast.makeText(mContext, "Not enougth bindings for horizontal line!", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void buildLayoutParams(){
		int hei = 0;
		// -2 and -1 map to wrap-content and fill-parent. A positive value such as 2 is taken as
		// dp, converted to pixels and rounded. Zero and any other negative value give a
		// zero-height line.
		if(height==-2){
			hei = LinearLayout.LayoutParams.WRAP_CONTENT;
		}else if(height==-1){
			hei = LinearLayout.LayoutParams.FILL_PARENT;
		}else if(height>0){
			hei = Math.round(Visual.dptopx(mContext.getResources(), height));
		}else{
			hei = 0;
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mView.getLayoutParams();
		// New params fill the parent's width. The height is overwritten on the next line in both
		// cases, so reused params keep their own width.
		if(params==null)
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, hei);

		params.height = hei;

		params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
		mView.setLayoutParams(params);
	}

	@Override
	public void failBinding(Binding binding) {

	}

}
