/*
 * Builds a cell view from the option_cell layout with an icon, two values that each have a title,
 * unit and description, and a footnote. The constructor inflates the layout and looks up the child
 * views. The binding layer then pushes values in through setBindingValue by numeric position. Each
 * position either sets HTML text, a hex colour, a typeface or a text size on one TextView, or
 * starts an asynchronous image load whose bitmap is posted back to the UI thread. Failures are
 * caught per position, so one bad value leaves only that property unchanged.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class OptionCell extends ExtElement {
    private ImageView imageView;
    private TextView firstValueTitle, firstValueDescription, firstValueUnit;
    private TextView secondValueTitle, secondValueDescription, secondValueUnit;
    private TextView footnoteText, divider;
    private android.widget.LinearLayout secondLayout;
    /**
     * Last bitmap delivered by the image callback, kept alongside the ImageView showing it.
     */
    private Bitmap image;

    public OptionCell(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // init must run here so every child view field is set before the first setBindingValue
        // call.
        init();
    }

    @Override
    void init() {
        LayoutInflater инфлайтер = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so layout params come from whichever container later adds
        // mView.
        mView = инфлайтер.inflate(R.layout.option_cell, null, false);

        imageView = mView.findViewById(R.id.option_cell_icon);
        firstValueTitle = mView.findViewById(R.id.first_value_title);
        firstValueUnit = mView.findViewById(R.id.first_value_unit);
        firstValueDescription = mView.findViewById(R.id.first_value_desc);
        secondValueTitle = mView.findViewById(R.id.second_value_title);
        secondValueUnit = mView.findViewById(R.id.second_value_unit);
        secondValueDescription = mView.findViewById(R.id.second_value_desc);
        footnoteText = mView.findViewById(R.id.footnote_text);
        divider = mView.findViewById(R.id.divider);
        secondLayout = mView.findViewById(R.id.second_layout);
    }

    @Override
    public void setBindingValue(int id, Binding binding, Dataset dataset) {

        // Positions 0 to 11 style the first value and 12 to 23 the second, in blocks of four per
        // TextView in the order title, unit, description. Within a block the offset picks the
        // property: +0 HTML text, +1 colour, +2 typeface, +3 size. So 13 is the second title's
        // colour and 10 the first description's typeface. 25 to 28 follow the same order for the
        // footnote, 29 loads the icon, and unmatched positions such as 24 are ignored.
        switch (id) {
            case 29: {
                // image
                try {
                    // The bound value must be an integer image id. Text such as "abc" throws
                    // NumberFormatException, which is caught, so no request is made and the icon
                    // stays unchanged.
                    int imageId = Integer.parseInt(getData(binding, dataset));
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // runOnUiThread keeps the ImageView update on the main thread;
                                    // the cast requires mContext to be an Activity.
                                    setImage((Bitmap) object);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception ignored) { }

                break;
            }
            case 25: {
                // footnote; on failure the value is also tried as the footnote colour
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        // Text is parsed as HTML; the flag form needs API 24, and older versions
                        // use the one-argument call.
                        footnoteText.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        footnoteText.setText(Html.fromHtml(getData(binding, dataset)));
                    }
                    break;
                } catch (Exception ignore) { ignore.printStackTrace(); }
            }
            // Entered directly for position 26, or by fall-through from 25 with the same bound
            // string. Footnote text such as "Note" becomes "#Note", which parseColor rejects, so
            // the colour stays unchanged.
            case 26: {
                //footnoteColor
                try {
                    // A leading "#" is added and spaces trimmed, so " 80FF0000" becomes
                    // "#80FF0000", a roughly half-transparent red. A null or malformed value is
                    // swallowed.
                    footnoteText.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) { }

                break;
            }

            case 27: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    footnoteText.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }
            case 28: {
                //footnoteSize
                try {
                    // Parsed as a float in sp, so "11" renders at 11sp scaled by the user's font
                    // setting. Non-numeric input is ignored.
                    footnoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) { }

                break;
            }
            case 6: {
                //firstValueUnitFm
                try {
                    // FontBuilder.load turns the bound font value into a Typeface for the first
                    // unit; a load failure keeps the current face.
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    firstValueUnit.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }

            case 9: {
                //firstValueDescColor
                try {
                    firstValueDescription.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) { }
                break;
            }
            case 8: {
                //firstValueDesc
                try {
                    // Text cases print the stack trace of a failure, while style cases swallow it
                    // silently. Either way the view keeps its previous state.
                    if (Build.VERSION.SDK_INT >= 24) {
                        firstValueDescription.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        firstValueDescription.setText(Html.fromHtml(getData(binding, dataset)));
                    }
                } catch (Exception ignore) { ignore.printStackTrace(); }

                break;
            }
            case 11: {
                //firstValueDescSize
                try {
                    firstValueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {
                }
                break;
            }

            case 10: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    firstValueDescription.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }
            case 3: {
                // firstValueTitleSize
                try {
                    firstValueTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {
                }
                break;
            }
            case 0: {
                //firstValueTitle
                String text = getData(binding, dataset);
                // Failures from fromHtml or setText are printed rather than thrown, and the title
                // keeps its previous text.
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        firstValueTitle.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        firstValueTitle.setText(Html.fromHtml(text));
                    }

                } catch (Exception ignore) { ignore.printStackTrace(); }

                break;
            }
            case 1: {
                //firstValueTitleColor
                try {
                    firstValueTitle.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) { }

                break;
            }

            case 7: {
                //firstValueUnitSize
                try {
                    firstValueUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {
                }
                break;
            }
            case 20: {
                // secondValueDesc
                try {
                    // Same HTML handling as the first value's description, applied to the second
                    // value's description.
                    if (Build.VERSION.SDK_INT >= 24) {
                        secondValueDescription.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        secondValueDescription.setText(Html.fromHtml(getData(binding, dataset)));
                    }
                } catch (Exception ignore) { ignore.printStackTrace(); }
                break;
            }
            case 21: {
                //secondValueDescColor
                try {
                    secondValueDescription.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) { }

                break;
            }
            case 22: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    secondValueDescription.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }
            case 23: {
                //secondValueDescSize
                try {
                    secondValueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {

                }

                break;
            }
            case 19: {
                //secondValueUnitSize
                try {
                    secondValueUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {

                }
                break;
            }
            case 18: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    secondValueUnit.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }
            case 17: {
                //secondValueUnitColor
                try {
                    secondValueUnit.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) {

                }
                break;
            }
            case 16: {
                try {
                    // HTML text for the second value's unit, following the same API-24 split as
                    // the other text positions.
                    if (Build.VERSION.SDK_INT >= 24) {
                        secondValueUnit.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        secondValueUnit.setText(Html.fromHtml(getData(binding, dataset)));
                    }
                } catch (Exception ignore) { ignore.printStackTrace(); }

                break;
            }
            case 14: {
                //secondValueTitleFm
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    secondValueTitle.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }
            case 15: {
                // secondValueTitleSize
                try {
                    secondValueTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {
                }
                break;
            }

            case 13: {
                //secondValueTitleColor
                try {
                    secondValueTitle.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) {
                }

                break;
            }
            case 12: {
                //secondValueTitle
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        secondValueTitle.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        secondValueTitle.setText(Html.fromHtml(getData(binding, dataset)));
                    }
                } catch (Exception ignore) { ignore.printStackTrace();}

                break;
            }
            case 5: {
                //firstValueUnitColor
                try {
                    firstValueUnit.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) { }
                break;
            }
            case 4: {
                //firstValueUnit
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        firstValueUnit.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        firstValueUnit.setText(Html.fromHtml(getData(binding, dataset)));
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                break;
            }
            case 2: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    firstValueTitle.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }


        }

    }

    /**
     * Does nothing: a failed binding leaves every view as it was.
     */
    @Override
    public void failBinding(Binding binding) {

    }

    /**
     * Reached only on the UI thread through the image callback's posted Runnable; it stores the
     * bitmap, then displays it.
     */
    private void setImage(Bitmap image) {
        this.image = image;
        imageView.setImageBitmap(this.image);
    }
}
