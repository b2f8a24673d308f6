package lex.mexicomusic.biz;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Measures a view with a 100x50 drawable, set by the attributes, inside a 200x200 frame that
     * is the ratio target; returns "width x height".
     */
    private static String measure(String flags, String widthRatio, int wSpec, int hSpec) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustFlags, flags)
                .addAttribute(R.attr.ratioTarget, "@id/recycler");
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
        AspectRatioImageView view = new AspectRatioImageView(frame.getContext(), attrs.build());
        frame.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(wSpec, hSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesFromDrawable() {
        // width: the height follows the given width
        assertEquals("300x150", measure("width", null, makeMeasureSpec(300, EXACTLY),
                makeMeasureSpec(1000, AT_MOST)));
        // height: the width follows the given height
        assertEquals("400x200", measure("height", null, makeMeasureSpec(1000, AT_MOST),
                makeMeasureSpec(200, EXACTLY)));
        // both: the drawable fits the box
        assertEquals("200x100", measure("both", null, makeMeasureSpec(300, EXACTLY),
                makeMeasureSpec(100, EXACTLY)));
        // both, in a list row that leaves the height unspecified: the width alone bounds it
        assertEquals("300x150", measure("both", null, makeMeasureSpec(300, EXACTLY),
                makeMeasureSpec(0, UNSPECIFIED)));
        // the ratio target: half the frame's 200 width caps the box
        assertEquals("100x50", measure("both", "0.5", makeMeasureSpec(300, EXACTLY),
                makeMeasureSpec(1000, AT_MOST)));
    }
}
