/*
 * Reformats an EditText as a card expiry while the user types. Each insertion keeps the first four
 * digits and puts "/" after the second, so "1234" becomes "12/34", and then restores the cursor.
 * beforeTextChanged records whether the edit is a deletion and where the insertion began, and
 * afterTextChanged uses both. mFormatting makes the watcher ignore the edits it makes itself, and
 * deletions are never reformatted.
 */
package ru.selnetec.ui.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CardDateWatcher implements TextWatcher {

    private EditText cardMonthYearEt;
    private boolean isDeleting = false;
    private boolean mFormatting = false;
    private int cursorPosition;
    private int before = 0;

    public CardDateWatcher(EditText cardMonthYearEt) {
        this.cardMonthYearEt = cardMonthYearEt;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

        // A deletion replaces more characters than it inserts; it skips reformatting so that
        // removing the slash is not undone.
        isDeleting = (count > after);
        if (!isDeleting && !mFormatting) {
            before = start;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isDeleting && !mFormatting) {
            cursorPosition = cardMonthYearEt.getSelectionStart();

            // The final [^\d] alternative already removes every non-digit, so "12/3a" becomes
            // "123".
            String output = s.toString().replaceAll(
                    "(\\s|\\-|\\(|\\)|\\+7|\\+|[^\\d])", "");
            mFormatting = true;
            char[] chars = new char[0];
            // clear and append fire this watcher again; mFormatting, set above, makes those nested
            // calls return without change.
            s.clear();
            for (int i = 0; i < output.length() && i < 4; i++) {
                if (i == 2) {

                    s.append("/");
                    // Typing "3" after "12" (start 2) gives "12/3"; the cursor would stay at 3,
                    // before the digit, so it moves to 4.
                    if (before == 2) {
                        cursorPosition = 4;
                    }

                }
                chars = output.toCharArray();
                s.append(chars[i]);

            }

            // Keeps setSelection in range when the rebuilt text is shorter than the text the
            // cursor was read from, such as after pasting more than four digits.
            if (cursorPosition > s.length()) {
                cursorPosition = s.length();
            }
            cardMonthYearEt.setSelection(cursorPosition);
            mFormatting = false;
        }

    }

}
