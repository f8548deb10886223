/*
 * A horizontal bar view that draws a rounded background and a rounded fill whose width is the
 * progress percentage of the view width. An instance initializer scales the sizes by screen
 * density, and the colours come from the app's resources at construction. The fill switches to a
 * done colour at exactly 100.
 */
package com.DaltaNo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ConvertProgressBar extends View {
    
	private final float scale;
    private final float ROUND_SIZE;
    
    private final int MINIMUM_HEIGHT;
    private final int RIGHT_MARGIN;
    
    private final Paint notdonePaint = new Paint();
    private final Paint inactiveDonePaint = new Paint();
    private final Paint inactivePaint = new Paint();
    private final Paint progressPaint = new Paint();
    private final Paint donePaint = new Paint();
    
    {
    	scale = getContext().getResources().getDisplayMetrics().density;
    	ROUND_SIZE = 3.3f * scale;
    	MINIMUM_HEIGHT = (int) (8.0f * scale + 0.5f);
    	RIGHT_MARGIN = (int) (3.0f * scale + 0.5f);
    }
    
    private int progress;
    
    public ConvertProgressBar(Context context) {
        super(context);
        initPaints();
    }

    public ConvertProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        
        TypedArray a = context
                .obtainStyledAttributes(attrs,
                        R.styleable.ConvertProgressBar);
        // The first attribute of the styleable, when present, sets the starting progress; the
        // array is recycled afterwards, as TypedArray requires.
        if(a.hasValue(0)) {
        	progress = a.getInt(0, 0);
        }
        a.recycle();
    }

    /**
     * Only stores the value; nothing here requests a redraw, so the bar shows the new value on its
     * next draw.
     */
    public void setProgress(int p) {
    	progress = p;
    }
    
    public int getProgress() {
    	return progress;
    }
    
    /**
     * Colours come from DaltaNo.getInstance(), so that instance must exist before any bar
     * is created.
     */
    private void initPaints() {
        notdonePaint.setColor(DaltaNo.getInstance().getResources().getColor(R.color.PgsBackColor));
        inactiveDonePaint.setColor(DaltaNo.getInstance().getResources().getColor(R.color.PgsInactiveDoneColor));
        inactivePaint.setColor(DaltaNo.getInstance().getResources().getColor(R.color.PgsInactiveColor));
        progressPaint.setColor(DaltaNo.getInstance().getResources().getColor(R.color.PgsActiveNotDone));
        donePaint.setColor(DaltaNo.getInstance().getResources().getColor(R.color.PgsActiveDone));
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is the size given by the parent minus the right margin. The height is the one
		// the layout gives, never below MINIMUM_HEIGHT.
		int wSize = MeasureSpec.getSize(widthMeasureSpec) - RIGHT_MARGIN;
		int hSize = Math.max(resolveSize(MINIMUM_HEIGHT, heightMeasureSpec), MINIMUM_HEIGHT);
		setMeasuredDimension(wSize, hSize);
	}

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int height = getHeight();
        int width = getWidth();
        
        RectF rect = new RectF(0, 0, width, height);
        // The background covers the whole view first, so the fill is painted over its left part.
        canvas.drawRoundRect(rect, ROUND_SIZE, ROUND_SIZE, notdonePaint);
        
        // Zero or negative progress draws no fill. Width 200 and progress 40 give a fill 80 pixels
        // wide.
        if(progress > 0) {
        	rect = new RectF(0, 0, width * (progress / 100.0f), height);
        	canvas.drawRoundRect(rect, ROUND_SIZE, ROUND_SIZE,
        			progress == 100 ? donePaint : progressPaint);
        }
    }
}
