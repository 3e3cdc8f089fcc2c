/*
 * Stand-in for html-textview's HtmlTextView (org.sufficientlysecure.htmltextview, not on Maven
 * Central): a TextView that shows an HTML string.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // With useLocalDrawables an <img src="name"> shows the app's drawable of that name.
    public void setHtmlFromString(String html, boolean useLocalDrawables) {
        Html.ImageGetter imageGetter = !useLocalDrawables ? null : new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int id = getResources().getIdentifier(source, "drawable", getContext().getPackageName());
                Drawable drawable = id == 0 ? null : getResources().getDrawable(id);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                return drawable;
            }
        };
        setText(Html.fromHtml(html, imageGetter, null));
    }
}
