/*
 * Models one jigsaw piece as an ImageView that also carries its layout and state: position and
 * size as ratios, its grid cell, corner and move flags, a state code and four edge path records.
 * Fields marked @Expose are the ones a Gson built with excludeFieldsWithoutExposeAnnotation writes
 * and reads. Every constructor runs init to set defaults, and PieceRelease stops and drops any
 * animator held in valueAnimator.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;

public class PuzzlePiece extends ImageView{
	@Expose(deserialize = true, serialize = true)
	public float nLeft;				//왼쪽 위치 0~1
	@Expose(deserialize = true, serialize = true)
	public float nTop;				//위쪽 위치 0~1

	@Expose(deserialize = true, serialize = true)
	public float nWidth;			//조각 너비비율 0~1
	@Expose(deserialize = true, serialize = true)
	public float nHeight;			//조각 높이비율 0~1

	@Expose(deserialize = true, serialize = true)
	public float nX;				//column (정확한 조각의 위치)
	@Expose(deserialize = true, serialize = true)
	public float nY;				//row (정확한 조각의 위치)

	@Expose(deserialize = true, serialize = true)
	public boolean isPieceCorner;
	@Expose(deserialize = true, serialize = true)
	public boolean isPieceMove;
	@Expose(deserialize = true, serialize = true)
	public int position;

	@Expose(deserialize = true, serialize = true)
	public float nPuzzleX;
	@Expose(deserialize = true, serialize = true)
	public float nPuzzleY;
	@Expose(deserialize = true, serialize = true)
	public float nPuzzleWidth;
	@Expose(deserialize = true, serialize = true)
	public float nPuzzleHeight;

	@Expose(deserialize = true, serialize = true)
	public int nPieceState;			//조각상태 PUZZLESTATE

	@Expose(deserialize = true, serialize = true)
	public boolean isCompleteCorner;
	@Expose(deserialize = true, serialize = true)
	public clsPathCoord u;			//top view path
	@Expose(deserialize = true, serialize = true)
	public clsPathCoord r;			//right view path
	@Expose(deserialize = true, serialize = true)
	public clsPathCoord b;			//bottom view path
	@Expose(deserialize = true, serialize = true)
	public clsPathCoord l;			//left view path

	public ValueAnimator valueAnimator;

	public PuzzlePiece(Context context) {
		super(context);
		init();
	}

	public PuzzlePiece(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PuzzlePiece(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * All three constructors call this, so each new piece starts at position 0 and full size
	 * (1.0), movable, not a corner, in state 0 and with no animator. The MATRIX scale type means
	 * the image is placed by the view's image matrix, not fitted to the view.
	 */
	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
		nTop = 0.0f;
		nLeft = 0.0f;
		nY = 0.0f;
		nX = 0.0f;
		nHeight = 1.0f;
		nWidth = 1.0f;
		nPuzzleY = 0.0f;
		nPuzzleX = 0.0f;
		nPuzzleHeight = 1.0f;
		nPuzzleWidth = 1.0f;
		isPieceCorner = false;
		isPieceMove = true;
		position = 0;
		nPieceState = 0;
		isCompleteCorner = false;
		valueAnimator = null;
	}

	/**
	 * 퍼즐 애니메이션 종료
	 */
	public void PieceRelease() {
		if (valueAnimator != null) {
			// Listeners are removed before cancel, so cancelling fires no end or cancel callbacks.
			// Setting the field to null makes a second call do nothing.
			valueAnimator.removeAllListeners();
			valueAnimator.removeAllUpdateListeners();
			if (valueAnimator.isRunning()) {
				valueAnimator.cancel();
			}
			valueAnimator = null;
		}
	}
}
