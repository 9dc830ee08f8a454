/*
 * Custom image button that paints a white disc with a grey value label and a white title below it,
 * then lets the ImageButton draw its own image on top. Callers set the label and title together
 * through setSrcText; setPath and getPath only replace or read the label.
 */
package com.brivofen.playtime.thumb.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brivofen.playtime.thumb.utils.DisplayUtil;

public class MyImageButtonPath extends ImageButton {
	/**
	 * Both are read in onDraw, and srcTitle is dereferenced there, so setSrcText must be called
	 * before the view first draws.
	 */
	String srcText, srcTitle;
	Context context;

	public MyImageButtonPath(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public MyImageButtonPath(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyImageButtonPath(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setTextSize(DisplayUtil.dip2px(context, 8));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		Path circlePathOut = new Path();
		circlePathOut.addCircle(
				DisplayUtil.dip2px(context, 35),
				DisplayUtil.dip2px(context, 30),
				DisplayUtil.dip2px(context, 25),
				Path.Direction.CW);

		canvas.drawPath(circlePathOut, paint);

		Path circlePathIn = new Path();
		circlePathIn.addCircle(
				DisplayUtil.dip2px(context, 35),
				DisplayUtil.dip2px(context, 30),
				DisplayUtil.dip2px(context, 18),
				Path.Direction.CW);
		
		canvas.drawPath(circlePathIn, paint);
		
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.parseColor("#7F7F7F"));
		// These two titles get straight text; all others follow the inner circle
		if (srcTitle.equals("\u62c7\u673a\u7535\u91cf") || srcTitle.equals("\u4eca\u65e5\u8bb0\u6b65")) {
			canvas.drawText(srcText, DisplayUtil.dip2px(context, 35), DisplayUtil.dip2px(context, 18), paint);
		}else{
			// The circle path starts at its rightmost point and runs clockwise, so an offset of
			// 29.06dp on an 18dp radius is about 1.61 radians, roughly 92 degrees, putting the
			// text near the bottom of the inner circle.
			canvas.drawTextOnPath(srcText, circlePathIn, DisplayUtil.dip2px(context, 29.059732f), 0, paint);
		}
		paint.setTextSize(DisplayUtil.dip2px(context, 10));
		paint.setColor(Color.WHITE);
		// The disc reaches down to 55dp (30 plus 25), so a baseline at 66dp puts the title just
		// below it.
		canvas.drawText(srcTitle, DisplayUtil.dip2px(context, 35), DisplayUtil.dip2px(context, 66), paint);
		// Called last, so the button's own image is painted over the circles and text.
		super.onDraw(canvas);
	}

	public void setSrcText(String srcText, String srcTitle) {
		this.srcText = srcText;
		this.srcTitle = srcTitle;
	}
	

	public void setPath(String srcText) {
		this.srcText=srcText;
	}
	
	public String getPath() {
		return srcText;
	}
}
