/*
 * Protobuf-lite enum with a single constant, AUTH_PIN_TOUCH, whose number is 142.
 */
package templates;

import com.google.protobuf.Internal;

public enum TemplateType implements Internal.EnumLite {
    AUTH_PIN_TOUCH(142);
    private final int value;

    public int getNumber() {
        return this.value;
    }

    public static TemplateType forNumber(int value) {
        // Any number other than 142 gives null instead of throwing.
        if (value != 142) {
            return null;
        }
        return AUTH_PIN_TOUCH;
    }

    private TemplateType(int value) {
        this.value = value;
    }

    public static final int AUTH_PIN_TOUCH_VALUE = 142;
}
