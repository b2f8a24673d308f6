package lex.mexicomusic.biz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView
 *
 * ImageView that keeps the aspect ratio of the image drawable when sizing.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * width should be calculated from drawable.
	 */
	private final boolean widthFromDrawable;
	/**
	 * height should be calculated from drawable.
	 */
	private final boolean heightFromDrawable;
	/**
	 * id of ancestor widget to base the size calculation on.
	 */
	private final int ratioTargetId;
	/**
	 * width ratio to use.
	 */
	private final double widthRatio;
	/**
	 * height ratio to use.
	 */
	private final double heightRatio;

	/**
	 * Constructor
	 * 
	 * Initializes flags based on XML attributes: the calc flags (1 = width,
	 * 2 = height), the id of the ratio target, the width ratio and the height
	 * ratio.
	 * 
	 * @param context
	 *          context for view
	 * @param attrs
	 *          attributes for view
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 * 
	 * Initializes flags based on XML attributes: the calc flags (1 = width,
	 * 2 = height), the id of the ratio target, the width ratio and the height
	 * ratio.
	 * 
	 * @param context
	 *          context for view
	 * @param attrs
	 *          attributes for view
	 * @param defStyle
	 *          default style
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		// The flags attribute is a bit mask. Bit 1 takes the width from the drawable and bit 2 the
		// height, so 3 sets both. An absent attribute reads as 0, which leaves measuring to
		// ImageView.
		widthFromDrawable = ((a.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 1) == 1);
		heightFromDrawable = ((a.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 2) == 2);
		// -1 means no ratio target, and then the ancestor search in onMeasure is skipped.
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
		// A ratio of 1 is the default. When both ratios stay 1, the ancestor search is skipped
		// even if a target id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// All attribute reads must happen before recycle, because the TypedArray must not be used
		// afterwards.
		a.recycle();

	}

	/**
	 * Determine desired dimensions of view.
	 * 
	 * Sets the view's measured dimensions based on the specified Drawable's
	 * dimensions, and the requested measured dimension (i.e. the dimensions
	 * specified in Layout XML).
	 * 
	 * @param widthMeasureSpec
	 *          width requested.
	 * @param heightMeasureSpec
	 *          height requested.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		int wsize = MeasureSpec.getSize(widthMeasureSpec);
		int hsize = MeasureSpec.getSize(heightMeasureSpec);

		// get dimensions of view related to padding
		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop() + getPaddingBottom();
		// This is the content box the drawable may fill, taken from the spec size whatever the
		// mode. The ratio target below can only shrink it.
		double naturalWidth = wsize - pw;
		double naturalHeight = hsize - ph;

		if (ratioTargetId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			View v = parent instanceof View ? (View) parent : null;
			// This walks up the ancestors and stops at the first id match, or when a parent is not
			// a View.
			while (v != null) {
				if (v.getId() == ratioTargetId) {
					// found the target, now get its dimensions.
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// now actual value could be gotten for width.
						double width;
						double height;

						// if the target widget had its width set in the layout use that,
						// otherwise use its actual measured width.
						if (lp.width > 0) {
							width = lp.width;
						}
						else {
							width = v.getMeasuredWidth();
						}

						// if the target widget had its height set in the layout use that,
						// otherwise use its actual measured height.
						if (lp.height > 0) {
							height = lp.height;
						}
						else {
							height = v.getMeasuredHeight();
						}

						// apply the widthRatio and heightRatio to the target widget's base
						// (calculated above).
						width = width * widthRatio - pw;
						height = height * heightRatio - ph;

						// if calculated width or height ratio was smaller than actual
						// width or height, use it instead.
						if (width > 0 && naturalWidth > width) {
							naturalWidth = width;
						}

						if (height > 0 && naturalHeight > height) {
							naturalHeight = height;
						}
					}
					break;
				}
				parent = v.getParent();
				v = parent instanceof View ? (View) parent : null;
			}
		}

		// determine size of drawable. if nothing is set, just call super proc.
		Drawable d = getDrawable();
		if (d != null) {
			if (widthFromDrawable && heightFromDrawable) {
				// drawable defines width and height.
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, and those fall back to plain
				// ImageView measuring.
				if (dw > 0 && dh > 0) {

					// calculate ratios needed to fill width and height.
					double wr = naturalWidth / dw;
					double hr = naturalHeight / dh;

					// find the lesser (positive) ratio that fills the view. A side measured
					// UNSPECIFIED (a list row, a scroll container) sets no bound, so only the
					// other side's ratio counts.
					double r = hmode == MeasureSpec.UNSPECIFIED ? Math.abs(wr)
							: wmode == MeasureSpec.UNSPECIFIED ? Math.abs(hr)
							: Math.min(Math.abs(wr), Math.abs(hr));

					// size view to drawable size plus padding using found ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((dw * r) + 0.5) + pw,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((dh * r) + 0.5)
							+ ph, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (widthFromDrawable) {
				// drawable defines width only.
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					// determine Y from width
					double dh = d.getIntrinsicHeight();
					// For example, a 300 px width and a 100x50 drawable give 150.5, which becomes
					// 150. The width spec is passed on unchanged.
					dh = (naturalWidth * dh) / dw + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) dh + ph,
							MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (heightFromDrawable) {
				// drawable defines height only.
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					// determine X from height
					double dw = d.getIntrinsicWidth();
					// This mirrors the width case. A 200 px height and a 100x50 drawable give a
					// width of 400, and the height spec is kept.
					dw = (naturalHeight * dw) / dh + 0.5;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) dw + pw, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else {
				// no drawable defined for width or height, just call super.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			// no drawable, just call super proc.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
