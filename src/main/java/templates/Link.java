/*
 * Shows a Button inflated from a layout resource and styled from the first dataset row of binding
 * 0. The constructor inflates the view and init casts it to Button, so init must run before any
 * binding arrives.
 */
package templates;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Button;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class Link extends ExtElement {

  private String text;
  private Button button;

  public Link(Context context, Element element, Configuration configuration) {
    super(context, element, configuration);
    LayoutInflater layoutInflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mView =  layoutInflater.inflate(R.layout.link, null);

    init();
  }



  @Override
  public void setBindingValue(final int id, final Binding binding, Dataset dataset) {
    DatasetRow datasetRow = null;
    String color = null;
    String textSize = null;
    String gravity = null;
    String textLabel = null;
    String textFont = null;
    String spacingCoeff = null;

    if (id == 0 && dataset != null) {
      datasetRow = dataset.getRows(0);
      color = datasetRow.getFields(0);
      textSize = datasetRow.getFields(1);
      gravity = datasetRow.getFields(2);
      textLabel = datasetRow.getFields(3);
      textFont = datasetRow.getFields(4);
      spacingCoeff = datasetRow.getFields(5);
    }

    button.setTextColor(Visual.getIntFromRgbaString(color));
    if (textSize != null) {
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(textSize));
    }
    button.setGravity(Visual.getTextAligment(gravity));
    button.setText(textLabel);
    button.setTypeface(FontBuilder.load(textFont, mContext));
    if (spacingCoeff != null) {
      // The value is added to each line's height, and the multiplier 1 keeps normal spacing; e.g.
      // "4" adds 4 pixels per line.
      button.setLineSpacing(Float.parseFloat(spacingCoeff), 1.f);
    }
  }

  @Override
  public void failBinding(Binding binding) {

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
  void init() {
    button = (Button) mView;
  }


}
