/*
 * Inflates a bank card input block and reads its fields back as plain strings. Number and date
 * fields get text watchers, and the getters strip separators to return digits. The month and year
 * getters expect "MM/YY" text, so `valid()` should pass before they are called.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ru.selnetec.lk.R;
import ru.selnetec.ui.view.CardDateWatcher;
import ru.selnetec.ui.view.CardNumberWatcher;

public class BankCard extends RelativeLayout {
    private EditText cardNumberEt;
    private EditText cardMonthYearEt;
    private EditText cardCvvEt;
    private EditText cardOwnerEt;

    private String cardNumber;
    private String cardMonth;
    private String cardYear;
    private String cardCvv;
    private String cardOwner;

    public BankCard(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.block_bankcard, this, true);
        initCard();
    }

    public void initCard() {
        cardNumberEt = (EditText) findViewById(R.id.cardNumberEt);
        cardMonthYearEt = (EditText) findViewById(R.id.cardMonthYearEt);
        cardCvvEt = (EditText) findViewById(R.id.cardCvvEt);
        cardOwnerEt = (EditText) findViewById(R.id.cardOvnerEt);

        cardNumberEt.addTextChangedListener(new CardNumberWatcher(cardNumberEt));
        cardMonthYearEt.addTextChangedListener(new CardDateWatcher(cardMonthYearEt));
    }

    public String getCardNumber() {
        // Keeps digits only, so "4111 1111" becomes "41111111".
        cardNumber = cardNumberEt.getText().toString().replaceAll("[^\\d]", "");
        return cardNumber;
    }

    public String getCardMonth() {
        // Takes characters 0 and 1 of "MM/YY". For example, "07/25" gives "07". Text shorter than
        // 2 characters throws `StringIndexOutOfBoundsException`.
        cardMonth = cardMonthYearEt.getText().toString().substring(0, 2).replaceAll("[^\\d]", "");
        return cardMonth;
    }

    public String getCardYear() {
        // Takes characters 3 and 4. For example, "07/25" gives "25". Text shorter than 5
        // characters throws.
        cardYear = cardMonthYearEt.getText().toString().substring(3, 5).replaceAll("[^\\d]", "");
        return cardYear;
    }

    public String getCardCvv() {
        cardCvv = cardCvvEt.getText().toString();
        return cardCvv;
    }

    public String getCardOwner() {
        cardOwner = cardOwnerEt.getText().toString();
        return cardOwner;
    }

    public boolean valid() {
        // These are lengths of the displayed text, so the 25 includes any separators in the number
        // field. The date must be exactly 5 characters, the CVV 3, and the owner more than 2. The
        // non-short-circuit `&` checks all four.
        return (cardNumberEt.getText().length()==25 & cardMonthYearEt.getText().length()==5 & cardCvvEt.getText().length()==3 & cardOwnerEt.getText().length()>2);
    }
}
