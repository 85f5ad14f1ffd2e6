/*
 * Builds a header from the roaming_header layout, with an image, a title text and the layout
 * around them, and applies configuration properties to it one at a time. The constructor inflates
 * the layout through init and keeps references to the three views. setBindingValue changes those
 * views according to the numeric property id and the binding's string value. The image is fetched
 * asynchronously through Logix and set on the UI thread. Most properties swallow parse and cast
 * errors, so a bad value leaves that part of the header as it was.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

public class RoamingHeader extends ExtElement {

    /**
     * Target of properties 2, 5 and 10.
     */
    private ImageView mainImage;
    /**
     * Target of properties 3, 4, 6, 7, 8 and 11.
     */
    private TextView mainText;
    private LinearLayout mainLayout;

    public RoamingHeader(Context context, Element element, Configuration configuration){

        super(context, element, configuration);
        // init reads the inherited mContext, so it can only run after the superclass constructor.
        init();

    }

    @Override
    void init() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout_ attributes become no LayoutParams; mView
        // gets its own parameters when property 1 is applied or when a parent adds it.
        mView = inflater.inflate(R.layout.roaming_header, null);
        mainImage = (ImageView)mView.findViewById(R.id.roaming_main_image);
        mainText =  (TextView)mView.findViewById(R.id.roaming_main_title);
        mainLayout = (LinearLayout)mView.findViewById(R.id.roaming_main_layout);

        initViews();

    }

    private void initViews(){


    }


    /**
     * Maps a property id to one change of the header, reading binding.getValue() directly and not
     * using the dataset; ids outside 0 to 11 are ignored. Cases 0 and 1 have no try block, so
     * anything setPadding or setMargins throws reaches the caller, while the other cases drop
     * their errors.
     */
    @Override
    public void setBindingValue(int propId, Binding binding, Dataset dataset) {
        switch (propId) {
            case 0:
                setPadding(binding.getValue());
                return;
            case 1:
                setMargins(binding.getValue());
                // Replaces any existing parameters with full width and wrapped height, using
                // margins from the mMargin fields that the inherited setMargins call above is
                // relied on to fill.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(params);
                return;
            case 2:

                try {

                    // A non-numeric id throws here and is swallowed by the catch below, so no
                    // image request is made.
                    final int id = Integer.parseInt(binding.getValue());

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object image) {

                            // The callback's object is cast to Bitmap; mContext must be an
                            // Activity, since the view is updated through runOnUiThread, and a
                            // failed fetch leaves the current image.
                            final BitmapDrawable b = new BitmapDrawable(mContext.getResources(), (Bitmap)image);

                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The drawable is set only on API 16 and later; on older
                                    // devices the fetched image is discarded.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                        mainImage.setImageDrawable(b);
                                    }

                                }
                            });


                        }

                        @Override
                        public void failure() {

                        }
                    });

                }catch (Exception ignored){

                }



                return;
            case 3:

                try {

                    mainText.setText(binding.getValue());

                }catch (Exception ignored){


                }



                return;

            case 4:

                try {


                    // Values other than "1", "2" and "3" keep this centred default; for example
                    // "3" selects TEXT_END.
                    int alignment = View.TEXT_ALIGNMENT_CENTER;

                    switch (binding.getValue().toLowerCase()){

                        case "1":
                            alignment =  View.TEXT_ALIGNMENT_TEXT_START;
                            break;
                        case "2":
                            alignment =  View.TEXT_ALIGNMENT_CENTER;
                            break;
                        case "3":
                            alignment =  View.TEXT_ALIGNMENT_TEXT_END;
                            break;

                    }

                    // setTextAlignment exists from API 17, so on older devices the alignment is
                    // skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        mainText.setTextAlignment(alignment);
                    }

                }catch (Exception ignored){


                }


                return;
            case 5:

                try {


                    // Same value mapping as property 4, applied as the image's layout gravity.
                    int alignment = View.TEXT_ALIGNMENT_CENTER;

                    switch (binding.getValue().toLowerCase()){

                        case "1":
                            alignment =  View.TEXT_ALIGNMENT_TEXT_START;
                            break;
                        case "2":
                            alignment =  View.TEXT_ALIGNMENT_CENTER;
                            break;
                        case "3":
                            alignment =  View.TEXT_ALIGNMENT_TEXT_END;
                            break;

                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        LinearLayout.LayoutParams alignParams = (LinearLayout.LayoutParams) mainImage.getLayoutParams();
                        if (alignParams == null) {
                            alignParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        }
                        // Converts the chosen alignment to gravity: "1" gives START, "3" gives
                        // END, and anything else gives CENTER_HORIZONTAL. Existing parameters are
                        // kept, so margins from property 10 survive.
                        alignParams.gravity = alignment == View.TEXT_ALIGNMENT_TEXT_START ? Gravity.START
                                : alignment == View.TEXT_ALIGNMENT_TEXT_END ? Gravity.END : Gravity.CENTER_HORIZONTAL;
                        mainImage.setLayoutParams(alignParams);
                    }

                }catch (Exception ignored){


                }


                return;

            case 6:

                try {

                    mainText.setTypeface(FontBuilder.load(binding.getValue(), mContext));

                }catch (Exception ignored){

                }

                return;

            case 7:

                try {

                    // The value is an integer in sp, for example "14" gives 14sp; decimals such as
                    // "14.5" fail parsing and leave the size unchanged.
                    mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(binding.getValue()));

                }catch (Exception ignored){

                }

                return;

            case 8:

                try {

                    // Hex without the leading '#', for example "FF0000" or "80FF0000" with alpha;
                    // anything Color.parseColor rejects leaves the colour unchanged. Property 9
                    // uses the same format for the layout background.
                    mainText.setTextColor(Color.parseColor("#" + binding.getValue()));

                }catch (Exception ignored){

                }

                return;

            case 9:

                try {


                    mainLayout.setBackgroundColor(Color.parseColor("#" + binding.getValue()));

                }catch (Exception ignored){


                }

                return;



            // Image margins given as one to four space-separated numbers in CSS shorthand order;
            // each number goes through Visual.dptopx before the word count decides how the values
            // spread.
            case 10:
                try {

                    LinearLayout.LayoutParams imgLayoutParams = ((LinearLayout.LayoutParams) mainImage.getLayoutParams());

                    if (imgLayoutParams == null) {

                        imgLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }


                    int ic = 0;

                    // Split on single spaces, so a double space yields an empty word that fails
                    // parsing and drops the whole property; a fifth word overflows the four-slot
                    // array with the same result.
                    String[] byWords = binding.getValue().split(" ");

                    int[] margins = new int[4];//верх право низ лево

                    for (String w : byWords){

                        margins[ic] = Visual.dptopx(mContext.getResources(), Integer.parseInt(w));

                        ic++;

                    }

                    // Example with "8 16": margins[0] holds converted 8 and margins[1] converted
                    // 16, so left and right get 16 and top and bottom get 8; three words give top,
                    // left/right, bottom.
                    switch (byWords.length){

                        case 1:
                            imgLayoutParams.setMargins(margins[0], margins[0], margins[0], margins[0]);
                            break;
                        case 2:
                            imgLayoutParams.setMargins(margins[1], margins[0], margins[1], margins[0]);
                            break;
                        case 3:
                            imgLayoutParams.setMargins(margins[1], margins[0], margins[1], margins[2]);
                            break;
                        case 4:
                            imgLayoutParams.setMargins(margins[3], margins[0], margins[1], margins[2]);
                            break;

                    }
                    mainImage.setLayoutParams(imgLayoutParams);

                } catch (Exception ignored) {

                }

                return;

            // Same margin parsing and spreading as property 10, applied to the title; for example
            // "4" puts the converted 4 on every side.
            case 11:
                try {

                    LinearLayout.LayoutParams textLayoutParams = ((LinearLayout.LayoutParams) mainText.getLayoutParams());

                    if (textLayoutParams == null) {

                        textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }


                    int ic = 0;

                    String[] byWords = binding.getValue().split(" ");

                    int[] margins = new int[4];//верх право низ лево

                    for (String w : byWords){

                        margins[ic] = Visual.dptopx(mContext.getResources(), Integer.parseInt(w));

                        ic++;

                    }

                    switch (byWords.length){

                        case 1:
                            textLayoutParams.setMargins(margins[0], margins[0], margins[0], margins[0]);
                            break;
                        case 2:
                            textLayoutParams.setMargins(margins[1], margins[0], margins[1], margins[0]);
                            break;
                        case 3:
                            textLayoutParams.setMargins(margins[1], margins[0], margins[1], margins[2]);
                            break;
                        case 4:
                            textLayoutParams.setMargins(margins[3], margins[0], margins[1], margins[2]);
                            break;

                    }
                    mainText.setLayoutParams(textLayoutParams);

                } catch (Exception ignored) {

                }

                return;



        }
    }




    /**
     * Does nothing: a failed binding leaves the header as it is.
     */
    @Override
    public void failBinding(Binding binding) {

    }
}
