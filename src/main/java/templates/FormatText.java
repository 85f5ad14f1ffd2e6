/*
 * Fills a format string with up to ten parameters: binding position 0 supplies the template and
 * positions 1 to 10 supply the parameters. Each %s marker, from left to right, takes the next
 * non-empty parameter. The result is rebuilt whenever getField(0) is read, so other elements bound
 * to field 0 receive the formatted text instead of the raw template.
 */
package templates;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

/**
 * Keeps the template and parameters in separate fields, alongside the raw values the base class
 * stores in its field map.
 */
class FormatText extends ExtElement {
    /**
     * Индексы текстовых данных
     */
    private static final int TEXT_INDEX = 0;

    /**
     * Индексы параметров текстовых данных
     */
    private static final int PARAMETER_1_INDEX = 1, PARAMETER_2_INDEX = 2, PARAMETER_3_INDEX = 3, PARAMETER_4_INDEX = 4,
            PARAMETER_5_INDEX = 5, PARAMETER_6_INDEX = 6, PARAMETER_7_INDEX = 7, PARAMETER_8_INDEX = 8,
            PARAMETER_9_INDEX = 9, PARAMETER_10_INDEX = 10;

    /**
     * Used as a regular expression by replaceFirst; it contains no special characters, so it
     * matches the two literal characters.
     */
    private static final String STRING_REPLACE_CHAR = "%s";

    /**
     * Содержимое вывода
     */
    private String mText, mParameter_1, mParameter_2, mParameter_3, mParameter_4, mParameter_5, mParameter_6,
            mParameter_7, mParameter_8, mParameter_9, mParameter_10;

    /**
     * Список параметров, которые формируют вывод
     */
    private List<String> mParameters = new ArrayList<>();

    /**
     * Output of the last invalidate; null when the template is empty or no parameter is set.
     */
    private String mParsedText;

    public FormatText(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
    }

    @Override
    void init() {
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        // The base call stores the raw value in the field map when it is non-null. The value is
        // then resolved again and routed by binding position; positions above 10 stay only in the
        // field map.
        super.setBindingValue(index, binding, dataset);

        String bindingData = getData(binding, dataset);
        try {
            switch (index) {
                case TEXT_INDEX:
                    setFormatText(bindingData);
                    break;
                case PARAMETER_1_INDEX:
                    setParameter_1(bindingData);
                    break;
                case PARAMETER_2_INDEX:
                    setParameter_2(bindingData);
                    break;
                case PARAMETER_3_INDEX:
                    setParameter_3(bindingData);
                    break;
                case PARAMETER_4_INDEX:
                    setParameter_4(bindingData);
                    break;
                case PARAMETER_5_INDEX:
                    setParameter_5(bindingData);
                    break;
                case PARAMETER_6_INDEX:
                    setParameter_6(bindingData);
                    break;
                case PARAMETER_7_INDEX:
                    setParameter_7(bindingData);
                    break;
                case PARAMETER_8_INDEX:
                    setParameter_8(bindingData);
                    break;
                case PARAMETER_9_INDEX:
                    setParameter_9(bindingData);
                    break;
                case PARAMETER_10_INDEX:
                    setParameter_10(bindingData);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    private void setFormatText(String formatText) {
        mText = formatText;
    }

    private void setParameter_1(String parameter_1) {
        mParameter_1 = parameter_1;
    }

    private void setParameter_2(String parameter_2) {
        mParameter_2 = parameter_2;
    }

    private void setParameter_3(String parameter_3) {
        mParameter_3 = parameter_3;
    }

    private void setParameter_4(String parameter_4) {
        mParameter_4 = parameter_4;
        // Setting parameter 4 or 6 rebuilds the output at once; the other setters take effect on
        // the next invalidate, which every getField(0) call triggers.
        invalidate();
    }

    private void setParameter_5(String parameter_5) {
        mParameter_5 = parameter_5;
    }

    private void setParameter_6(String parameter_6) {
        mParameter_6 = parameter_6;
        invalidate();
    }

    private void setParameter_7(String parameter_7) {
        mParameter_7 = parameter_7;
    }

    private void setParameter_8(String parameter_8) {
        mParameter_8 = parameter_8;
    }

    private void setParameter_9(String parameter_9) {
        mParameter_9 = parameter_9;
    }

    private void setParameter_10(String parameter_10) {
        mParameter_10 = parameter_10;
    }

    /**
     * Замена маркеров текста на значения
     */
    private void invalidate(){
        initParameters();
        // Example: template "%s of %s" with parameter 1 empty, 2 "5" and 3 "10" skips the empty
        // one and gives "5 of 10". Surplus parameters find no marker and change nothing, and a
        // shortage leaves literal "%s" markers in the text.
        if (mText != null && !mText.equals("") && mParameters.size() > 0){
            for (String parameter : mParameters){
                // After the first replacement each pass continues from the previous result, so
                // markers are filled in order.
                if (mParsedText != null && !mParsedText.isEmpty()) {
                    // quoteReplacement makes $ and \ in parameter values literal instead of group
                    // references.
                    mParsedText = mParsedText.replaceFirst(STRING_REPLACE_CHAR, Matcher.quoteReplacement(parameter));
                } else {
                    mParsedText = mText.replaceFirst(STRING_REPLACE_CHAR, Matcher.quoteReplacement(parameter));
                }
            }
        }
    }

    /**
     * Инициализация переменных параметров
     */
    private void initParameters(){
        // Clearing mParsedText makes the first replacement start from the template again rather
        // than from an older result.
        mParameters.clear();
        mParsedText = null;

        if (mParameter_1 != null && !mParameter_1.equals("")){
            mParameters.add(mParameter_1);
        }

        if (mParameter_2 != null && !mParameter_2.equals("")){
            mParameters.add(mParameter_2);
        }

        if (mParameter_3 != null && !mParameter_3.equals("")){
            mParameters.add(mParameter_3);
        }

        if (mParameter_4 != null && !mParameter_4.equals("")){
            mParameters.add(mParameter_4);
        }

        if (mParameter_5 != null && !mParameter_5.equals("")){
            mParameters.add(mParameter_5);
        }

        if (mParameter_6 != null && !mParameter_6.equals("")){
            mParameters.add(mParameter_6);
        }

        if (mParameter_7 != null && !mParameter_7.equals("")){
            mParameters.add(mParameter_7);
        }

        if (mParameter_8 != null && !mParameter_8.equals("")){
            mParameters.add(mParameter_8);
        }

        if (mParameter_9 != null && !mParameter_9.equals("")){
            mParameters.add(mParameter_9);
        }

        if (mParameter_10 != null && !mParameter_10.equals("")){
            mParameters.add(mParameter_10);
        }
    }

    @Override
    public String getField(int index) {
        // Field 0 returns the formatted text, recomputed on every read instead of the raw
        // template; with no parameters set it returns null even when a template exists.
        String data = super.getField(index);
        if (index == TEXT_INDEX){
            invalidate();
            data = mParsedText;
        }
        return data;
    }
}
