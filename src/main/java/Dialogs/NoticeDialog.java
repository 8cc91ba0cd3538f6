/*
 * Shows a notice with a title and red body text, each in its own font loaded from assets. Any
 * touch closes it. setText and setTitle find their views again on each call and replace the text.
 */
package Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import vn.ixrovan.android.game.VHChineseChess.R;

public class NoticeDialog extends Dialog {
	View myLayout;
	public NoticeDialog(Context context) {
		super(context, R.style.noticeStyle);
		myLayout=((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.noticedialog
				, null);
		addContentView(myLayout, new WindowManager.LayoutParams());
		TextView textView=(TextView)myLayout.findViewById(R.id.noticeDialog_text);
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/VNI-Thufap3.TTF"));
		textView.setTextColor(Color.RED);
		TextView textView2=(TextView)myLayout.findViewById(R.id.noticeDialog_title);
		textView2.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/VNI-Thufapfan Normal.TTF"));
		textView2.setTextColor(Color.argb(255, 64, 0, 0));
		// The title size is read after the typeface is set, so the layout's pixel size is scaled
		// by 1.4. For example, 20 px becomes 28 px.
		textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView2.getTextSize()*1.4f);
	}
	public void setText(String text)
	{
		((TextView)myLayout.findViewById(R.id.noticeDialog_text)).setText(text);
	}
	public void setTitle(String text)
	{
		((TextView)myLayout.findViewById(R.id.noticeDialog_title)).setText(text);
	}
	@Override public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, including the first ACTION_DOWN, closes the dialog, so it shuts as soon
		// as a finger lands anywhere on it.
		dismiss();
		return true;
	}
}
