/*
 * Draws a small thumbnail of a posture file: a board background, chosen by whether the posture is
 * marked solved, plus a filled square for each occupied cell, coloured by side. setFileDir must
 * run before the view is measured or drawn, because onMeasure and onDraw use the off-screen bitmap
 * it creates. The two background bitmaps and the cell size are static and shared by all instances.
 * Each instance owns one off-screen bitmap, which is redrawn on every call. The call also writes a
 * shortened description into the given TextView.
 */
package Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;

import bradeRio.PosSelActivity;

import vn.ixrovan.android.game.VHChineseChess.R;

import pririlin.Util;

public class PostureChessBoardView extends View {

	public PostureChessBoardView(Context context) {
		super(context);
	}
	public PostureChessBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PostureChessBoardView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}
	static Bitmap bgBmp=null,
				 bgBmpSolved=null;
	static int cellSize;
	Bitmap offBmp=null;
	Canvas offCan;
	@Override public void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		setMeasuredDimension(offBmp.getWidth(), offBmp.getHeight());
	}
	synchronized public void setFileDir(String fn,TextView tv)
	{
		if (bgBmp==null)
		{
			bgBmp=BitmapFactory.decodeResource(getResources(), R.drawable.possmallboard);
			// Nine columns share the bitmap width minus one pixel. For example, a width of 181
			// gives 20 px cells.
			cellSize=(bgBmp.getWidth()-1)/9;
		}
		if (bgBmpSolved==null)
		{
			bgBmpSolved=BitmapFactory.decodeResource(getResources(), R.drawable.possmallboardsolved);
		}
		if (offBmp==null)
		{
			offBmp=Bitmap.createBitmap(bgBmp.getWidth(), bgBmp.getHeight(), Bitmap.Config.ARGB_8888);
			offCan=new Canvas(offBmp);
		}
		try
		{
			Paint pt=new Paint();
			pt.setStyle(Paint.Style.FILL_AND_STROKE);
			InputStream in=getClass().getResourceAsStream(fn);
			// The solved flag comes from the preferences opened by PosSelActivity, which must
			// already be set. The key is "posSolved:" plus the file path, the same key
			// GamePlay.onPostureSolved writes.
			if (PosSelActivity.sp.getBoolean("posSolved:"+fn, false))
			{
				offCan.drawBitmap(bgBmpSolved, 0, 0, null);
			}
			else
			{
				offCan.drawBitmap(bgBmp, 0, 0, null);
			}
			// Skip the title string
			in.skip(Util.readShort(in));
			// Read the description string
			int i;
			// The description is a string with a length prefix. At most 20 bytes are shown, with
			// line breaks changed to dots, and the rest is skipped. For example, a 30-byte
			// description shows 20 characters followed by "...".
			if ((i=Util.readShort(in))>0) 
			{
				int mi=Math.min(i, 20);
				char s[]=new char[mi];
				for (int j=0;j<mi;j++)
				{
					s[j]=(char)in.read();
					if (s[j]=='\n'||s[j]=='\r') s[j]='.';
				}
				if (mi<i) in.skip(i-mi);
				tv.setText(String.valueOf(s) + (mi<i?"...":""));
			}
			else tv.setText("");
			// Read the board cells and mark each piece by its side
			for (int y=0;y<cellSize*10;y+=cellSize)
				for (int x=0;x<cellSize*9;x+=cellSize)
				{
					// The next 90 bytes are the cells, read row by row over 10 rows of 9. Zero
					// means empty, values below 8 are drawn black, and all other values are drawn
					// white.
					i=in.read();
					if (i!=0)
					{
						pt.setColor(i<8?Color.BLACK:Color.WHITE);
						// Each square starts one pixel in from the cell's top-left corner.
						offCan.drawRect(x+1, y+1, cellSize+x, cellSize+y, pt);
					}
				}
			in.close();
		}
		catch (Exception e)
		{
			
		}
	}
	@Override public void onDraw(Canvas canvas)
	{
		canvas.drawBitmap(offBmp, 0, 0,null);
	}
}
