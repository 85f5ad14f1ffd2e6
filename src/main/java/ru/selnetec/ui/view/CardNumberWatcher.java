/*
 * Reformats an EditText as a 16-digit card number while the user types, grouping the digits in
 * fours joined by " - ", so a full entry is 25 characters long. It uses the same deletion check,
 * mFormatting guard and cursor restore as the expiry watcher. beforeTextChanged also logs its
 * arguments and flags.
 */
package ru.selnetec.ui.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.orhanobut.logger.Logger;

public class CardNumberWatcher implements TextWatcher {

    private EditText cardNumberEt;
    private boolean isDeleting = false;
    private boolean mFormatting = false;
    private int cursorPosition;
    private int before = 0;

    public CardNumberWatcher(EditText cardNumberEt) {
        this.cardNumberEt = cardNumberEt;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

        // Deletions skip reformatting so that the user can remove separators and digits.
        isDeleting = (count > after);
        if (!isDeleting && !mFormatting) {
            before = start;
        }

        Logger.t("hihi1  ").d("start:" + start + " count: " +
                count + " after:" + after + "Fles:" + isDeleting
                + " mFormating:" + mFormatting + "   before: "+ before);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isDeleting && !mFormatting) {
            cursorPosition = cardNumberEt.getSelectionStart();

            // Only digits remain, since [^\d] matches every other character.
            String output = s.toString().replaceAll(
                    "(\\s|\\-|\\(|\\)|\\+7|\\+|[^\\d])", "");


            mFormatting = true;
            char[] chars = new char[0];
            s.clear();
            // Keeps at most 16 digits and writes a three-character separator before digits 4, 8
            // and 12.
            for (int i = 0; i < output.length() && i < 16; i++) {
                if (i == 4) {

                    s.append(" - ");
                    // Offsets 4, 11 and 18 are the ends of the first three groups ("1234", "1234 -
                    // 5678", ...). A digit typed at one of them follows a new separator, so the
                    // cursor moves to 4+3+1=8, 11+3+1=15 or 18+3+1=22.
                    if(before==4){
                        cursorPosition = 8;
                    }

                }
                if (i == 8) {


                    s.append(" - ");
                    if(before  == 11){
                       cursorPosition =15;
                    }





                }
                if (i == 12) {
                    s.append(" - ");

                    if(before == 18){
                        cursorPosition =22;
                    }

                }
                chars = output.toCharArray();
                s.append(chars[i]);

            }

            // Keeps setSelection in range when the rebuilt text is shorter than the text the
            // cursor was read from.
            if (cursorPosition > s.length()) {
                cursorPosition = s.length();
            }
            cardNumberEt.setSelection(cursorPosition);
            mFormatting = false;
        }

    }

}
