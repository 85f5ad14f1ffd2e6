// Stand-in for br.com.sapereaude's MaskedEditText: typed characters fill the mask's slots, the rest of the mask is shown as is.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {

    private String mask;
    private char charRepresentation = '#';
    private final StringBuilder raw = new StringBuilder();
    private boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        raw.append(getText());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edit(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                show(s);
            }
        });
    }

    public void setMask(String mask) {
        this.mask = mask;
        refresh();
    }

    public void setCharRepresentation(char charRepresentation) {
        this.charRepresentation = charRepresentation;
        refresh();
    }

    /** Only the typed characters, without the mask. */
    public String getRawText() {
        return raw.toString();
    }

    private int slots(int end) {
        if (mask == null) return end;
        int count = 0;
        for (int i = 0; i < Math.min(end, mask.length()); i++) {
            if (mask.charAt(i) == charRepresentation) count++;
        }
        return count;
    }

    /** The mask up to its last filled slot, e.g. "+7(###)###" with "916" gives "+7(916". */
    private String format() {
        if (mask == null) return raw.toString();
        StringBuilder shown = new StringBuilder();
        for (int i = 0, r = 0; i < mask.length() && r < raw.length(); i++) {
            shown.append(mask.charAt(i) == charRepresentation ? raw.charAt(r++) : mask.charAt(i));
        }
        return shown.toString();
    }

    private void refresh() {
        if (mask != null && raw.length() > slots(mask.length())) raw.setLength(slots(mask.length()));
        show(getText());
    }

    private void edit(CharSequence s, int start, int before, int count) {
        if (formatting) return;
        int from = Math.min(slots(start), raw.length());
        int to = Math.min(slots(start + before), raw.length());
        // Deleting only mask characters deletes the typed character before them.
        if (before > 0 && count == 0 && from == to && from > 0) from--;
        raw.delete(from, to);
        raw.insert(from, s.subSequence(start, start + count));
        if (mask != null && raw.length() > slots(mask.length())) raw.setLength(slots(mask.length()));
    }

    private void show(Editable s) {
        if (formatting) return;
        String shown = format();
        if (!shown.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), shown);
            formatting = false;
        }
        setSelection(s.length());
    }
}
