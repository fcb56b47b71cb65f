/*
 * Lets the user pinch to zoom this layout's first child and, once zoomed in, drag it with one
 * finger. The touch listener tracks a gesture mode and passes each event to a
 * ScaleGestureDetector, whose onScale callback updates the scale and rescales the offset. It then
 * clamps the offset so the scaled child stays within its own edges, and applies the scale and
 * translation to child 0. resetZoom animates back to the unscaled state, and the zoom cap comes
 * from the size given to setImageSize.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

@SuppressLint("ClickableViewAccessibility")
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private enum Mode {NONE, DRAG, ZOOM}

    private Mode mode = Mode.NONE;

    private float m_max_zoom = 3.0f;

    /**
     * scaleY is the scale applied to the child on both axes, while scaleX only bounds the
     * horizontal drag range.
     */
    private float scaleX = 1.f;
    private float scaleY = 1.f;

    /**
     * Finger position minus the committed offset at ACTION_DOWN, so each MOVE gives the new offset
     * by a single subtraction.
     */
    private float fStartX = 0.f;
    private float fStartY = 0.f;
    private float m_fDx = 0.f;
    private float m_fDy = 0.f;

    /**
     * Offset committed at ACTION_UP, so the next drag resumes from where the last one ended.
     */
    private float m_fPrevDx = 0f;
    private float m_fPrevDy = 0f;
    private float m_nImageWidth = 0f;
    private float m_nImageHeight = 0f;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // Keeps every pointer of a gesture in one event stream for this layout rather than
        // splitting pointers across children.
        setMotionEventSplittingEnabled(false);
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, this);
        this.setOnTouchListener((v, event) -> {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Dragging is enabled only while zoomed in, so at scale 1 a single finger
                    // moves nothing.
                    if (scaleY > 1.0f) {
                        mode = Mode.DRAG;
                        fStartX = event.getX() - m_fPrevDx;
                        fStartY = event.getY() - m_fPrevDy;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = Mode.ZOOM;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == Mode.DRAG) {
                        m_fDx = event.getX() - fStartX;
                        m_fDy = event.getY() - fStartY;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mode = Mode.NONE;
                    m_fPrevDx = m_fDx;
                    m_fPrevDy = m_fDy;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = Mode.NONE;
                    break;
            }

            // The detector sees each event after the mode switch above, so onScale and onScaleEnd
            // may change scaleY or mode before the apply step below.
            scaleGestureDetector.onTouchEvent(event);

            if ((mode == Mode.DRAG && scaleY >= 1.0f) || mode == Mode.ZOOM) {
                View view = getChildAt(0);
                if (view != null) {
                    final int nViewWidth = view.getWidth();
                    final int nViewHeight = view.getHeight();
                    // This works out to width*(scaleX-1)/2, half the overflow: a width of 1000
                    // with scaleX 2 gives (1000-500)/2*2 = 500.
                    final float maxDx = (nViewWidth - (nViewWidth / scaleX)) / 2 * scaleX;
                    final float maxDy = (nViewHeight - (nViewHeight / scaleY)) / 2 * scaleY;

                    m_fDx = Math.min(Math.max(m_fDx, -maxDx), maxDx);
                    m_fDy = Math.min(Math.max(m_fDy, -maxDy), maxDy);

                    view.setScaleX(scaleY);
                    view.setScaleY(scaleY);
                    view.setTranslationX(m_fDx);
                    view.setTranslationY(m_fDy);
                }
            }
            // Returning true keeps this listener receiving the rest of the gesture.
            return true;
        });
    }

    public void resetZoom() {
        scaleY = scaleX = 1.f;
        m_fDy = m_fDx = 0.0f;
        View view = getChildAt(0);
        if (view != null) {
            // The fields are reset first so the next gesture starts unzoomed, and the child
            // animates over 1.5 seconds to position 0,0 and scale 1.
            view.animate().x(m_fDx).y(m_fDy).scaleX(scaleX).scaleY(scaleY).setDuration(1500).start();
        }
    }

    public void setMaxZoom(float fMaxZoom) {
        // Clamps the value to the range 2 to 5, so 10 becomes 5 and 1 becomes 2.
        m_max_zoom = Math.max(2.0f, Math.min(fMaxZoom, 5.0f));
    }

    public void setImageSize(int width, int height) {
        // A minimum of 1 keeps the divisions in onScale from dividing by zero.
        m_nImageWidth = Math.max(1, width);
        m_nImageHeight = Math.max(1, height);
    }

    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
        // Ending a pinch returns the mode to NONE, so a further drag needs a fresh ACTION_DOWN.
        mode = Mode.NONE;
    }

    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        // Rejects NaN or infinite factors so they never reach the stored scale.
        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
            return false;
        }
        if (factor >= 0) {
            View view = getChildAt(0);
            if (view != null) {
                final int nViewWidth = view.getWidth();
                final int nViewHeight = view.getHeight();
                final float fResizeX = nViewWidth / m_nImageWidth;
                final float fResizeY = nViewHeight / m_nImageHeight;
                final float previousScale = scaleY;
                // Clamped between 1 and fResizeX times the zoom limit: a view 1000 wide, an image
                // 500 wide and a limit of 3 give a cap of 6.
                scaleY = Math.max(1.0f, Math.min(scaleY * factor, fResizeX * m_max_zoom));
                // scaleX grows only once scaleY passes this width ratio; below it scaleX stays 1,
                // which makes maxDx 0 and allows no horizontal drag.
                if (scaleY > nViewWidth / (m_nImageWidth + (nViewHeight - m_nImageHeight))) {
                    scaleX = Math.max(1.0f, Math.min(scaleX * factor, fResizeY * m_max_zoom));
                } else {
                    scaleX = 1f;
                }

                final float nTotalFactor = (scaleY / previousScale);
                // Scales the offset by the same ratio as the zoom, so dx 100 going from scale 2 to
                // scale 3 becomes 150.
                m_fDx = m_fDx + m_fDx * (nTotalFactor - 1.f);
                m_fDy = m_fDy + m_fDy * (nTotalFactor - 1.f);
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
        // Returning true accepts the pinch so that onScale calls follow.
        return true;
    }

}
