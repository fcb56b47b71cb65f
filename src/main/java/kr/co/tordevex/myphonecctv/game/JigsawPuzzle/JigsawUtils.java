package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.apache.commons.io.FilenameUtils;

public class JigsawUtils {

	/**
	 * app private 저장 디렉토리 가져오기
	 * @param subFolder 폴더명
	 */
	@SuppressLint("DefaultLocale")
	public static String getLocalImagePath(String subFolder) {
		String ret = "";
		// With an empty subFolder the format has one %s, and String.format ignores the unused extra
		// argument.
		String format = TextUtils.isEmpty(subFolder) ? "%s/JigsawPuzzle" : "%s/JigsawPuzzle/%s";

		try {
			ParentActivity mActivity = AppApplication.getCurrentActivity();
			if (mActivity != null) {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					// Uses the app's external files directory while external storage is mounted,
					// and internal storage otherwise.
					ret = String.format(format, mActivity.getApplicationContext().getExternalFilesDir(null), subFolder);
				} else {
					ret = String.format(format, mActivity.getApplicationContext().getFilesDir(), subFolder);
				}
			}
		} catch (Exception e) {}

		// ret stays "" when there is no current activity or a lookup throws, so nothing is created
		// and "" is returned. Otherwise the whole path, including subFolder, is created as a
		// directory.
		if (ret.contains("JigsawPuzzle")) {
			try {
				File folder = new File(ret);
				if (!folder.exists()) {
					folder.mkdirs();
				}
			} catch (Exception e) {}
		}

		return ret;
	}

	/**
	 * 풀패스 이미지 파일명 반환
	 * @param filename 이미지 또는 디렉토리
	 */
	@SuppressLint("DefaultLocale")
	public static String getFullPathFileName(String filename, String folder) {
		// Asset paths are returned unchanged. Anything else gets the local folder prefix. filename
		// must not be null.
		return !filename.contains("android_asset")
				? String.format("%s/%s", getLocalImagePath(folder), filename) : filename;
	}

	/**
	 * 번들 문자열 데이터 읽기
	 * @param arg 번들 데이터
	 * @param key 키값
	 * @return 번들 데이터
	 */
	public static String getBundleString(Bundle arg, String key) {
		return arg != null ? arg.getString(key, "") : "";
	}

	/**
	 * 번들 정수 데이터 읽기
	 * @param arg 번들 데이터
	 * @param key 키값
	 * @return 번들 데이터
	 */
	public static int getBundleInt(Bundle arg, String key) {
		return arg != null ? arg.getInt(key, 0) : 0;
	}

	/**
	 * 판정된 난이도에 따라 퍼즐조각 수를 반환한다.
	 * @param data 퍼즐조각수 목록
	 * @param diff 난이도 0~N
	 * @return 퍼즐조각 수
	 */
	public static int getJigsawItemNumber(List<Integer> data, int diff) {
		if (data != null) {
			int count = data.size();
			if (count > 0) {
				// diff wraps around the list. For example, with 3 entries, diff 4 picks index 1. A
				// null or empty list gives 36.
				return data.get(diff % count);
			}
		}
		return 36;
	}

	/**
	 * 비트맵 메모리 해제
	 * @param bitmap 비트맵
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * 뷰에 설정한 비트맵 이미지 메모리 해제
	 * @param image 이미지
	 */
	public static void recycleDefaultImage(ImageView image) {
		if (image != null) {
			Drawable drawable = image.getDrawable();
			// The drawable is detached first so the view never draws a recycled bitmap.
			image.setImageDrawable(null);

			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				if (!bitmapDrawable.getBitmap().isRecycled()) {
					bitmapDrawable.getBitmap().recycle();
				}
			}
		}
	}

	/**
	 * 원본 drawable 이미지를 정사각형 이미지로 변환한다.
	 * @param context 컨텍스트
	 * @param original 원본 drawable
	 * @param size 조각 이미지 크기
	 * @return 변환된 drawable 이미지
	 */
	public static Drawable resizeDrawable(Context context, Drawable original, int size) {
		Drawable resizeable = null;

		try {
			// A drawable that is not a BitmapDrawable fails the cast and yields null. The aspect
			// ratio is not kept; the result is always size x size.
			Bitmap bitmap = ((BitmapDrawable) original).getBitmap();
			if (bitmap != null) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
				if (scaledBitmap != null) {
					resizeable = new BitmapDrawable(context.getResources(), scaledBitmap);
				}
			}
		} catch (Exception e) {}

		return resizeable;
	}

	/**
	 * 비트맵 색상 변경
	 * @param context 컨텍스트
	 * @param resId 이미지 리소스 아이디
	 * @param color 변경할 색상
	 */
	public static BitmapDrawable changeBitmapColor(Context context, int resId, int color) {
		BitmapDrawable bitmapDrawable = null;

		try {
			Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if (originalBitmap != null) {
				// A mutable copy is needed because Canvas can only draw into a mutable bitmap. The
				// decoded original is recycled once copied.
				Bitmap changeableBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
				if (changeableBitmap != null) {
					Paint paint = new Paint();
					// Each channel is multiplied by the matching channel of color (out of 255),
					// then 1 is added.
					LightingColorFilter colorFilter = new LightingColorFilter(color, 1);
					paint.setColorFilter(colorFilter);

					bitmapDrawable = new BitmapDrawable(context.getResources(), changeableBitmap);
					// The bitmap is drawn onto itself through the filter, tinting it in place.
					Canvas canvas = new Canvas(bitmapDrawable.getBitmap());
					canvas.drawBitmap(bitmapDrawable.getBitmap(), 0, 0, paint);
					bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				originalBitmap.recycle();
			}
		} catch (Exception e) {}

		return bitmapDrawable;
	}

	/**
	 * 모양(Path)와 같은 엠보싱 이미지를 그려서 비트맵 제작
	 * @param radius 엠보싱 크기, radius 값이 0이면 입체감을 주지 못한다.
	 * @param color 엠보싱 색상
	 * @param path 엠보싱 모양
	 * @param width 엠보싱 너비
	 * @param height 엠보싱 높이
	 */
	public static Bitmap createShadowEmbossMask(float radius, int color, Path path, float width, float height) {
		// width and height must round to at least 1, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(Math.round(width), Math.round(height), Bitmap.Config.ARGB_8888);
		if (bitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawPath(path, paint);

			// The second draw erases (DST_OUT) where the shifted copy overlaps the first fill, so
			// only an embossed rim of the first fill is left.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setMaskFilter(new EmbossMaskFilter(new float[] {1, 1, 1}, 0.5f, 1, 1));

			// A copy is offset so the caller's path is left unchanged.
			Path p = new Path(path);
			p.offset(radius, radius);

			canvas.drawPath(p, paint);
		}
		return bitmap;
	}

	/// 파일 저장 영역
	public static final String SAVE_PERCENT_FILENAME	= "puzzle_percent.dat"; 	//퍼센트 저장용 파일명

	/**
	 * 퍼즐별 로딩 퍼센트 파일 불러오기
	 */
	public static clsSavePercent getFileLoadPercent() {
		// A missing or unreadable file, or bad Base64 or JSON, leaves this empty default.
		clsSavePercent resultData = new clsSavePercent();
		FileInputStream fis = null;
		try {
			@SuppressLint("DefaultLocale") String fullFilename = String.format("%s/%s",
					getLocalImagePath(""), SAVE_PERCENT_FILENAME);
			File fp = new File(fullFilename);
			fis = new FileInputStream(fp);
			// available() is taken as the file size, and the whole file is read in one call.
			int readcount = fis.available();
			if (readcount > 0) {
				byte[] buffer = new byte[readcount];
				fis.read(buffer);
				String strData = new String(buffer);
				if(!TextUtils.isEmpty(strData)) {
					strData = Utils.base64Decode(strData);
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					resultData = gson.fromJson(strData, clsSavePercent.class);
				}
			}
		} catch (Exception e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
		}

		// data is never null when returned.
		if (resultData.data == null) {
			resultData.data = new ArrayList<>();
		}

		return resultData;
	}

	/**
	 * 퍼즐별 로딩 퍼센트 파일 저장
	 */
	public static void setFileSavePercent(clsSavePercent data) {
		// A null or empty list is not written, so any existing file keeps its older content.
		if (data == null || data.data == null) return;
		if (data.data.size() <= 0) return;

		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String str = gson.toJson(data);
		// The stored file is Base64 text of JSON holding only @Expose fields.
		str = Utils.base64Encoding(str);

		try {
			@SuppressLint("DefaultLocale") String fullFilename = String.format("%s/%s",
					getLocalImagePath(""), SAVE_PERCENT_FILENAME);
			// FileWriter replaces the whole file.
			try (FileWriter fw = new FileWriter(fullFilename)) {
				fw.write(str);
				fw.flush();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 퍼즐 로딩 파일 불러오기
	 */
	public static clsSavePuzzle getFileLoadPuzzle(String filename) {
		clsSavePuzzle resultData = new clsSavePuzzle();
		FileInputStream fis = null;

		try {
			// Only the base name is used, e.g. "a/b/cat.jpg" becomes "cat.dat". Puzzles sharing a
			// base name share one save file.
			String saveFilename = String.format("%s.dat", FilenameUtils.getBaseName(filename));
			@SuppressLint("DefaultLocale") String fullFilename = String.format("%s/%s",
					getLocalImagePath(""), saveFilename);
			File fp = new File(fullFilename);
			fis = new FileInputStream(fp);
			int readcount = fis.available();
			if (readcount > 0) {
				byte[] buffer = new byte[readcount];
				fis.read(buffer);
				String strData = new String(buffer);
				if(!TextUtils.isEmpty(strData)) {
					strData = Utils.base64Decode(strData);
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					resultData = gson.fromJson(strData, clsSavePuzzle.class);
				}
			}
		} catch (Exception e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
		}

		// Both lists are non-null on return.
		if (resultData.data == null) {
			resultData.data = new ArrayList<>();
		}
		if (resultData.item == null) {
			resultData.item = new ArrayList<>();
		}
		return resultData;
	}

	/**
	 * 퍼즐 로딩 파일 저장
	 * @param filename 파일명
	 * @param data 로딩데이터
	 */
	public static void setFileSavePuzzle(String filename, clsSavePuzzle data) {
		if (data == null || data.data == null) return;
		if (data.data.size() <= 0) return;

		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String str = gson.toJson(data);
		str = Utils.base64Encoding(str);

		try {
			String saveFilename = String.format("%s.dat", FilenameUtils.getBaseName(filename));
			@SuppressLint("DefaultLocale") String fullFilename = String.format("%s/%s",
					getLocalImagePath(""), saveFilename);
			try (FileWriter fw = new FileWriter(fullFilename)) {
				fw.write(str);
				fw.flush();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 퍼즐 로딩 파일 삭제
	 * @param filename 파일명
	 */
	public static void delFilePuzzle(String filename) {
		try {
			String saveFilename = String.format("%s.dat", FilenameUtils.getBaseName(filename));
			@SuppressLint("DefaultLocale") String fullFilename = String.format("%s/%s",
					getLocalImagePath(""), saveFilename);
			File file = new File(fullFilename);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 하이라이트 효과 (원본색 -> 밝은색 -> 원본색) 순으로 변화되면서 퍼즐의 특정 부분을 강조한다.
	 * @param drawable 이미지
	 * @param duration 전체 애니메이션 시간(ms)
	 * @param startDelay 시작 딜레이 시간(ms)
	 * @param addColor 원본색에 더해지는 최대 색상 값
	 */
	public static void startColorAnimation(final Drawable drawable, int duration, int startDelay, int addColor) {
		if (drawable != null) {
			ValueAnimator animation = new ValueAnimator();
			// ArgbEvaluator treats the ints as ARGB colors and interpolates each channel 0 → addColor
			// → 0. For example, addColor 0x00404040 peaks at adding 0x40 to R, G and B.
			animation.setIntValues(0, addColor, 0);
			animation.setEvaluator(new ArgbEvaluator());
			animation.addUpdateListener(animationValue -> {
				Integer value = (Integer) animationValue.getAnimatedValue();
				// A white multiplier keeps the original colors, and value is only added on top.
				LightingColorFilter colorFilter = new LightingColorFilter(0xFFFFFFFF, value);
				drawable.setColorFilter(colorFilter);
			});
			animation.setDuration(duration);
			animation.setStartDelay(startDelay);
			animation.start();
		}
	}

	/**
	 * 크기 변화 효과 [ 원본크기 -> (원본크기 x 배율) -> 원본크기 ] 순으로 이미지 크기가 변화한다.
	 * @param view 타겟 뷰
	 * @param duration 절반시간, 전체시간은 (duration x 2) 이다.
	 * @param startDelay 시작 딜레이 시간(ms)
	 * @param scale 원본이미지대비 크기변화 배율
	 */
	public static void startScaleAnimation(final View view, int duration, int startDelay, float scale) {
		ObjectAnimator animation =
				ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("scaleX", scale),
						PropertyValuesHolder.ofFloat("scaleY", scale));
		// REVERSE with one repeat goes to scale and back to the scale at start. Total time is 2 x
		// duration plus the start delay.
		animation.setRepeatMode(ObjectAnimator.REVERSE);
		animation.setRepeatCount(1);
		animation.setDuration(duration);
		animation.setStartDelay(startDelay);
		animation.start();
	}

	/**
	 * 36 numbers read as 18 (x, y) points on a 0..100 edge.
	 */
	private static final float[] nPathCoord = { 0, 0, 27, 10, 43, 10, 46, 9, 43, 5, 37, -5, 37, -5, 27, -20, 50, -20, 54, -20, 71, -20, 63, -5, 61, 0, 52, 10, 58, 10, 61, 10, 71, 10, 100, 0 };

	/**
	 * 큐빅 베지에 곡선 그리기용 좌표관리
	 * @param direction 조각 방향 (0:상단, 1:우단, 2:하단, 3:좌단)
	 * @param x 조각 시작 X 좌표 위치
	 * @param scalex X축 비율
	 * @param y 조각 시작 Y 좌표 위치
	 * @param scaley Y축 비율
	 * @param flip 탭 방향 (1:볼록, -1:오목, 0:평평)
	 * @param coords 계산된 좌표를 담을 배열 (18개)
	 */
	public static void setPathCoords(int direction, float x, float scalex, float y, float scaley, int flip, PointF[] coords) {
		// Directions 1 and 3 swap the table's x and y. Directions 2 and 3 run the edge backwards,
		// so the four edges chain around a piece. flip scales the sideways offset, and 0 gives a
		// straight edge. With scalex = pw/100, the edge spans from x to x + pw.
		try {
			switch (direction) {
				case 0: { //위 방향
					for (int i = 0; i < 18; i++) {
						float temp_x = getPieceScaleX(nPathCoord[i * 2 + 0], scalex);
						float temp_y = getPieceScaleY(nPathCoord[i * 2 + 1], scaley);
						coords[i] = new PointF(x + temp_x, y + (temp_y * flip));
					}
				}
				break;
				case 1: { //우측 방향
					for (int i = 0; i < 18; i++) {
						float temp_x = getPieceScaleX(nPathCoord[i * 2 + 1], scalex);
						float temp_y = getPieceScaleY(nPathCoord[i * 2 + 0], scaley);
						coords[i] = new PointF(x - (temp_x * flip), y + temp_y);
					}
				}
				break;
				case 2: { //아래 방향 (위쪽 좌표를 사용하므로, 별도좌표가 필요하지 않다.)
					for (int i = 0; i < 18; i++) {
						float temp_x = getPieceScaleX(nPathCoord[i * 2 + 0], scalex);
						float temp_y = getPieceScaleY(nPathCoord[i * 2 + 1], scaley);
						coords[i] = new PointF(x - temp_x, y - (temp_y * flip));
					}
				}
				break;
				case 3: { //좌측 방향
					for (int i = 0; i < 18; i++) {
						float temp_x = getPieceScaleX(nPathCoord[i * 2 + 1], scalex);
						float temp_y = getPieceScaleY(nPathCoord[i * 2 + 0], scaley);
						coords[i] = new PointF(x + (temp_x * flip), y - temp_y);
					}
				}
				break;
			}
		} catch (Exception e) {
			// (-1, -1) is the stop marker that setPathBezierSegment checks.
			for (int i = 0; i < 18; i++) {
				coords[i] = new PointF(-1, -1);
			}
		}
	}

	/**
	 * 베지에 곡선 그리기
	 * @param path 베지에 곡선을 그릴 패스의 클래스 객체
	 * @param coords 베지에 곡선 좌표 (setPathCoords() 에서 T형에 따른 위치 정보를 얻은 후 사용한다.)
	 */
	public static void setPathBezierSegment(Path path, PointF[] coords) {
		int coords_len = coords.length;
		// Consumes 3 points per cubic, so the length must be a multiple of 3 (18 points give 6
		// curves). Drawing stops at the first (-1, -1) point.
		for (int i = 0; i < coords_len; i = i + 3) {
			if (coords[i].x == -1 && coords[i].y == -1) break;
			// The first point is joined with a line from wherever the path currently ends.
			if (i == 0 || i == 17) path.lineTo(coords[i].x, coords[i].y);
			path.cubicTo(coords[i].x, coords[i].y, coords[i + 1].x, coords[i + 1].y, coords[i + 2].x, coords[i + 2].y);
		}
	}

	/**
	 * 베지에 곡선너비 비율
	 * @param val 원본 비율
	 * @param scale 크기조절 비율
	 */
	public static float getPieceScaleX(float val, float scale) {
		return val * scale;
	}

	/**
	 * 베지에 곡선높이 비율
	 * @param val 원본 비율
	 * @param scale 크기조절 비율
	 */
	public static float getPieceScaleY(float val, float scale) {
		return val * scale;
	}

	/**
	 * Shared buffers avoid allocation per call, so calls must not overlap across threads.
	 */
	private static final Rect m_rt_out = new Rect();
	private static final int[] m_arr_location = new int[2];

	/**
	 * 퍼즐 조각이 이동 가능한 보드안에 있는가?
	 * @param view 대상객체
	 * @param x 대상객체의 x 좌표
	 * @param y 대상객체의 y 좌표
	 * @return 조각이 보드안에 있으면 true, 보드 밖이면 false 반환
	 */
	public static boolean isViewInBounds(View view, int x, int y) {
		boolean result = false;
		if (view != null) {
			view.getDrawingRect(m_rt_out);
			// The right edge is pushed out by 10000 px, so in practice only the left, top and
			// bottom limits apply.
			m_rt_out.right += 10000;
			view.getLocationOnScreen(m_arr_location);
			m_rt_out.offset(m_arr_location[0], m_arr_location[1]);
			result = m_rt_out.contains(x, y);
		}
		return result;
	}

	/**
	 * 목표 이미지영역으로 퍼즐 조각 나누기 (선그리기)
	 * (최소) 2 x 2 = 4개의 조각으로 이미지를 나눈다.
	 * @param view 대상객체
	 * @param srcBitmap 소스 이미지
	 * @param numberOfPieces 퍼즐조각 수
	 */
	public static void setSplitPuzzleImage(ImageView view, Bitmap srcBitmap, int numberOfPieces) {
		if (view == null || srcBitmap == null) return;

		// The grid side is floor(sqrt(n)), with a minimum of 2. For example, 30 pieces become 5x5
		// = 25 and 3 become 2x2.
		int row_size = (int) Math.sqrt(numberOfPieces);
		if (row_size < 2) row_size = 2;

		int col_size = row_size;
		clsPuzzleDirection[] directions = new clsPuzzleDirection[row_size * col_size];
		int view_width = srcBitmap.getWidth();
		int view_height = srcBitmap.getHeight();

		// If the view already holds a bitmap, its size is used. It must not exceed srcBitmap, or
		// createBitmap throws.
		BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
		if (drawable != null) {
			view_width = drawable.getBitmap().getWidth();
			view_height = drawable.getBitmap().getHeight();
		}

		Bitmap bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, view_width, view_height);
		if (bitmap == null) return;

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		float pw_pos = 0;
		float ph_pos = 0;
		// temp_ppw maps the 0..100 table onto one piece. For example, 600 px and 3 columns give pw
		// 200, temp_ppw 2, temp_px1 40 and temp_px2 200.
		float pw = (float) view_width / row_size;
		float ph = (float) view_height / col_size;
		float temp_ppw = pw / 100.0f;
		float temp_pph = ph / 100.0f;
		float temp_px1 = getPieceScaleX(20, temp_ppw);
		float temp_px2 = getPieceScaleX(100, temp_ppw);
		float temp_py1 = getPieceScaleY(20, temp_pph);
		float temp_py2 = getPieceScaleY(100, temp_pph);

		Path path = new Path();
		PointF[] coords = new PointF[18];

		Random rand_value = new Random();
		int[] rand_type = { PuzzleType.Tab, PuzzleType.Blank };
		int index = 0;

		for (int col = 0; col < col_size; col++) {
			pw_pos = 0;
			for (int row = 0; row < row_size; row++) {
				int tab_units_x = 20;
				if (row > 0 && row < row_size - 1) tab_units_x += 20;
				int tab_units_y = 20;
				if (col > 0 && col < col_size - 1) tab_units_y += 20;

				int pos_x = (int) getPieceScaleX(tab_units_x, temp_ppw);
				int pos_y = (int) getPieceScaleY(tab_units_y, temp_pph);
				// Cancels the temp_px1 margin used for row > 0. In the 600 px, 3-column case, row
				// 1 gives pw_pos = 200 - 80 = 120 and pos_sx = 40 + 120 = 160, and the path starts
				// 40 further in, at 200 = pw.
				if (row == 1) {
					pw_pos -= pos_x;
				}

				if (col == 1) {
					// Reassigned rather than accumulated, so every piece in column 1 gets the same
					// start.
					ph_pos = ph - pos_y;
				}

				// Pieces are stored row-major.
				index = col * row_size + row;

				// 타입 설정
				clsPuzzleDirection direction = new clsPuzzleDirection();
				directions[index] = direction;
				if (col != 0) {
					// Touching edges get opposite signs so they interlock. Outer edges keep the
					// clsPuzzleDirection default.
					directions[index].nTypeUpper = directions[(col - 1) * row_size + row].nTypeBottom * -1;
				}
				if (row != row_size - 1) {
					directions[index].nTypeRight = rand_type[rand_value.nextInt(2)];
				}
				if (col != col_size - 1) {
					directions[index].nTypeBottom = rand_type[rand_value.nextInt(2)];
				}
				if (row != 0) {
					directions[index].nTypeLeft = directions[index - 1].nTypeRight * -1;
				}

				float pos_sx = row > 0 && row_size > 2 ? (int) temp_px1 + pw_pos : pw_pos;
				float pos_sy = col > 0 && col_size > 2 ? (int) temp_py1 + ph_pos : ph_pos;

				// 모양 만들기
				path.reset();

				float pos_px = row > 0 ? temp_px1 + 0 : 0;
				float pos_py = col > 0 ? temp_py1 + 0 : 0;
				setPathCoords(0, pos_px, temp_ppw, pos_py, temp_pph, directions[index].nTypeUpper, coords);
				path.moveTo(coords[0].x, coords[0].y);
				setPathBezierSegment(path, coords);

				pos_px = row > 0 ? temp_px2 + temp_px1 : temp_px2;
				pos_py = col > 0 ? temp_py1 + 0 : 0;
				setPathCoords(1, pos_px, temp_ppw, pos_py, temp_pph, directions[index].nTypeRight, coords);
				setPathBezierSegment(path, coords);

				pos_px = row > 0 ? temp_px2 + temp_px1 : temp_px2;
				pos_py = col > 0 ? temp_py2 + temp_py1 : temp_py2;
				setPathCoords(2, pos_px, temp_ppw, pos_py, temp_pph, directions[index].nTypeBottom, coords);
				setPathBezierSegment(path, coords);

				pos_px = row > 0 ? temp_px1 + 0 : 0;
				pos_py = col > 0 ? temp_py2 + temp_py1 : temp_py2;
				setPathCoords(3, pos_px, temp_ppw, pos_py, temp_pph, directions[index].nTypeLeft, coords);
				setPathBezierSegment(path, coords);

				path.close();
				// Only white 2 px outlines are drawn; the image is not cut.
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xFFFFFFFF);
				// The shape is built near the origin and then moved to the piece's spot.
				path.offset(pos_sx, pos_sy);
				canvas.drawPath(path, paint);

				pw_pos += pw;
			}
			ph_pos += ph;
		}

		view.setImageBitmap(bitmap);
	}
}
