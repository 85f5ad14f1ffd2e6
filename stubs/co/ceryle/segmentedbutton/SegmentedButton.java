// Stand-in for co.ceryle's SegmentedButton (library co.ceryle:SegmentedButton): one segment of a SegmentedButtonGroup.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.widget.Button;

public class SegmentedButton extends Button {

    public SegmentedButton(Context context) {
        super(context);
    }
}
