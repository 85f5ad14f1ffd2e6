/*
 * Draws a row of PIN slots, either as circles or as characters. In secure mode the first activeDot
 * circles are filled and the rest are outlined. Otherwise the PIN's characters are drawn, with
 * absentSymbol in the empty slots. onMeasure derives the slot width widthSym and the digit height
 * maxTextHeight from the shared paint, and drawDot lays the slots out from those values, so
 * drawing relies on an earlier measure pass. setPin keeps activeDot equal to the PIN length, and
 * setters only call invalidate, so values cached by onMeasure stay until the next layout pass.
 */
package ru.selnetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DotsView extends View {


    /**
     * Number of slots drawn, five by default.
     */
    private int totalNoOfDots;
    /**
     * Count of slots drawn filled in secure mode; setActiveDot keeps it within 0 to totalNoOfDots.
     */
    private int activeDot;
    /**
     * Circle radius in pixels; it also sets a lower bound on the slot width, which is at least
     * twice this.
     */
    private float radius;
    /**
     * Gap in pixels between neighbouring slots; drawing adds it after every slot, and onMeasure's
     * width leaves it off the last one.
     */
    private int dotSpacing = 20;
    private int colorActive;
    private int colorInactive;
    private String pin = "";
    /**
     * When true, circles are drawn and the PIN characters never appear.
     */
    private boolean secure = true;
    /**
     * Passed straight to Paint.setTextSize, so it is in pixels, not sp.
     */
    private int textSize = 40;
    private Typeface typeface;

    private int strokeWidth = 2;

    private String absentSymbol = "-";
    /**
     * Must stay in step with absentSymbol and the text size; setAbsentSymbol and setTextSize both
     * remeasure it.
     */
    private float absentSymbolWidth;


    /**
     * Measured height plus one, written by onMeasure and passed to resolveSize.
     */
    private int heightSym;
    /**
     * Width of one slot, max(charWidth, 2 * radius); each slot's circle or character is centred in
     * this width.
     */
    private float widthSym;
    private float charWidth;
    /**
     * Sized for the ten digits, as measured in onMeasure.
     */
    private float[] widths = new float[10];
    private Rect rect = new Rect();

    /**
     * Pixel height of the digit string's text bounds; text is drawn with its baseline one pixel
     * above this.
     */
    private int maxTextHeight;


    /**
     * One paint serves both measuring and drawing, so the text size and typeface set on it affect
     * onMeasure as well.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotsView(Context context) {
        super(context);
        initBitmap(context);

    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmap(context);

    }


    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBitmap(context);

    }

    private void initBitmap(final Context context) {

        // 10dp converted to pixels for the current screen density.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10.0f, context.getResources().getDisplayMetrics());
        colorActive = Color.BLACK;
        colorInactive = Color.BLUE;
        totalNoOfDots = 5;
        activeDot = 2;
        setStrokeWidth(strokeWidth);
        // Likewise the default text size, which also measures the default absent symbol.
        setTextSize(textSize);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDot(canvas);
    }


    /**
     * itemL is each slot's left edge: it starts one pixel in and grows by widthSym plus dotSpacing
     * per slot. With widthSym 60 and spacing 20 the slots start at 1, 81 and 161, and the circle
     * centres fall at 31, 111 and 191.
     */
    private void drawDot(Canvas canvas) {
        // Per-character advance widths of the PIN, used to centre each character; this local
        // shadows the charWidth field.
        float[] charWidth = new float[pin.length()];
        paint.getTextWidths(pin, charWidth);
        int itemL = 1;

        for (int i = 0; i < totalNoOfDots; i++) {
            if (secure) {
                int color;
                // Centred on the text, or lower when the circle is taller, within onMeasure's height.
                int itemT = Math.max(maxTextHeight / 2, (int) radius) + 1;
                int itemX = (int) (widthSym / 2) + itemL;
                // Slots before activeDot are filled: with activeDot 2 of 5, slots 0 and 1 are
                // solid and slots 2 to 4 are outlines.
                if (i < activeDot) {
                    color = colorActive;
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawCircle(itemX, itemT, radius, paint);
                } else {
                    color = colorInactive;
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(itemX, itemT, radius, paint);
                }
            } else {

                paint.setTypeface(typeface);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(colorActive);

                // When the PIN is longer than totalNoOfDots, its extra characters are not drawn.
                if (pin.length() > i) {
                    // Centres the character: half the slot width minus half the character's width,
                    // offset by the slot's left edge.
                    int itemX = (int) (widthSym / 2 - charWidth[i] / 2) + itemL;
                    canvas.drawText(pin.substring(i, i + 1), itemX, maxTextHeight - 1, paint);
                } else {
                    int itemX = (int) (widthSym / 2 - absentSymbolWidth / 2) + itemL;
                    canvas.drawText(absentSymbol, itemX, maxTextHeight - 1, paint);
                }

            }

            itemL += (int) widthSym + dotSpacing;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The widest digit or the whole absent symbol sets the slot width, so every slot lines up
        // whatever is drawn.
        paint.getTextWidths("0123456789", widths);
        charWidth = paint.measureText(absentSymbol);
        for (float w : widths) {
            charWidth = Math.max(charWidth, w);
        }

        paint.getTextBounds("0123456789", 0, 9, rect);
        maxTextHeight = rect.height();
        widthSym = Math.max(charWidth, radius * 2);
        // Each slot takes widthSym plus spacing, plus one pixel on each side. resolveSize gets
        // this total minus one spacing, since the last slot has no trailing gap. For 5 slots of
        // width 60 with spacing 20: 5 * 80 + 2 = 402, minus 20 gives 382.
        int size = (int) (totalNoOfDots * (widthSym + getDotSpacing())) + 1 * 2;
        int width = resolveSize((size - getDotSpacing()), widthMeasureSpec);

        // Tall enough for a circle with a pixel above and below, or for the digits, whichever is
        // more.
        int height = Math.max((int) (radius * 2) + 1 * 2, maxTextHeight);
        heightSym = height + 1;
        setMeasuredDimension(width, resolveSize(heightSym, heightMeasureSpec));
    }

    /**
     * Only forces a redraw; it does not re-measure.
     */
    public void refersh() {
        invalidate();
    }

    public int getTotalNoOfDots() {
        return totalNoOfDots;
    }

    public void setTotalNoOfDots(int totalNoOfDots) {
        this.totalNoOfDots = totalNoOfDots;
        invalidate();
    }

    public int getActiveDot() {
        return activeDot;
    }

    public void setActiveDot(int activeDot) {
        // Values outside 0 to totalNoOfDots are ignored without any signal, and the previous count
        // stays.
        if (activeDot <= totalNoOfDots && activeDot >= 0) {
            this.activeDot = activeDot;
            invalidate();
        }
    }

    public int getDotSpacing() {
        return dotSpacing;
    }

    public void setDotSpacing(int dotSpacing) {
        this.dotSpacing = dotSpacing;
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public int getColorActive() {
        return colorActive;
    }

    public void setColorActive(int colorActive) {
        this.colorActive = colorActive;
        invalidate();
    }

    public int getColorInactive() {
        return colorInactive;
    }

    public void setColorInactive(int colorInactive) {
        this.colorInactive = colorInactive;
        invalidate();
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public String getPin() {
        return pin;
    }

    /**
     * pin must not be null, as its length is read. If the PIN is longer than totalNoOfDots it is
     * still stored, but setActiveDot rejects its length, so the filled count stays as it was.
     */
    public void setPin(String pin) {
        this.pin = pin;
        setActiveDot(pin.length());
        invalidate();
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        // Redraws only when the mode actually changes.
        if (secure != this.secure) {
            this.secure = secure;
            invalidate();
        }
    }

    public String getAbsentSymbol() {
        return absentSymbol;
    }

    /**
     * The whole symbol's width is kept for centring.
     */
    public void setAbsentSymbol(String separatorSymbol) {
        this.absentSymbol = separatorSymbol;
        absentSymbolWidth = paint.measureText(separatorSymbol);

        invalidate();
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
        invalidate();
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
        // The symbol's width depends on the text size, so it is remeasured here to keep the
        // centring right.
        absentSymbolWidth = paint.measureText(absentSymbol);
        invalidate();
    }

}
