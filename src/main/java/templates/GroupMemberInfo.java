/*
 * Builds a row from an inflated layout with an image on each side and two text lines, then styles
 * it from numbered binding values. Binding numbers 2 to 6 set the name line and 7 to 11 the title
 * line, in the same order: text, hex colour, font, size, margins. Numbers 12 and 13 request an
 * image by number from the shared Logix instance and place it on the left or right image when the
 * callback succeeds. Every case catches its exceptions, so a malformed value leaves that property
 * unchanged and later bindings still apply. init must run before any binding, because every case
 * uses the views it looks up.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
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

public class GroupMemberInfo extends ExtElement {

    private ImageView leftImage;
    private TextView phoneName;
    private TextView phoneTitle;
    private ImageView rightImage;

    public GroupMemberInfo(Context context, Element el, Configuration configuration) {
        super(context, el, configuration);
        init();

    }

    @Override
    void init() {
        // Inflated without a parent, so the root has no layout params until binding 1 sets them.
        mView = ((LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.group_member_info, null);

        leftImage = (ImageView) mView.findViewById(R.id.left_image);
        rightImage = (ImageView) mView.findViewById(R.id.right_image);

        phoneName = (TextView) mView.findViewById(R.id.phone_name);
        phoneTitle = (TextView) mView.findViewById(R.id.phone_title);

    }

    @Override
    public void setBindingValue(int number, Binding binding, Dataset dataset) {
       // Numbers outside 0 to 13 match no case and have no effect.
       switch (number)
       {
           // Padding
           case 0:
               try{
                   setPadding(binding.getValue());
               }catch (Exception e){

               }
               break;
           case 1:
               try{
                   setMargins(binding.getValue());
                   // Replaces any existing params with full width and wrap-content height, then
                   // applies the parsed margins.
                   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                   params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                   mView.setLayoutParams(params);
               }catch (Exception e){

               }
               break;
           case 2:
               try{
                   phoneName.setText(binding.getValue());
               }catch (Exception e){

               }
               break;
           case 3:
               try{
                   // The value is hex without '#': "FF0000" becomes "#FF0000". An invalid string
                   // is caught and the colour stays unchanged.
                   phoneName.setTextColor(Color.parseColor("#" + binding.getValue()));
               }catch (Exception e){

               }
               break;
           case 4:
               try{

                   phoneName.setTypeface(FontBuilder.load(binding.getValue(), mContext));
               }catch (Exception e){

               }
               break;
           case 5:
               try{
                   // The parsed number goes to setTextSize(float), which treats it as scaled
                   // pixels.
                   phoneName.setTextSize(Float.parseFloat(binding.getValue()));
               }catch (Exception e){

               }
               break;
           case 6:
               try {
                   // The array is read in the order setMargins takes it: left, top, right, bottom.
                   int[] paddings = getPaddingsOrMargins(binding.getValue());

                   // Relies on the params the inflated layout gave the text view being
                   // LinearLayout params. A different type throws on the cast; the exception is
                   // caught and the margins stay as they were.
                   LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams)phoneName.getLayoutParams();
                   params.setMargins(paddings[0],paddings[1],paddings[2],paddings[3]);


                   phoneName.setLayoutParams(params);

               } catch (Exception e) {

               }
               break;

           case 7:
               try {
                   phoneTitle.setText(binding.getValue());
               } catch (Exception e) {

               }
               break;
           case 8:
               try {
                   phoneTitle.setTextColor(Color.parseColor("#"+binding.getValue()));
               } catch (Exception e) {

               }
               break;
           case 9:
               try {
                   phoneTitle.setTypeface(FontBuilder.load(binding.getValue(),mContext));
               } catch (Exception e) {

               }
               break;
           case 10:
               try {
                   phoneTitle.setTextSize(Float.parseFloat(binding.getValue()));
               } catch (Exception e) {

               }
               break;
           case 11:
               try {
                   int[] paddings = getPaddingsOrMargins(binding.getValue());
                   LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams)phoneTitle.getLayoutParams();
                   params.setMargins(paddings[0],paddings[1],paddings[2],paddings[3]);


                   phoneTitle.setLayoutParams(params);

               } catch (Exception e) {

               }
               break;

           case 12:
              try {
                   int imgNumber = Integer.parseInt(binding.getValue());

                  // The drawable is built in the callback and applied through runOnUiThread, so
                  // the view is touched on the UI thread whichever thread delivers the result.
                  // This requires mContext to be an Activity.
                  Logix.getInstance().getImage(imgNumber, new ICallback() {
                       @Override
                       public void success(Object data) {
                           final Drawable image = new BitmapDrawable(mContext.getResources(), (Bitmap) data);
                           ((Activity) mContext).runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // The image is set only on API 16 and above; on older devices
                                   // the left image keeps whatever the layout shows.
                                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                       leftImage.setImageDrawable(image);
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
           case 13:
               try {
                   int imgNumber = Integer.parseInt(binding.getValue());

                   // Same flow as binding 12, but the result goes to the right-hand image.
                   Logix.getInstance().getImage(imgNumber, new ICallback() {
                       @Override
                       public void success(Object data) {
                           final Drawable image = new BitmapDrawable(mContext.getResources(), (Bitmap) data);
                           ((Activity) mContext).runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                       rightImage.setImageDrawable(image);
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
       }

    }

    @Override
    public void failBinding(Binding binding) {

    }
}
