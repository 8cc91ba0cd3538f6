/*
 * Shows a game-over message in a full-screen window with no background dim, and sizes the text to
 * the background image. A touch that lifts inside the image's lower band acts as one of two
 * buttons. setMsg and setPositiveButton return the dialog, so both can be chained before show().
 */
package Dialogs;

import Views.AutoResizeTextView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import vn.ixrovan.android.game.VHChineseChess.R;

public class GameOverDialog extends Dialog {
	
	DialogInterface.OnClickListener _okaction=null;
	View myLayout; AutoResizeTextView tv; ImageView iv;
	public GameOverDialog(Context context) {
		super(context, R.style.nobackgroundStyle);
		myLayout=((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.gameoverdialog
				, null);
		addContentView(myLayout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT));
		WindowManager.LayoutParams lp2=getWindow().getAttributes();lp2.dimAmount=0;
		getWindow().setAttributes(lp2);
		tv=((AutoResizeTextView)findViewById(R.id.gameOverDialog_msg));
		iv=(ImageView)myLayout.findViewById(R.id.gameOverDialog_bg);
		tv.setTextColor(Color.argb(255, 170, 0, 0));
		tv.setMaxView(iv);
	}
	public GameOverDialog setMsg(String msg)
	{
		tv.setText(msg);
		tv.setNeedResize();
		return this;
	}
	public GameOverDialog setPositiveButton(DialogInterface.OnClickListener okaction)
	{
		_okaction=okaction;
		return this;
	}
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			float x=event.getX(),y=event.getY();
			/*If not inside the button row of the image, return*/
			if ((y>iv.getBottom())||(y<iv.getBottom()*232/340)) return true;
			// The left region spans 1/8 to 11/24 of the image width, for example 60 to 220 px on a
			// 480 px image. It calls the positive listener, if one is set, with button index 0,
			// and then closes the dialog.
			if ((x>=iv.getWidth()/8)&&(x<=iv.getWidth()*11/24))
			{
				if (_okaction!=null) _okaction.onClick(this, 0);
				dismiss();
			}
			else if ((x>=iv.getWidth()*285/480)&&(x<=iv.getWidth()*380/480))
			{
				// The right region, 285/480 to 380/480 of the width, closes the dialog without
				// calling the listener.
				dismiss();
			}
			
		}
		// Returning true for every event consumes touches outside both regions, so they do
		// nothing.
		return true;
	}
}
