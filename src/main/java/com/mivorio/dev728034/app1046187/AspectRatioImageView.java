package com.mivorio.dev728034.app1046187;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size itself to its drawable's aspect ratio, optionally bounded by a chosen
 * ancestor's size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);

		TypedArray a = context.obtainStyledAttributes(attributeSet,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: bit 1 turns on width adjusting and bit 2 height adjusting.
		// With both set, the drawable is fitted inside both limits.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// A resource id of -1 means no ancestor bound is applied.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();

    }

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // Sizes are worked out without padding, and padding is added back to the final size. An
        // unspecified size, as in a scrolling parent, sets no limit.
        double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // Limit the available size to the size of the ancestor with the given id, scaled by the ratios
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
        	ViewParent view = getParent();
        	// The window root's parent is not a View, so the search ends below it.
        	while (view instanceof View)
        	{
        		// Only the nearest ancestor with the matching id is used. The loop stops there
        		// even when that ancestor has no layout params.
        		if (((View)view).getId() == ratioViewId)
        		{
        			ViewGroup.LayoutParams layout = ((View)view).getLayoutParams();
        			if (layout != null)
        			{
        				double limit;

        	        	// A fixed layout size wins. match_parent and wrap_content are negative, so
        	        	// the ancestor's last measured size is used for them.
        	        	int width = (layout.width > 0) ? layout.width : ((View)view).getMeasuredWidth();
        				limit = (width * widthRatio) - paddingWidth;
        	        	// A non-positive limit is ignored, for example when the ancestor has not
        	        	// been measured yet.
        	        	if (limit > 0 && maxWidth > limit)
        	        	{
        	        		maxWidth = limit;
        	        	}

        	        	int height = (layout.height > 0) ? layout.height : ((View)view).getMeasuredHeight();
        				limit = (height * heightRatio) - paddingHeight;
        	        	if (limit > 0 && maxHeight > limit)
        	        	{
        	        		maxHeight = limit;
        	        	}
        			}
        			break;
        		}
        		view = view.getParent();
        	}
        }

        Drawable drawable = getDrawable();
        if (drawable != null) 
        {
	        if (adjustWidth && adjustHeight)
	        {
	        	// Scale the drawable's intrinsic size to fit the available space
	        	double intrinsicWidth = drawable.getIntrinsicWidth();
	        	double intrinsicHeight =  drawable.getIntrinsicHeight();
		        if (intrinsicWidth > 0 && intrinsicHeight > 0 && (maxWidth < Double.POSITIVE_INFINITY || maxHeight < Double.POSITIVE_INFINITY))
		        {
		        	// The smaller factor keeps both sides inside the limits. Example: limits
		        	// 300x400 and a 100x50 drawable give factors 3 and 8, so scale 3 and a 300x150
		        	// image plus padding.
		        	double wFactor = Math.abs(maxWidth / intrinsicWidth);
		        	double hFactor = Math.abs(maxHeight / intrinsicHeight);
		        	double scale = Math.min(wFactor, hFactor);
		        	// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
		        	// pixel.
		        	int width = (int) (0.5 + (intrinsicWidth * scale)) + paddingWidth;
		        	int height = (int) (0.5 + (intrinsicHeight * scale)) + paddingHeight;
		        	widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		        else
	            {
	                // A drawable with no intrinsic size, such as a plain colour, has no ratio to
	                // keep, and with no limit on either side there is nothing to fit.
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        else if (adjustWidth)
	        {
	        	double intrinsicWidth = drawable.getIntrinsicWidth();
	        	if (intrinsicWidth > 0 && maxWidth < Double.POSITIVE_INFINITY)
	        	{
	        		// Width stays as offered and height follows the ratio. Example: maxWidth 200
	        		// with a 100x50 drawable gives height 100 plus padding.
	        		double height = (maxWidth * drawable.getIntrinsicHeight()) / intrinsicWidth;
	        		int newHeight = paddingHeight + (int) (0.5 + height);
	        		heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        	else
	            {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        else if (adjustHeight)
	        {
	        	double intrinsicHeight = drawable.getIntrinsicHeight();
	        	if (intrinsicHeight > 0 && maxHeight < Double.POSITIVE_INFINITY)
	        	{
	        		double width = (maxHeight * drawable.getIntrinsicWidth()) / intrinsicHeight;
	        		int newWidth = paddingWidth + (int) (0.5 + width);
	        		widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        	else
	            {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
