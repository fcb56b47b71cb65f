/*
 * Draws a compass dial with a level meter and text readouts, built from two bitmaps that are drawn
 * once and then reused on every frame. After the first layout, makeCanvasBitmap draws the dial and
 * the level-meter disc off screen. Each onDraw then redraws the frame: the dial is rotated by the
 * negative bearing, and the disc is shifted by roll and pitch. update only stores the sensor
 * values. Repaints come from startTimer, which invalidates every 40 ms once the bitmaps exist.
 * stopTimer and releaseBitmap undo that state.
 */
package kr.co.tordevex.myphonecctv.tools.compass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class MyCompassView extends View {
	private Paint			m_paintLine;
	private Paint			m_paintText;
	private Bitmap			m_bitmap_magnetic = null;
	private Bitmap			m_bitmap_levelmeter = null;
	
	/**
	 * Set from the measured width of "yY" at 42px text size, and used as a vertical text offset.
	 */
	private int				m_nTextHeight;
	/**
	 * Set only when makeCanvasBitmap succeeds; until then the timer ticks do not invalidate.
	 */
	private boolean			m_is_initSuccess = false;
	
	private String			m_sz_north;
	private String			m_sz_east;
	private String			m_sz_south;
	private String			m_sz_west;
	private String			m_sz_ne;
	private String			m_sz_se;
	private String			m_sz_sw;
	private String			m_sz_nw;

	/**
	 * Last values given to update; pitch and roll are used both as pixel offsets for the level
	 * bitmap and as printed degrees.
	 */
	private float			m_bearing;
	private float			m_pitch;
	private float			m_roll;
	private double			m_magnetic;
	
	/**
	 * The level-meter bitmap is a fixed 200px square, so its radius is 100px.
	 */
	private final int		m_nLevelMeterFull = 200;
	private final int		m_nLevelMeterRadius = m_nLevelMeterFull / 2;

	private Disposable m_compassTimer = null;

	public MyCompassView(Context context) {
		super(context);

		initCompassView();
	}
	
	public MyCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initCompassView();
	}

	public MyCompassView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initCompassView();
	}

	/**
	 * Nothing is redrawn here; the new values show up on the next timer tick after startTimer.
	 */
	public void update(float bearing, float pitch, float roll, double magnetic) {
		m_bearing = bearing;
		m_pitch = pitch;
		m_roll = roll;
		m_magnetic = magnetic;
	}

	/**
	 * Width and height are still zero before layout, so the bitmaps are built in a layout
	 * listener. The listener removes itself on its first call, so it runs once per registration.
	 * If building the bitmaps fails, the flag stays false and the timer never repaints.
	 */
	protected void initCompassView() 
	{
		Resources r = this.getResources();
		m_sz_north = r.getString(R.string.cardinal_north);
		m_sz_east = r.getString(R.string.cardinal_east);
		m_sz_south = r.getString(R.string.cardinal_south);
		m_sz_west = r.getString(R.string.cardinal_west);
		
		m_sz_ne = r.getString(R.string.cardinal_ne);
		m_sz_se = r.getString(R.string.cardinal_se);
		m_sz_sw = r.getString(R.string.cardinal_sw);
		m_sz_nw = r.getString(R.string.cardinal_nw);

		m_paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paintText.setTextSize(42.0f);
		m_nTextHeight  = (int) m_paintText.measureText("yY");
		
		m_paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if(makeCanvasBitmap())
					m_is_initSuccess = true;
			}
		});
	}
	
	/*********************************************************
	* 주요 함수
	*********************************************************/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		drawCompass(canvas);
	}
	
	private boolean makeCanvasBitmap() 
	{
		boolean retVal = false;
		try {
			// The radius is half the smaller side. For a 1080x1920 view it is 540, so the bitmap
			// is 1080x1080 with its centre at (540,540).
			int nRadius = Math.min(getWidth()/2, getHeight()/2);
			int nHalf = nRadius;
			int nFull = nRadius * 2;
	
			int cx = nFull/2;
			int cy = nFull/2;
			
			// Any previous bitmap is recycled before it is replaced, so a rebuild does not keep
			// two dials in memory.
			if( m_bitmap_magnetic !=null ){
				m_bitmap_magnetic.recycle();
				m_bitmap_magnetic = null;
			}
			m_bitmap_magnetic = Bitmap.createBitmap(nFull, nFull, Bitmap.Config.ARGB_8888);
			if(m_bitmap_magnetic != null) {
				Canvas canvas = new Canvas(m_bitmap_magnetic);
				canvas.drawColor(0x00000000);
				
				// compass circle
				m_paintText.setStyle(Paint.Style.STROKE);
				m_paintText.setColor(Color.GRAY);
				m_paintText.setStrokeWidth(2);
				
				// The inner ring has a fixed 100px radius; the outer ring is 85px inside the edge,
				// which is 455 for a 540 radius.
				canvas.drawCircle(cx, cy, 100, m_paintText );
				canvas.drawCircle(cx, cy, nHalf - 85, m_paintText );
				
				m_paintText.setStyle(Paint.Style.FILL_AND_STROKE);
				
				m_paintLine.setColor(Color.RED);
				// A red marker points up, with its base at y=140, and a blue marker points down,
				// with its base 140px from the bottom.
				makeTriangle(canvas, cx, 140, 25, 50, false);
				m_paintLine.setColor(Color.BLUE);
				makeTriangle(canvas, cx, nFull - 140, 25, 50, true);
				
				// Draw Compass
				int nTop = cy - nRadius;
				// nTop is zero here, because cy equals nRadius in this square bitmap, so these
				// offsets are measured from the bitmap's top edge.
				int top140 = nTop + 140;
				int top160 = nTop + 160;
				int top220 = nTop + 220;
				// 180 steps of 2 degrees make exactly 360, so the canvas ends at its starting
				// angle and the next loop starts again at north.
				for (int i = 0; i < 180; i++) {
					m_paintLine.setStrokeWidth(3);
					m_paintLine.setColor(Color.BLACK);
					
					canvas.drawLine(cx, top160, cx, top220, m_paintLine);
					canvas.save();
					canvas.translate(0, m_nTextHeight);
					canvas.restore();

					canvas.rotate(2, cx, cy);
				}
				
				// Draw Cardinal Text
				m_paintText.setStyle(Paint.Style.FILL);
				m_paintText.setStrokeWidth(1);
				m_paintText.setColor(Color.BLACK);
				m_paintText.setTextSize(42.0f);
				int nTextHalfWidth = (int)m_paintText.measureText("W")/2;
				// 12 steps of 30 degrees each. Step 0 (north) gets a long red tick and step 6
				// (south) a long blue one. Each rotation turns clockwise around the centre, so
				// step 3 falls on the right.
				for (int i = 0; i < 12; i++) {
					m_paintLine.setStrokeWidth(6);

					if(i == 0){
						m_paintLine.setColor(Color.RED);
						canvas.drawLine(cx, top140, cx, top220, m_paintLine);
					}else if(i == 6){
						m_paintLine.setColor(Color.BLUE);
						canvas.drawLine(cx, top140, cx, top220, m_paintLine);
					}else{
						m_paintLine.setColor(Color.BLACK);
						canvas.drawLine(cx, top160, cx, top220, m_paintLine);
					}
					canvas.save();

					// The shift applies to both labels drawn before restore. The cardinal baseline
					// therefore lands at top220 plus twice m_nTextHeight.
					canvas.translate(0, m_nTextHeight);
					if (i % 3 == 0){
						String text = "";
						switch(i){
							case 0: text = m_sz_north;	break;
							case 3: text = m_sz_east;	break;
							case 6: text = m_sz_south;	break;
							case 9: text = m_sz_west;	break;
						}
						// Every cardinal label is centred using half the width of "W", not its own
						// width.
						canvas.drawText(text, cx-nTextHalfWidth, top220 + m_nTextHeight, m_paintText);
					}
					///////////////////////////
					String degree = String.valueOf(i * 30);
					// The degree numbers 0 to 330 are centred by their own measured width, 30px
					// below the top.
					canvas.drawText(degree, (int)(cx-(m_paintText.measureText(degree)/2)), nTop + 30, m_paintText);
					///////////////////////////
					canvas.restore();
					canvas.rotate(30, cx, cy);
				}
			}

			///////////////////////////
			if(m_bitmap_levelmeter!=null) {
				m_bitmap_levelmeter.recycle();
				m_bitmap_levelmeter = null;
			}

			// A filled 200px disc with a 50px black crosshair at its centre.
			m_bitmap_levelmeter = Bitmap.createBitmap(m_nLevelMeterFull, m_nLevelMeterFull, Bitmap.Config.ARGB_8888);
			if(m_bitmap_levelmeter != null){
				Canvas canvas = new Canvas(m_bitmap_levelmeter);
				m_paintText.setColor(Color.parseColor("#B5C6BB"));
				m_paintText.setStrokeWidth(2);
				m_paintText.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(m_nLevelMeterRadius, m_nLevelMeterRadius, m_nLevelMeterRadius, m_paintText);
				
				m_paintLine.setStrokeWidth(2);
				m_paintLine.setColor(Color.BLACK);
				canvas.drawLine(m_nLevelMeterRadius, m_nLevelMeterRadius - 25, m_nLevelMeterRadius, m_nLevelMeterRadius + 25, m_paintLine);
				canvas.drawLine(m_nLevelMeterRadius - 25, m_nLevelMeterRadius, m_nLevelMeterRadius + 25, m_nLevelMeterRadius, m_paintLine);
			}
			///////////////////////////
			retVal = true;
		} catch (Exception e) {
			// On any exception the error is shown and false is returned, which leaves the init
			// flag unset.
			Utils.ShowSnackbar(e.toString(), Toast.LENGTH_LONG);
		}
		return retVal;
	}

	/**
	 * cy is the y of the base. The apex sits nh above it, or below it when onBottom is true, and
	 * the base extends nw to each side. For cx=540, cy=140, nw=25, nh=50 the points are (540,90),
	 * (515,140) and (565,140).
	 */
	private void makeTriangle(Canvas canvas, int cx, int cy, int nw, int nh, boolean onBottom) 
	{
		Path path = new Path();
		if (onBottom) {
			Point p3 = new Point(cx, cy + nh);
			Point p2 = new Point(cx - nw, cy + nh - nh);
			Point p1 = new Point(cx + nw, cy + nh - nh);
			path.moveTo(p3.x, p3.y);
			path.lineTo(p2.x, p2.y);
			path.lineTo(p1.x, p1.y);
			path.lineTo(p3.x, p3.y);
		} else {
			Point p1 = new Point(cx, cy - nh);
			Point p2 = new Point(cx - nw, cy - nh + nh);
			Point p3 = new Point(cx + nw, cy - nh + nh);
			path.moveTo(p1.x, p1.y);
			path.lineTo(p2.x, p2.y);
			path.lineTo(p3.x, p3.y);
			path.lineTo(p1.x, p1.y);
		}

		path.close();
		canvas.drawPath(path, m_paintLine);
	}

	private void drawCompass(Canvas canvas)
	{
		if (canvas != null) {
			try {
				canvas.drawColor(Color.WHITE);

				// The sizes come from the canvas rather than the view. The gray bar from nTop+20
				// to nTop+220 marks the heading line over the dial's top.
				int cx = canvas.getWidth()/2;
				int cy = canvas.getHeight()/2;
				
				int nRadius = Math.min(cx, cy);
				int nTop = cy - nRadius;

				// Draw ac-axis direction
				m_paintLine.setColor(Color.GRAY);
				m_paintLine.setStrokeWidth(6);
				canvas.drawLine(cx, nTop + 20, cx, nTop + 220, m_paintLine);

				////////////////////////////////////
				// 수평계 bitmap 그리기
				int leveltop = cy - m_nLevelMeterRadius;
				int levelleft = cx - m_nLevelMeterRadius;

				if(m_bitmap_levelmeter != null)
					canvas.drawBitmap(m_bitmap_levelmeter, levelleft + m_roll, leveltop + m_pitch, null);
				////////////////////////////////////

				////////////////////////////////////
				// 나침판 bitmap 그리기
				int nHalf = (int)((nRadius * 2) * 0.5);
				
				Matrix matrix = new Matrix();
				// The dial is rotated by -bearing about its own centre (nHalf, nHalf), then moved so its
				// centre lands on the view centre. If the translation came first, the pivot would
				// have to be given in view coordinates instead. Rotating by -bearing keeps the
				// dial's north label aimed at north as the device turns.
				matrix.postRotate(-m_bearing, nHalf, nHalf);
				matrix.postTranslate(cx - nHalf, cy - nHalf);

				if(m_bitmap_magnetic != null)
					canvas.drawBitmap(m_bitmap_magnetic, matrix, null);
				/////////////////////////////////////
				
				// ac-axis Cross Line
				m_paintLine.setColor(Color.GRAY);
				m_paintLine.setStrokeWidth(2);
				// A fixed 220px crosshair that stays still over the rotating dial.
				canvas.drawLine(cx, cy - 110, cx, cy + 110, m_paintLine);
				canvas.drawLine(cx - 110, cy, cx + 110, cy, m_paintLine);

				// draw direction
				int nTopHalf = nTop / 2;
				String szDir = String.format(Locale.KOREA, "%.0f%c  %s ", m_bearing, '\u00B0', getDirection(m_bearing));
				m_paintText.setStyle(Paint.Style.FILL_AND_STROKE);
				m_paintText.setTextSize(80.0f);
				m_paintText.setColor(Color.BLACK);
				canvas.drawText(szDir, cx - (m_paintText.measureText(szDir)/2), nTop - nTopHalf + 40, m_paintText);

				// draw roll and index
				String szRollPitch = String.format(Locale.KOREA, "%.0f%c  :  %.0f%c", m_roll,'\u00B0', -m_pitch,'\u00B0');
				m_paintText.setStyle(Paint.Style.FILL_AND_STROKE);
				m_paintText.setTextSize(80.0f);
				m_paintText.setColor(Color.DKGRAY);
				canvas.drawText(szRollPitch, cx - (m_paintText.measureText(szRollPitch)/2), canvas.getHeight() - nTop + nTopHalf, m_paintText);

				// draw magnetic
				String szMagnetic = String.format(Locale.KOREA, "%.0f/200 uT", m_magnetic);
				m_paintText.setStyle(Paint.Style.FILL);
				m_paintText.setTextSize(40.0f);
				m_paintText.setColor(Color.DKGRAY);
				canvas.drawText(szMagnetic, cx - (m_paintText.measureText(szMagnetic)/2), cy + 150, m_paintText);
			} catch (Exception e) {
				// Any drawing error stops the repaint timer, so the view stays frozen until
				// startTimer is called again.
				stopTimer();
			}
		}
	}
	
	/**
	 * Each direction covers a 45-degree sector centred on it; for example, 100 gives east. Values
	 * from 337 up, negative values and NaN match no test and keep north. The do/while(false) block
	 * exists only so that break can exit early.
	 */
	private String getDirection(float bearing) {
		String result = m_sz_north;
		do {
			if(0 <= bearing && bearing < 23) break;
			if(23 <= bearing && bearing < 68) { result = m_sz_ne; break; }
			if(68 <= bearing && bearing < 113) { result = m_sz_east; break;}
			if(113 <= bearing && bearing < 158) { result = m_sz_se; break; }
			if(158 <= bearing && bearing < 203) { result = m_sz_south; break;}
			if(203 <= bearing && bearing < 248) { result = m_sz_sw; break; }
			if(248 <= bearing && bearing < 293) { result = m_sz_west; break;}
			if(293 <= bearing && bearing < 337) { result = m_sz_nw; break; }
		}
		while (false);
		return result;
	}

	public void startTimer()
	{
		// Stopping first keeps at most one subscription alive per view.
		stopTimer();

		// Ticks start at once and repeat every 40 ms, about 25 per second. They are delivered on
		// the main thread, so invalidate runs on the UI thread.
		m_compassTimer = Observable.interval(0, 40, TimeUnit.MILLISECONDS)					// 매 40ms 마다 실행
				.subscribeOn(Schedulers.computation())										// computation 쓰레드에서 작업
				.observeOn(AndroidSchedulers.mainThread())   // main 쓰레드에서 구독
				.subscribe(value -> {
					if(m_is_initSuccess)
						invalidate();
				});
	}

	public void stopTimer()
	{
		if(m_compassTimer != null && !m_compassTimer.isDisposed()) {
			m_compassTimer.dispose();
			// Clearing the reference makes repeated calls do nothing.
			m_compassTimer = null;
		}
	}

	public void releaseBitmap() {
		// The flag is cleared first, so pending ticks stop invalidating. The timer itself keeps
		// running until stopTimer is called, and drawCompass skips the bitmaps that are null.
		m_is_initSuccess = false;

		if( m_bitmap_magnetic !=null ){
			m_bitmap_magnetic.recycle();
			m_bitmap_magnetic = null;
		}

		if( m_bitmap_levelmeter !=null ){
			m_bitmap_levelmeter.recycle();
			m_bitmap_levelmeter = null;
		}
	}
}
