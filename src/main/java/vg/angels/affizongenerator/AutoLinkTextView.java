/*
 * Sets the web-URL autolink mask and LinkMovementMethod once in the constructor, so every later
 * setText is linkified and taps on its links reach their spans. Only the two-argument constructor
 * exists, the one that layout inflation calls.
 */
package vg.angels.affizongenerator;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose web links become clickable each time its text is set.
 */
public class AutoLinkTextView extends AppCompatTextView {

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoLinkMask(Linkify.WEB_URLS);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
