/*
 * Evaluates a flat expression strictly from left to right, with no operator precedence. Each
 * operand is either a non-negative integer or a "%N" placeholder that reads the N-th (1-based)
 * entry of the parameter list. Comparison operators replace the running total with 1 or 0, which
 * then feeds the next operator. The result is returned as the text of a float.
 */
package ru.selnetec.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class Calculate {
    private final String text;
    private final List<String> parameters;

    public Calculate(String text, List<String> parameters) {
        // Whitespace is removed so that the splits below see operators and operands next to each
        // other, e.g. "%1 + 2" becomes "%1+2".
        this.text = text.replaceAll("\\s", "");
        this.parameters = parameters;
    }

    public String calculate() {
        // Two-character operators are listed before ">" and "<", so ">=" is matched whole.
        // Example: "%1*2>=5" gives values ["%1", "2", "5"].
        String[] values = text.split("(\\+|-|\\*|/|==|!=|>=|<=|>|<)");

        // Splitting on operands leaves the operators; because the text starts with an operand,
        // operations[0] is "" and the operator before values[i] sits at operations[i]. Example:
        // "%1*2>=5" gives ["", "*", ">="].
        String[] operations = text.split("%?\\d+");

        BigDecimal total = new BigDecimal(0);
        try {
            // If the first operand cannot be read, "0" is returned (the BigDecimal text), unlike
            // the "0.0" float text of the normal path.
            total = getValue(values[0]);
        } catch (NumberFormatException e) {
            return total + "";
        } catch (IndexOutOfBoundsException e) {
            return total + "";
        }

        // One pass per operator, each one joining the running total with the next operand.
        for (int i = 0; i < operations.length - 1; i++) {
            String operation = operations[i + 1];
            BigDecimal nextValue;
            try {
                // A non-numeric operand or a %N outside the parameter list stops the loop here,
                // and the total so far is returned.
                nextValue = getValue(values[i + 1]);
            } catch (NumberFormatException e) {
                break;
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            if ("+".equals(operation)) {
                total = total.add(nextValue);
            } else if ("-".equals(operation)) {
                total = total.subtract(nextValue);
            } else if ("/".equals(operation)) {
                // Division by zero ends evaluation and keeps the total reached so far; other
                // quotients are rounded HALF_UP to 2 places, so 10/3 gives 3.33.
                if (nextValue.floatValue() == 0) {
                    break;
                }
                total = total.divide(nextValue, 2, RoundingMode.HALF_UP);
            } else if ("*".equals(operation)) {
                total = total.multiply(nextValue);
            } else if ("==".equals(operation)) {
                // Comparisons go through float, so values that differ only beyond float precision
                // compare as equal.
                if (total.floatValue() == nextValue.floatValue()) {
                    total = new BigDecimal(1);
                } else {
                    total = new BigDecimal(0);
                }
            } else if (">=".equals(operation)) {
                if (total.floatValue() >= nextValue.floatValue()) {
                    total = new BigDecimal(1);
                } else {
                    total = new BigDecimal(0);
                }
            } else if ("<=".equals(operation)) {
                if (total.floatValue() <= nextValue.floatValue()) {
                    total = new BigDecimal(1);
                } else {
                    total = new BigDecimal(0);
                }
            } else if ("!=".equals(operation)) {
                if (total.floatValue() != nextValue.floatValue()) {
                    total = new BigDecimal(1);
                } else {
                    total = new BigDecimal(0);
                }
            } else if (">".equals(operation)) {
                if (total.floatValue() > nextValue.floatValue()) {
                    total = new BigDecimal(1);
                } else {
                    total = new BigDecimal(0);
                }
            } else if ("<".equals(operation)) {
                if (total.floatValue() < nextValue.floatValue()) {
                    total = new BigDecimal(1);
                } else {
                    total = new BigDecimal(0);
                }
            }
        }

        // Example: "%1*2>5" with parameters ["3"] computes 3*2=6, then 6>5 gives 1, returned as
        // "1.0".
        return total.floatValue() + "";
    }

    /**
     * "%N" reads parameters.get(N-1), so "%0" or an N past the list size throws
     * IndexOutOfBoundsException, and a non-numeric parameter throws NumberFormatException. Plain
     * digit strings are used as they stand, and any other token, such as "" or "1.5", counts as 0.
     */
    private BigDecimal getValue(String what) {
        String number = "0";
        if (what.matches("%\\d+")) {
            int parameterOrder = Integer.parseInt(what.substring(1));
            number = parameters.get(parameterOrder - 1);
        } else if (what.matches("\\d+")) {
            number = what;
        }
        return new BigDecimal(number);
    }
}
