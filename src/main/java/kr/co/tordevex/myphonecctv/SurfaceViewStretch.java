/*
 * A SurfaceView that sizes itself in one of two ways and draws a translucent overlay with centered
 * text. setAspectRatio makes onMeasure fit a width:height ratio inside the space the parent
 * offers. setMediaAspectRatio instead rewrites its FrameLayout parameters to letterbox the media
 * inside the first laid-out size captured by onSizeChanged, centering it with equal margins.
 * onAttachedToWindow enables onDraw, which paints the tint and the text set by setMessage.
 */
package kr.co.tordevex.myphonecctv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class SurfaceViewStretch extends SurfaceView {
    private int             m_screenWidth= 0;
    private int             m_screenHeight= 0;
    private int             m_ratioWidth = 0;
    private int             m_ratioHeight = 0;
    private final Paint m_paint = new Paint();
    /**
     * Text drawn at the view's center; a null or empty value leaves only the background tint.
     */
    private String          m_sz_message = "PLAY..";

    public SurfaceViewStretch(Context context) {
        super(context);
    }
    public SurfaceViewStretch(Context context, AttributeSet attrs ) {
        super(context, attrs);
    }
    public SurfaceViewStretch(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * postInvalidate allows the message to be changed from a non-UI thread.
     */
    public void setMessage( String sz_msg ) { m_sz_message = sz_msg; postInvalidate(); }
    /**
     * A zero for either value turns ratio fitting off in onMeasure; requestLayout applies the new
     * ratio on the next measure pass.
     */
    public void setAspectRatio(int width, int height) {
        m_ratioWidth = width;
        m_ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == m_ratioWidth || 0 == m_ratioHeight)
        {
            setMeasuredDimension(width, height);
        }
        else
        {
            // Example with integer math: a 1080x1920 box and ratio 16:9 gives 1920*16/9 = 3413,
            // which is more than 1080, so the size becomes 1080 x 1080*9/16 = 607.
            if (width < height * m_ratioWidth / m_ratioHeight)
                setMeasuredDimension(width, width * m_ratioHeight / m_ratioWidth);
            else
                setMeasuredDimension(height * m_ratioWidth / m_ratioHeight, height);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // SurfaceView skips drawing by default; clearing the flag lets onDraw run.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The first laid-out size is kept as the box setMediaAspectRatio fits the media into, so
        // the view's own fitted sizes do not shrink it; both stay 0 until the first layout.
        if( (m_screenWidth <=0) || (m_screenHeight <=0) ) {
            m_screenWidth= w;
            m_screenHeight= h;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setMediaAspectRatio(int aWidth, int aHeight) {
        // The cast requires the parent to supply FrameLayout.LayoutParams; a non-positive media
        // size falls back to the full captured box.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.bottomMargin= 0;
        params.topMargin= 0;
        params.rightMargin= 0;
        params.leftMargin= 0;
        if( (aWidth <=0) || (aHeight <=0) ) {
            params.width= m_screenWidth;
            params.height= m_screenHeight;
        } else {
            // Media wider than the box fills the width, otherwise it fills the height; e.g. box
            // 1080x1920 (0.5625) with media 1280x720 (1.778) gives 1080x607.
            float aRatio = (float) aWidth / (float) aHeight;
            float sRatio = (float) m_screenWidth / (float) m_screenHeight;
            if (aRatio > sRatio) {
                params.width = m_screenWidth;
                params.height = (int) ((float) m_screenWidth / aRatio);
            } else {
                params.width = (int) ((float) m_screenHeight * aRatio);
                params.height = m_screenHeight;
            }
        }
        // Equal margins center the view in the box: for 1080x607 in 1080x1920, left and right are
        // 0 and top and bottom are 960 - 303 = 657; Math.abs keeps them non-negative.
        params.leftMargin= params.rightMargin= Math.abs(m_screenWidth/2 - params.width/2);
        params.topMargin= params.bottomMargin= Math.abs(m_screenHeight/2 - params.height/2);
        this.setLayoutParams(params);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if( canvas != null)
        {
            try {
                // Alpha 0x80 makes the gray about half transparent; drawText uses the center as
                // the baseline, so the bold white 45px text sits just above the middle.
                canvas.drawColor(Color.parseColor("#802f4f4f"));
                if (!TextUtils.isEmpty(m_sz_message)) {
                    m_paint.setAntiAlias(true);
                    m_paint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
                    m_paint.setTextAlign(Paint.Align.CENTER);
                    m_paint.setColor(Color.WHITE);
                    m_paint.setTextSize(45f);
                    canvas.drawText(m_sz_message, getWidth() * 0.5f, getHeight() * 0.5f, m_paint);
                }
            } catch (Exception e) {
            }
        }
    }
}
