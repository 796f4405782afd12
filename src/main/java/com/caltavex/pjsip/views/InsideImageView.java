package com.caltavex.pjsip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A round call button: its background shows the on/off state, the image inside shows the control.
 */
public class InsideImageView extends RelativeLayout {

    private ImageView insideImage;

    public InsideImageView(Context context) {
        this(context, null);
    }

    public InsideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        insideImage = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(insideImage, params);
    }

    public void setInsideDrawable(int resId) {
        insideImage.setImageResource(resId);
    }
}
