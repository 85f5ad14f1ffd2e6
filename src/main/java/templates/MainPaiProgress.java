/*
 * Shows a circular progress gauge with a value text, a units label, a title and an icon. The
 * constructor inflates the layout and makes the whole view trigger the configured click actions,
 * and setBindingValue then applies values by index. setValue and setTotal parse the numbers, and
 * the bar's progress is the value as a percentage of the total, computed at the moment the value
 * arrives. The total must therefore be bound before the value, or the bar is not updated.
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
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class MainPaiProgress extends ExtElement
{
    private CircularProgressBar processBar;
    private TextView processValue;
    private TextView processTitleView;
    private TextView processDescView;
    private TextView processUnitsView;
    private TextView processTotalView;
    private ImageView processImage;
    private String desc;
    /**
     * Scale for the percentage; it stays 0 until setTotal runs.
     */
    private float total;
    /**
     * Parsed numeric value; the label shows the original string, not this number.
     */
    private float value;
    private String unit;
    private Drawable iconDrawable;
    private Bitmap processIcon;

    public MainPaiProgress(Context c, Element e, Configuration configuration){
        super(c,e, configuration);
        init();
    }

    @Override
    public void failBinding(Binding b){

    }

    @Override
    public Element getElement() {
        return mElement;
    }


    @Override
    public int getAlign() {
        return 0;
    }

    @Override
    public void init() {
        // Inflated with no parent, so getLayoutParams returns null until the view is attached.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mView = inflater.inflate(R.layout.main_pie_progress, null);

        initViews();

        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() == 0) {
                new ArrayList<>(event.getActionsList());

                // Each type-0 event sets a listener on the root view that replaces the one before
                // it, so only the last such event fires.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), MainPaiProgress.this);
                    }
                });
            }
        }
    }


    private void initViews() {
        processBar = (CircularProgressBar) mView.findViewById(R.id.circleProcess);
        processValue = (TextView) mView.findViewById(R.id.circleProcess_value);
        processTitleView = (TextView) mView.findViewById(R.id.circleProcess_title);
        processUnitsView = (TextView) mView.findViewById(R.id.circleProcess_units);
        processImage = (ImageView) mView.findViewById(R.id.circleProcess_img);
    }

    /**
     * Sets both ring colors, both stroke widths and the progress in one call.
     */
    public void setProcessBarParams(Integer backgroundColor, Float backgroundWidth, Integer color, Float progressWidth, Float progress) {
        processBar.setBackgroundColor(backgroundColor);
        processBar.setBackgroundProgressBarWidth(backgroundWidth);
        processBar.setColor(color);
        processBar.setProgressBarWidth(progressWidth);
        // The progress given here is set and animated towards over 2500 ms.
        processBar.setProgress(progress);
        processBar.setProgressWithAnimation(progress, 2500);
    }


    @Override
    public void setBindingValue(int index, Binding b,Dataset dataset) {
        // The value is resolved against the dataset once for all cases; indexes 2 and 3 resolve it
        // again.
        String value = getData(b,dataset);
        int alignV = 0;

        switch (index) {
            case 0: {
                setPadding(value);
                break;
            }
            case 1: {
                setMargins(value);
                // Only the margins case rebuilds layout params, after the switch.
                alignV = 1;
                break;
            }
            case 2: {
                // Must come before index 3, because setValue computes progress from whatever total
                // is known at that moment.
                setTotal(getData(b,dataset));
                break;
            }

            case 3: {

                try {
                    setValue(getData(b,dataset));

                } catch (Exception e) {

                }

                break;
            }
            case 4: {
                try {
                    // Colors arrive without the leading '#', e.g. "4CAF50".
                    processValue.setTextColor(Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            }
            case 5:{
                try{
                    Float.parseFloat(value);
                } catch (Exception e){

                }
                break;
            }

            case 6: {
                try{
                    setUnit(value);

                } catch (Exception e){

                }
                break;
            }
            case 7: {
                try {
                    processUnitsView.setTextColor( Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            }
            case 8:{
                try{
                    // Units size in sp; a non-integer string throws and is ignored.
                    processUnitsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(value));

                } catch (Exception e){

                }
                break;
            }

            case 9:{
                try{
                    // A non-numeric id is ignored, like the other bindings.
                    int imgId = Integer.parseInt(value);

                    Logix.getInstance().getImage(imgId, new ICallback() {
                        @Override
                        public void success(Object result) {
                            // The drawable is built on the callback's thread and set on the UI
                            // thread, only on API level 16 and above.
                            final Drawable imgDrawable = new BitmapDrawable(mContext.getResources(), (Bitmap) result);
                            ((Activity)mContext).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= 16) processImage.setImageDrawable(imgDrawable);

                                }
                            });
                        }

                        @Override
                        public void failure() {
                            return;
                        }
                    });
                } catch (Exception e){

                }

                break;
            }
            case 10:{
                try{
                    // The title is HTML, rendered with the flags overload on API 24 and above.
                    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N){
                        processTitleView.setText(Html.fromHtml(value, 63));
                    } else {
                        processTitleView.setText(Html.fromHtml(value));
                    }
                } catch (Exception e){

                }
                break;
            }
            case 11: {
                try {
                    processTitleView.setTextColor( Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            }
            case 12:{
                try{

                    processTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(value));

                } catch (Exception e){

                }
                break;
            }
            case 13:{
                try{
                    // One font goes to value, title and units; a failed load leaves all three
                    // unchanged.
                    Typeface cal =  FontBuilder.load(value, mContext);
                    processValue.setTypeface(cal);
                    processTitleView.setTypeface(cal);
                    processUnitsView.setTypeface(cal);
                } catch (Exception e){

                }
                break;
            }
            case 14:{
                try {
                    processBar.setColor( Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            }
            case 15:{

                try {
                    processBar.setBackgroundColor( Color.parseColor("#" + value));
                } catch (Exception e) {

                }
                break;
            }
        }

        if (alignV == 1){
            buildLayoutParams();
        }
    }


    private void buildLayoutParams(){
        // Existing params must be LinearLayout params or the cast throws; a detached view gets
        // full-width, wrap-content params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        }

        // Uses the margins stored by setMargins in case 1.
        params.setMargins(mMarginLeft,mMarginTop,mMarginRight,mMarginBottom);




        mView.setLayoutParams(params);
    }


    public void setValue(String value){
        try {
            // values with a decimal comma are parsed with a French number format
            if(value.contains(",")) {
                // For example "12,5" parses to 12.5 here, while "12.5" goes to Float.parseFloat.
                this.value = NumberFormat.getInstance(Locale.FRANCE).parse(value).floatValue();
            } else {
                this.value = Float.parseFloat(value);
            }
            // The label shows the string as given, so "12,5" keeps its comma; it is only updated
            // when parsing succeeds.
            processValue.setText(value);
        }catch(Exception e){
            // On failure the value drops to 0 and the label keeps its old text.
            this.value = 0;
        }
        // Percentage of the total, e.g. value 250 with total 1000 gives 25; with a total of 0 the
        // bar is left as it was.
        if (total > 0) processBar.setProgress(this.value * 100 / total);
    }

    public void setUnit(String unit){
        processUnitsView.setText(unit);
    }

    public void setTotal(String total){
        try {
            if(total.contains(",")) {
                this.total = NumberFormat.getInstance(Locale.FRANCE).parse(total).floatValue();
            } else {
                this.total = Float.parseFloat(total);
            }
        }catch(Exception e){
            // An unreadable total falls back to 10000, so a value of 250 then shows as 2.5
            // percent.
            this.total = 10000;
        }
    }
}
