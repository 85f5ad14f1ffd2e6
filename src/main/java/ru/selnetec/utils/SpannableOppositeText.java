package ru.selnetec.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds a SpannableStringBuilder: a pushed span covers the text appended until it is popped;
 * spans still open at build() run to the end.
 */
public class SpannableOppositeText {
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private final Deque<Object> mSpans = new ArrayDeque<>();
    private final Deque<Integer> mStarts = new ArrayDeque<>();

    public SpannableOppositeText append(CharSequence text) {
        mBuilder.append(text);
        return this;
    }

    public SpannableOppositeText pushSpan(Object span) {
        mSpans.push(span);
        mStarts.push(mBuilder.length());
        return this;
    }

    public SpannableOppositeText popSpan() {
        if (!mSpans.isEmpty()) {
            mBuilder.setSpan(mSpans.pop(), mStarts.pop(), mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableStringBuilder build() {
        while (!mSpans.isEmpty()) popSpan();
        return mBuilder;
    }
}
