package Views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView whose text size is fitted, in the next layout after setNeedResize, to the largest
 * size at which the whole text, wrapped to the max view's width, fits the max view's height.
 */
public class AutoResizeTextView extends TextView {
	View maxView;
	boolean needResize = true;

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxView(View v) {
		maxView = v;
		setNeedResize();
	}

	public void setNeedResize() {
		needResize = true;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero measured width means the max view has not been measured yet, so the current size
		// is kept for now.
		if (needResize && maxView != null && maxView.getMeasuredWidth() > 0)
			fitText(maxView.getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
					maxView.getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
		// Fitting runs before super.onMeasure so the new text size counts in this same measure
		// pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** The size holds once the max view is laid out, until the next setNeedResize. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// needResize stays set until the max view has a width, so earlier layouts keep retrying
		// the fit.
		if (maxView != null && maxView.getWidth() > 0)
			needResize = false;
	}

	/** Searches the largest whole pixel size whose wrapped text is no higher than height. */
	void fitText(int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		int low = 1, high = Math.max(1, height);
		while (low < high) {
			// mid rounds up so that low = mid always moves forward: with low 4 and high 5,
			// rounding down would loop forever.
			int mid = (low + high + 1) / 2;
			paint.setTextSize(mid);
			StaticLayout layout = new StaticLayout(getText(), paint, Math.max(1, width),
					Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
			if (layout.getHeight() <= height)
				low = mid;
			else
				high = mid - 1;
		}
		// The size is set only when it changes, since setting it asks for another layout.
		if (getTextSize() != low)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
	}
}
