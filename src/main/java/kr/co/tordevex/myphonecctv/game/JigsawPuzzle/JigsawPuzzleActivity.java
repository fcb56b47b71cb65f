/*
 * Runs a jigsaw puzzle screen. It loads an image through Glide at the laid-out size of iv_puzzle,
 * then on a background thread cuts it into piece views: a new random split, or a layout rebuilt
 * from the saved file. The pieces go onto the board, and the ones not yet placed are listed in a
 * RecyclerView tray. onTouch drags pieces on the board and RecyclerItemTouchListener drags them
 * out of the tray; both share m_nTouchPosition, the selection indices and the grip offset, and
 * move pieces between tray (nPieceState 0) and board (1). A piece dropped near its target is
 * locked by endPuzzleItem, and checkGameOver ends the corner stage and then the game. appFinish
 * saves progress and layout before closing.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;
import kr.co.tordevex.myphonecctv.utilsmy.color.ColorPalette;
import kr.co.tordevex.myphonecctv.utilsmy.color.ColorViewAdapter;

public class JigsawPuzzleActivity extends ParentActivity implements View.OnTouchListener {
    /**
     * Holds the full source bitmap. It starts transparent, and both split methods read their
     * source from its drawable. Its bounds are the frame movePuzzleItem pulls pieces back into,
     * and its left/top offset every target nX/nY.
     */
    private ImageView m_iv_puzzle;

    /**
     * Every piece view, stored so that list index equals piece position (row-major, nCol * y + x).
     * The get(position) lookups here, in the tray listener and in loadSplitPuzzleImage rely on
     * that order, and this list is what savePieceFileData writes out.
     */
    private final List<PuzzlePiece> m_listPuzzlePiece = new ArrayList<>();
    /**
     * One tray entry per piece created, shuffled after a new split. Entries whose isItemBox is
     * true belong in the tray; checkItemBox rebuilds the adapter's list from this list, in this
     * list's order.
     */
    private final List<clsPuzzleItem> m_listPuzzleItem = new ArrayList<>();

    private RecyclerView m_rv_piece_items;

    /**
     * Becomes true when loading ends in any way (split done, split error, Glide failure or clear);
     * until then the line, image and corner toggles undo themselves.
     */
    private boolean m_isCompleteLoading;

    /**
     * Set once every corner piece is locked, either during play by checkGameOver or on restore.
     * After that the corner filter only shows a snackbar, and checkGameOver skips the corner
     * stage.
     */
    private boolean m_isCompleteCorner;
    /**
     * Guards the finish sequence in checkGameOver so the next button and end animations are added
     * only once.
     */
    private boolean m_isCompletePiece;

    /**
     * Position of the piece taken from the tray by the current touch, or -1 when the press missed
     * every row; onTouchEvent only drives a piece while this is above -1.
     */
    private int m_nItemMoveIndex = 0;
    /**
     * Adapter index that addPuzzleItem uses as the insert slot: the row under the finger, or the
     * item count to append at the end when no row is hit.
     */
    private int m_nItemSelectIndex = -1;
    /**
     * Adapter index of the entry being reordered inside the tray, -1 when none. dragPuzzleItem
     * replaces it with what moveFromTo returns, and every ACTION_UP clears it.
     */
    private int m_nItemDragIndex = -1;

    /**
     * Position of the board piece that onTouch is dragging, -1 when none. Only that piece follows
     * the finger, other presses are ignored, and the tray listener stays idle while it is set.
     */
    private int m_nTouchPosition = -1;

    /**
     * Offset from the scale-divided raw finger point to the piece's X/Y at press time. Moves
     * subtract it, so the piece keeps its grip point instead of jumping under the finger.
     */
    private float m_nXDelta;
    private float m_nYDelta;

    private String m_szImageFileName;
    /**
     * Requested piece count. A new split uses a square grid with side floor(sqrt(n)), at least 2;
     * for example 36 gives 6 x 6. A restore replaces it with the saved count. It also picks the
     * emboss depth and the zoom limit.
     */
    private int m_nPieceTotal;
    /**
     * -1 starts a new random split; any other value restores the saved layout for
     * m_szImageFileName.
     */
    private int m_nPiecePercent;
    /**
     * Edge length passed to Glide's override for both width and height, default 1000; it is saved
     * with the progress record.
     */
    private int m_nImageOverride;

    /**
     * Count of pieces flagged corner (any side of type PuzzleType.None). The two counters below
     * hold locked pieces in total and locked corner pieces; checkGameOver compares them to decide
     * the stage.
     */
    private int m_nTotalCorner;
    private int m_nPieceTotalComplete;
    private int m_nPieceCornerComplete;

    /**
     * Zoomed container whose scaleX/scaleY are divided out of raw touch coordinates; it also
     * carries the tinted tile background.
     */
    private ConstraintLayout m_cl_puzzleboard;

    /**
     * Tray adapter; its item list is changed directly through getAdapterItems and then notified.
     */
    private final JigsawPuzzleAdapter m_jigsawPuzzleAdapter = new JigsawPuzzleAdapter();

    /**
     * Returns the adapter's own list, so callers that clear it or add to it change the tray and
     * must notify the adapter afterwards.
     */
    private List<clsPuzzleItem> getAdapterItems() {
        if(m_jigsawPuzzleAdapter != null)
            return m_jigsawPuzzleAdapter.getAdapterItems();

        return null;
    }

    /**
     * Item count, used as the append slot when a piece is dropped below the last tray row.
     */
    private int getAdapterItemCount() {
        if(m_jigsawPuzzleAdapter != null) return m_jigsawPuzzleAdapter.getItemCount();
        return 0;
    }



    /**
     * Reads the launch extras, builds the board background and toolbar toggles, then waits for the
     * first layout of iv_puzzle so its size is known before the image is loaded and split. When an
     * extra is missing the defaults are 6 pieces, -1 and 1000; without any intent the piece count
     * default is 36.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_jigsaw_puzzle);

        // Kept false until the load chain below finishes, which disables the line, image and
        // corner toggles in the meantime.
        m_isCompleteLoading = false;

        Intent _intent = getIntent();
        if(_intent != null) {
            m_szImageFileName = _intent.getStringExtra("imageFileName");
            m_nPieceTotal = _intent.getIntExtra("pieceTotal", 6);
            m_nPiecePercent = _intent.getIntExtra("nPercent", -1);
            m_nImageOverride = _intent.getIntExtra("nImageOverride", 1000);
        }
        else {
            m_szImageFileName = "";
            m_nPieceTotal = 36;
            m_nPiecePercent = -1;
            m_nImageOverride = 1000;
        }

        m_nTotalCorner = 0;
        m_nPieceTotalComplete = 0;
        m_nPieceCornerComplete = 0;

        m_iv_puzzle = findViewById(R.id.iv_puzzle);
        // Zero alpha keeps the full image hidden behind the pieces until the image toggle fades it
        // in.
        if(m_iv_puzzle != null) m_iv_puzzle.setAlpha(0.0f);

        m_cl_puzzleboard = findViewById(R.id.cl_puzzleboard);
        if(m_cl_puzzleboard != null) {
            // Tints the tile drawable with the stored colour, or white when none was chosen; if
            // JigsawUtils returns null the untinted pattern is used instead.
            int nBackgroundColor = Utils.getIntPref(getApplicationContext(), "jigsaw_bg_color", Color.WHITE);
            int nTileResource = R.drawable.jigsaw_patten_02;
            BitmapDrawable oBitmapDrawable = JigsawUtils.changeBitmapColor(getApplicationContext(), nTileResource, nBackgroundColor);
            if(oBitmapDrawable != null) {
                m_cl_puzzleboard.setBackground(oBitmapDrawable);
            }
            else m_cl_puzzleboard.setBackgroundResource(R.drawable.jigsaw_patten);
        }

        Button m_btn_back_jigsaw = findViewById(R.id.btn_back_jigsaw_main);
        if(m_btn_back_jigsaw != null) {
            // The on-screen back button is the way out, because onKeyDown consumes the hardware
            // key; appFinish saves progress before finishing.
            m_btn_back_jigsaw.setOnClickListener(v -> {
                appFinish();
            });
        }

        ToggleButton m_btn_jigsaw_keepscreen = findViewById(R.id.btn_jigsaw_keepscreen);
        RelativeLayout m_rl_layout = findViewById(R.id.rl_game_jigsaw_puzzle);
        // Keep-screen-on is applied to the root layout; when that layout is missing, the toggle
        // changes state but nothing else happens.
        if(m_btn_jigsaw_keepscreen != null) {
            m_btn_jigsaw_keepscreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(m_rl_layout != null) {
                    String szMsg = "";
                    if(isChecked) {
                        szMsg = getString(R.string.str_keepscreen_on);
                        m_rl_layout.setKeepScreenOn(true);
                        m_btn_jigsaw_keepscreen.setBackgroundResource(R.drawable.vector_brightness_low);
                    } else {
                        szMsg = getString(R.string.str_keepscreen_off);
                        m_rl_layout.setKeepScreenOn(false);
                        m_btn_jigsaw_keepscreen.setBackgroundResource(R.drawable.vector_brightness_auto);
                    }

                    Utils.ShowSnackbar(szMsg, Toast.LENGTH_SHORT);
                }
            });
        }

        ToggleButton m_btn_jigsaw_show_color = findViewById(R.id.btn_jigsaw_show_color);
        if(m_btn_jigsaw_show_color != null) {
            // The palette dialog opens on every state change of this toggle, when checking or
            // unchecking; the checked state itself is not used.
            m_btn_jigsaw_show_color.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(JigsawPuzzleActivity.this);
                View view = getLayoutInflater().inflate(R.layout.color_palette_layout, null);
                if(view != null) {
                    final RecyclerView rv_colorpalette = view.findViewById(R.id.rv_color_palette);
                    if (rv_colorpalette != null) {
                        // Five-column grid showing twenty fixed colour values.
                        rv_colorpalette.setLayoutManager(new GridLayoutManager(getApplicationContext(), 5));

                        ArrayList<ColorPalette> dataList = new ArrayList<>();
                        dataList.add(new ColorPalette(-14654801, false));
                        dataList.add(new ColorPalette(-10965321, false));
                        dataList.add(new ColorPalette(-740056, false));
                        dataList.add(new ColorPalette(-2277816, false));
                        dataList.add(new ColorPalette(-4224594, false));
                        dataList.add(new ColorPalette(-10712898, false));
                        dataList.add(new ColorPalette(-10896368, false));
                        dataList.add(new ColorPalette(-1544140, false));
                        dataList.add(new ColorPalette(-504764, false));
                        dataList.add(new ColorPalette(-7583749, false));
                        dataList.add(new ColorPalette(-11419154, false));
                        dataList.add(new ColorPalette(-7551917, false));
                        dataList.add(new ColorPalette(-4024195, false));
                        dataList.add(new ColorPalette(-3246217, false));
                        dataList.add(new ColorPalette(-12148, false));
                        dataList.add(new ColorPalette(-16737844, false));
                        dataList.add(new ColorPalette(-1, false));
                        dataList.add(new ColorPalette(-4144960, false));
                        dataList.add(new ColorPalette(-8355712, false));
                        dataList.add(new ColorPalette(-367, false));

                        ColorViewAdapter colorViewAdapter = new ColorViewAdapter(dataList);
                        rv_colorpalette.setAdapter(colorViewAdapter);
                    }

                    builder.setView(view);

                    // OK applies only when the adapter reports a selected position above -1. The
                    // colour is first stored in the jigsaw_bg_color preference, so the next
                    // onCreate starts with it.
                    builder.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> {
                        dialog.dismiss();

                        if(rv_colorpalette == null) return;
                        ColorViewAdapter colorViewAdapter = (ColorViewAdapter) rv_colorpalette.getAdapter();
                        if(colorViewAdapter == null || colorViewAdapter.getColorPosition() <= -1 || m_cl_puzzleboard == null) return;

                        int color = colorViewAdapter.getColorSelected();
                        int tileResource = R.drawable.jigsaw_patten_02;
                        Utils.setIntPref(getApplicationContext(), "jigsaw_bg_color", color);
                        BitmapDrawable bitmapDrawable = JigsawUtils.changeBitmapColor(getApplicationContext(), tileResource, color);
                        if(bitmapDrawable != null) {
                            m_cl_puzzleboard.setBackground(bitmapDrawable);
                        }
                        else m_cl_puzzleboard.setBackgroundResource(R.drawable.jigsaw_patten);
                    });
                }

                builder.setNeutralButton(R.string.str_close, (dialog, which) -> {
                    dialog.dismiss();
                });
                // Not cancelable, so the dialog closes only through OK or Close.
                builder.setCancelable(false);
                builder.setTitle(R.string.colorpicker_dialog_title);
                builder.show();
            });
        }

        ToggleButton m_btn_jigsaw_show_line = findViewById(R.id.btn_jigsaw_show_line);
        if(m_btn_jigsaw_show_line != null) {
            m_btn_jigsaw_show_line.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Before loading completes the toggle is forced back off. The nested listener call
                // sees isChecked false and hits this guard again; since the button is already
                // unchecked, it stops there.
                if(!m_isCompleteLoading) {
                    m_btn_jigsaw_show_line.setChecked(false);
                    return;
                }

                if(isChecked) {
                    m_btn_jigsaw_show_line.setBackgroundResource(R.drawable.vector_photo_grid_on);
                } else {
                    m_btn_jigsaw_show_line.setBackgroundResource(R.drawable.vector_photo_grid_off);
                }

                // Draws or clears the outline overlay on iv_board.
                showPuzzleLine(isChecked);
            });
        }

        ToggleButton m_btn_jigsaw_show_image = findViewById(R.id.btn_jigsaw_show_image);
        if(m_btn_jigsaw_show_image != null) {
            m_btn_jigsaw_show_image.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(!m_isCompleteLoading) {
                    m_btn_jigsaw_show_image.setChecked(false);
                    return;
                }

                // Showing the image hides the whole piece layer and fades the full picture in over
                // 1000 ms; unchecking shows the pieces again and fades the picture out.
                RelativeLayout m_rl_puzzle_layout = findViewById(R.id.rl_puzzle_layout);
                if(m_iv_puzzle != null && m_rl_puzzle_layout != null) {
                    if(isChecked) {
                        m_rl_puzzle_layout.setVisibility(View.INVISIBLE);

                        m_btn_jigsaw_show_image.setBackgroundTintList(ColorStateList.valueOf(0xFF69B00B));
                        m_iv_puzzle.animate()
                                .alpha(1.0f)
                                .setDuration(1000);
                    }
                    else {
                        m_rl_puzzle_layout.setVisibility(View.VISIBLE);

                        m_btn_jigsaw_show_image.setBackgroundTintList(ColorStateList.valueOf(0xFFBCBCBC));
                        m_iv_puzzle.animate()
                                .alpha(0.0f)
                                .setDuration(1000);
                    }

                }
            });
        }

        ToggleButton m_btn_jigsaw_show_corner = findViewById(R.id.btn_jigsaw_show_corner);
        if(m_btn_jigsaw_show_corner != null) {
            m_btn_jigsaw_show_corner.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(!m_isCompleteLoading) {
                    m_btn_jigsaw_show_corner.setChecked(false);
                    return;
                }

                // After the corner stage is done, the filter is refused with a message; by then
                // checkGameOver has already restored the full tray.
                if(m_isCompleteCorner) {
                    Utils.ShowSnackbar(R.string.str_complete_corner_already, Toast.LENGTH_SHORT);
                    return;
                }

                if(isChecked) {
                    m_btn_jigsaw_show_corner.setBackgroundTintList(ColorStateList.valueOf(0xFF69B00B));
                }
                else {
                    m_btn_jigsaw_show_corner.setBackgroundTintList(ColorStateList.valueOf(0xFFBCBCBC));
                }

                // Checked limits the tray and the board to corner pieces; unchecked restores
                // everything.
                checkItemBox(isChecked);
            });
        }

        if(m_iv_puzzle != null) {
            // The loading dialog stays up until one of the Glide or split callbacks below
            // dismisses it.
            final Dialog _alertDialog = Utils.ShowAlertLoading(true, getString(R.string.str_jigsaw_loading));

            m_iv_puzzle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the load runs once, on the first layout pass, when
                    // getWidth/getHeight already hold the laid-out size.
                    m_iv_puzzle.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Centre-cropped to override x override with both caches off, so each start
                    // decodes the image file again.
                    RequestOptions options = new RequestOptions()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .override(m_nImageOverride, m_nImageOverride);

                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(JigsawUtils.getFullPathFileName(m_szImageFileName, "images"))
                            .apply(options)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    // Set on the ImageView before splitting, because both split
                                    // methods read the source bitmap back from its drawable.
                                    m_iv_puzzle.setImageBitmap(resource);

                                    // Splitting runs on the computation scheduler. Any Throwable
                                    // inside is swallowed and 0 is still returned, so onSuccess
                                    // runs even after a failed split, with whatever pieces were
                                    // built up to then.
                                    Single.fromCallable(() -> {
                                        try {
                                            if(m_nPiecePercent == -1)
                                                createSplitPuzzleImage(m_iv_puzzle, m_nPieceTotal);
                                            else
                                                loadSplitPuzzleImage(m_iv_puzzle);
                                        } catch (Throwable ignored) { }

                                        return 0;
                                    })
                                    .subscribeOn(Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new DisposableSingleObserver<Integer>() {
                                        @Override
                                        public void onSuccess(@io.reactivex.rxjava3.annotations.NonNull Integer integer) {
                                            // Back on the main thread: the tray is filled from
                                            // m_listPuzzleItem, then every piece view is added to
                                            // the board.
                                            createBottomPuzzleItems();
                                            createPuzzleRelativeLayoutPosition();

                                            ZoomLayout zoomLayout = findViewById(R.id.zoomlayout);
                                            if(zoomLayout != null) {
                                                // Max zoom grows with the piece count; counts other
                                                // than those listed fall back to 2.0.
                                                zoomLayout.setImageSize(m_iv_puzzle.getWidth(), m_iv_puzzle.getHeight());

                                                switch (m_nPieceTotal) {
                                                    case 100: zoomLayout.setMaxZoom(2.0f); break;
                                                    case 144: zoomLayout.setMaxZoom(2.5f); break;
                                                    case 225: zoomLayout.setMaxZoom(3.0f); break;
                                                    case 400: zoomLayout.setMaxZoom(4.0f); break;
                                                    case 900: zoomLayout.setMaxZoom(4.5f); break;
                                                    case 1600: zoomLayout.setMaxZoom(5.0f); break;

                                                    default: zoomLayout.setMaxZoom(2.0f); break;
                                                }
                                            }

                                            // Marked complete only after the views exist, so the
                                            // toggles never act before the pieces are placed.
                                            m_isCompleteLoading = true;
                                            if (_alertDialog != null) _alertDialog.dismiss();
                                        }

                                        @Override
                                        public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                                            // An error still ends loading and closes the dialog;
                                            // no tray or pieces are set up on this path.
                                            m_isCompleteLoading = true;
                                            if (_alertDialog != null) _alertDialog.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    // A failed image load leaves the puzzle without pieces but
                                    // still releases the loading state and the dialog.
                                    m_isCompleteLoading = true;
                                    if (_alertDialog != null) _alertDialog.dismiss();
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    m_isCompleteLoading = true;
                                    if (_alertDialog != null) _alertDialog.dismiss();
                                }
                            });

                }
            });
        }
    }

    /**
     * Rebuilds the tray from m_listPuzzleItem in that list's order, then sets board visibility.
     * Checked: the tray holds only corner entries, non-corner pieces are hidden, and corner pieces
     * show unless they are in the tray. Unchecked: all tray entries return, and every piece not in
     * the tray shows. For example, a non-corner piece already on the board is hidden when checked
     * and shown again when unchecked.
     */
    private void checkItemBox(boolean p_bChecked) {
        List<clsPuzzleItem> listAdapterItem = getAdapterItems();
        if(listAdapterItem == null) return;

        listAdapterItem.clear();

        for(clsPuzzleItem puzzleItem : m_listPuzzleItem) {
            if(puzzleItem.isItemBox) {
                if(p_bChecked) {
                    if(puzzleItem.isCorner)
                        listAdapterItem.add(puzzleItem);
                }
                else listAdapterItem.add(puzzleItem);
            }
        }

        // The inner scans compare against the tray list just rebuilt, so a piece's visibility
        // depends on whether its position is in that list.
        for(PuzzlePiece p_puzzle : m_listPuzzlePiece) {
            if (p_bChecked) {
                if (p_puzzle.isPieceCorner) {
                    boolean isPuzzleHide = false;
                    for (clsPuzzleItem item : listAdapterItem) {
                        if (item.isItemBox && item.position == p_puzzle.position) {
                            p_puzzle.setVisibility(View.INVISIBLE);
                            isPuzzleHide = true;
                            break;
                        }
                    }

                    if(!isPuzzleHide) {
                        p_puzzle.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    p_puzzle.setVisibility(View.INVISIBLE);
                }
            }
            else {
                boolean isPuzzleHide = false;
                for (clsPuzzleItem item : listAdapterItem) {
                    if (item.isItemBox && item.position == p_puzzle.position) {
                        p_puzzle.setVisibility(View.INVISIBLE);
                        isPuzzleHide = true;
                        break;
                    }
                }

                if(!isPuzzleHide) {
                    p_puzzle.setVisibility(View.VISIBLE);
                }
            }
        }

        // One full refresh, because the list was replaced as a whole.
        if(m_jigsawPuzzleAdapter != null) m_jigsawPuzzleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the hardware back key is consumed; leaving goes through the back button
        if(keyCode == KeyEvent.KEYCODE_BACK) {
           Utils.ShowSnackbar(R.string.str_jigsaw_game_back, Toast.LENGTH_LONG);
           return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the progress record for this image, then the piece layout, and always finishes the
     * activity. Any exception while saving is swallowed and skips the rest of the saving.
     */
    private void appFinish() {
        try {
            clsSavePercent _savePercent = JigsawUtils.getFileLoadPercent();
            PuzzlePercent _savePuzzlePercent = null;
            for (PuzzlePercent p_SavePuzzlePercent: _savePercent.data) {
                if(p_SavePuzzlePercent.name.equals(m_szImageFileName)) {
                    _savePuzzlePercent = p_SavePuzzlePercent;
                    break;
                }
            }

            // Percent of locked pieces, capped at 100, and 0 when the total is not positive; for
            // example 18 of 36 gives 50.0.
            float dPercent;
            if(m_nPieceTotal > 0)
                dPercent = Math.min(100.0f, ((float)m_nPieceTotalComplete / (float)m_nPieceTotal) * 100.0f);
            else
                dPercent = 0.0f;

            // An existing record with the same file name is updated in place; otherwise a new one
            // is appended to the loaded list before that list is written back.
            if(_savePuzzlePercent != null) {
                _savePuzzlePercent.total = m_nPieceTotal;
                _savePuzzlePercent.override = m_nImageOverride;
                _savePuzzlePercent.percent = dPercent;
            } else {
                _savePuzzlePercent = new PuzzlePercent();
                _savePuzzlePercent.name = m_szImageFileName;
                _savePuzzlePercent.total = m_nPieceTotal;
                _savePuzzlePercent.override = m_nImageOverride;
                _savePuzzlePercent.percent = dPercent;
                _savePercent.data.add(_savePuzzlePercent);
            }

            JigsawUtils.setFileSavePercent(_savePercent);

            // The piece layout is saved after the percent file, so a failure here still leaves the
            // percent saved.
            savePieceFileData();
        }
        catch (Exception ignored) { }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the full image held by iv_puzzle.
        JigsawUtils.recycleDefaultImage(m_iv_puzzle);
    }

    /**
     * Builds the saved layout. The piece list is stored as it is, so its index-equals-position
     * order carries into the file that loadSplitPuzzleImage reads.
     */
    private void savePieceFileData() {
        clsSavePuzzle puzzle_data = new clsSavePuzzle();
        puzzle_data.count = m_nPieceTotal;
        puzzle_data.data = m_listPuzzlePiece;
        // Current on-screen X/Y go into nLeft/nTop, which loadSplitPuzzleImage passes back to
        // setX/setY.
        for (PuzzlePiece puzzle: m_listPuzzlePiece) {
            puzzle.nLeft = puzzle.getX();
            puzzle.nTop = puzzle.getY();
        }

        // Tray entries are written first, in their current tray order, then the remaining entries.
        // removeAll takes the tray entries out of m_listPuzzleItem itself; appFinish calls
        // finish() right after this.
        List<clsPuzzleItem> listAdapterItem = getAdapterItems();
        if(listAdapterItem != null) {
            puzzle_data.item = new ArrayList<>();
            puzzle_data.item.addAll(listAdapterItem);

            m_listPuzzleItem.removeAll(listAdapterItem);
            puzzle_data.item.addAll(m_listPuzzleItem);
        }

        JigsawUtils.setFileSavePuzzle(m_szImageFileName, puzzle_data);
    }

    /**
     * Attaches the tray listener, a vertical layout manager and the adapter, which initData fills
     * from m_listPuzzleItem.
     */
    private void createBottomPuzzleItems() {
        m_rv_piece_items = findViewById(R.id.rv_piece_items);
        if(m_rv_piece_items != null) {
            m_rv_piece_items.addOnItemTouchListener(new RecyclerItemTouchListener());

            LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);
            m_rv_piece_items.setLayoutManager(recyclerViewLayoutManager);

            m_jigsawPuzzleAdapter.initData(getApplicationContext(), m_listPuzzleItem);
            m_rv_piece_items.setAdapter(m_jigsawPuzzleAdapter);
        }
    }

    /**
     * Adds every piece view to rl_puzzle_layout. Only movable pieces get the touch listener, so
     * pieces restored as locked stay put; tray pieces (state 0) are hidden.
     */
    private void createPuzzleRelativeLayoutPosition() {
        RelativeLayout rl = findViewById(R.id.rl_puzzle_layout);
        for(PuzzlePiece puzzle: m_listPuzzlePiece) {
            if(rl != null) rl.addView(puzzle);

            if (puzzle.isPieceMove) {
                puzzle.setOnTouchListener(this);
            }

            if(puzzle.nPieceState == 0) {
                puzzle.setVisibility(View.INVISIBLE);
            }

            // A new game parks every piece at minus twice its size, off the top-left. A restore
            // parks only tray pieces there and leaves board pieces where loadSplitPuzzleImage
            // placed them.
            if(m_nPiecePercent == -1) {
                puzzle.setX(-(puzzle.nWidth * 2.0f));
                puzzle.setY(-(puzzle.nHeight * 2.0f));
            }
            else {
                if (puzzle.nPieceState == 0) {
                    puzzle.setX(-(puzzle.nWidth * 2.0f));
                    puzzle.setY(-(puzzle.nHeight * 2.0f));
                }
            }
        }
    }

    /**
     * Drags a board piece. Raw screen coordinates are divided by the board scale so they match the
     * piece's X/Y, while unscaled raw values are used to test whether the finger is over the tray.
     * It always returns true, so the piece keeps getting the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        PuzzlePiece puzzlePiece = (PuzzlePiece) view;
        if(!puzzlePiece.isPieceMove) return true;

        float nX = event.getRawX();
        float nY = event.getRawY();

        if(m_cl_puzzleboard != null) {
            nX = nX / m_cl_puzzleboard.getScaleX();
            nY = nY / m_cl_puzzleboard.getScaleY();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A press is refused while the piece's pull-back animation runs, since that
                // animator's update listener keeps setting X/Y.
                boolean bAnimPlay = false;
                if(puzzlePiece.valueAnimator != null && puzzlePiece.valueAnimator.isRunning()) {
                    bAnimPlay = true;
                }

                // Only one piece can be grabbed at a time; the grabbed one is raised above its
                // siblings and its grip offset is recorded.
                if (m_nTouchPosition == -1 && !bAnimPlay) {
                    m_nXDelta = nX - puzzlePiece.getX();
                    m_nYDelta = nY - puzzlePiece.getY();
                    puzzlePiece.bringToFront();
                    m_nTouchPosition = puzzlePiece.position;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                // Only the grabbed piece moves; the tray tests below run for every MOVE.
                if (m_nTouchPosition == puzzlePiece.position) {
                    puzzlePiece.setX(nX - m_nXDelta);
                    puzzlePiece.setY(nY - m_nYDelta);
                }

                int nRx = (int) event.getRawX();
                int nRy = (int) event.getRawY();

                // Over the tray, a board piece (state 1) is inserted at the row under the finger,
                // or at the end when no row is hit, and becomes a tray piece. A piece already in
                // the tray (state 0) is reordered by dragPuzzleItem.
                if (JigsawUtils.isViewInBounds(m_rv_piece_items, nRx, nRy)) {
                    if (puzzlePiece.nPieceState == 1) {
                        int childCount = m_rv_piece_items.getChildCount();
                        if(childCount > 0) {
                            View overView = null;
                            for(int idx = 0; idx < childCount; idx++) {
                                View childView = m_rv_piece_items.getChildAt(idx);
                                if(JigsawUtils.isViewInBounds(childView, nRx, nRy)) {
                                    overView = childView;
                                    break;
                                }
                            }

                            if (overView != null) {
                                m_nItemSelectIndex = m_rv_piece_items.getChildAdapterPosition(overView);
                            } else {
                                m_nItemSelectIndex = getAdapterItemCount();
                            }
                        }
                        else {
                            m_nItemSelectIndex = getAdapterItemCount();
                        }
                        m_nItemDragIndex = m_nItemSelectIndex;

                        addPuzzleItem(puzzlePiece);
                    }
                    else if (puzzlePiece.nPieceState == 0) {
                        dragPuzzleItem(m_rv_piece_items, nRy);
                    }
                }
                else {
                    // Leaving the tray with a tray piece puts it back on the board at the finger.
                    if (puzzlePiece.nPieceState == 0) {
                        removePuzzleItem(puzzlePiece);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                // Calling performClick on ACTION_UP is what Android's accessibility checks expect
                // from custom touch handling.
                view.performClick();

                // Releases the grab and ends reorder tracking. The piece is then pulled back into
                // the frame if it overhangs, and tested for snapping.
                if (m_nTouchPosition == puzzlePiece.position) m_nTouchPosition = -1;

                m_nItemDragIndex = -1;
                movePuzzleItem(m_iv_puzzle, puzzlePiece);
                endPuzzleItem(puzzlePiece);
            }
            break;
        }

        return true;
    }

    /**
     * Moves the dragged tray entry one slot when the finger passes beyond the row by more than its
     * pivot. Example with row top 100, bottom 200 and pivotY 50: touch 260 gives nViewY 160 and
     * nPivot 200 + 50 - 260 = -10, so the entry moves down one; touch 240 gives +10, so nothing
     * moves. Touch 40 gives nViewY -60 and nPivot 100 - 50 - 40 = 10, so the entry moves up one.
     */
    private void dragPuzzleItem(RecyclerView recyclerView, int nTouchY) {
        if(m_nItemDragIndex > -1 && m_jigsawPuzzleAdapter != null) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(m_nItemDragIndex);
            // A row scrolled out of view has no view holder; then no reorder happens.
            if(viewHolder == null) return;
            int nViewY = nTouchY - viewHolder.itemView.getTop();

            if(nViewY > 0) {
                int nPivot = (int) (viewHolder.itemView.getBottom() + viewHolder.itemView.getPivotY() - nTouchY);
                if(nPivot < 0) {
                    // moveFromTo returns the index the entry now occupies, and the next move
                    // continues from there.
                    m_nItemDragIndex = m_jigsawPuzzleAdapter.moveFromTo(m_nItemDragIndex,
                            (m_nItemDragIndex + 1));
                }
            }

            if(nViewY < 0) {
                int nPivot = (int) (viewHolder.itemView.getTop() - viewHolder.itemView.getPivotY() - nTouchY);
                if(nPivot > 0) {
                    m_nItemDragIndex = m_jigsawPuzzleAdapter.moveFromTo(m_nItemDragIndex,
                            (m_nItemDragIndex - 1));
                }
            }
        }
    }

    /**
     * Puts a board piece into the tray at m_nItemSelectIndex. Nothing happens if the tray already
     * holds that position or no entry exists for it. Otherwise the entry is flagged isItemBox, the
     * piece is hidden, and its state becomes 0.
     */
    private void addPuzzleItem(PuzzlePiece p_puzzle) {
        if(p_puzzle == null || m_jigsawPuzzleAdapter == null) return;
        if(m_jigsawPuzzleAdapter.isContainsItem(p_puzzle.position)) return;

        clsPuzzleItem puzzleItem = null;
        for(clsPuzzleItem item: m_listPuzzleItem) {
            if(item.position == p_puzzle.position) {
                item.isItemBox = true;
                puzzleItem = item;
                break;
            }
        }

        if(puzzleItem != null) {
            m_jigsawPuzzleAdapter.addItem(m_nItemSelectIndex, puzzleItem);

            p_puzzle.setVisibility(View.INVISIBLE);
            p_puzzle.nPieceState = 0;
        }
    }

    /**
     * Inverse of addPuzzleItem: the entry leaves the tray and loses isItemBox, and the piece shows
     * again on top of the others with state 1, wherever the drag has put it.
     */
    private void removePuzzleItem(PuzzlePiece p_puzzle) {
        if(p_puzzle == null || m_jigsawPuzzleAdapter == null) return;
        if(!m_jigsawPuzzleAdapter.isContainsItem(p_puzzle.position)) return;

        m_jigsawPuzzleAdapter.removeItem(p_puzzle.position);

        for(clsPuzzleItem puzzleItem: m_listPuzzleItem) {
            if(puzzleItem.position == p_puzzle.position) {
                puzzleItem.isItemBox = false;
                break;
            }
        }

        p_puzzle.bringToFront();
        p_puzzle.setVisibility(View.VISIBLE);
        p_puzzle.nPieceState = 1;
    }

    // animates a piece that lies outside the board back onto its edge
    private void movePuzzleItem(ImageView p_mainView, PuzzlePiece p_puzzlePiece) {
        if(p_mainView == null || p_puzzlePiece == null)
            return;

        // Tray pieces (state 0) are hidden and are never pulled back.
        if(p_puzzlePiece.nPieceState == 0) return;

        // Right and bottom edges are X/Y plus the view's layout right/bottom; for a view laid out
        // at the parent's origin these equal X + width and Y + height.
        float nRight = p_puzzlePiece.getX() + p_puzzlePiece.getRight();
        float nBottom = p_puzzlePiece.getY() + p_puzzlePiece.getBottom();

        float nX = 0.0f;
        float nY = 0.0f;
        float nEndX = 0.0f;
        float nEndY = 0.0f;

        // A bottom overhang also checks for a left or right overhang; otherwise a top overhang
        // does the same, and with neither, only one horizontal side is corrected. An axis that
        // needs no correction keeps 0 as start and end. Example: frame bottom 1000, nHeight 120, Y
        // 950 with layout bottom 120 gives nBottom 1070, so Y animates from 950 to 880.
        if(nBottom > p_mainView.getBottom()) {
            nY = nBottom - p_puzzlePiece.nHeight;
            nEndY = p_mainView.getBottom() - p_puzzlePiece.nHeight;

            if(nRight > p_mainView.getRight()) {
                nX = nRight - p_puzzlePiece.nWidth;
                nEndX = p_mainView.getRight() - p_puzzlePiece.nWidth;
            }
            else if(p_puzzlePiece.getX() < p_mainView.getLeft()) {
                nX = p_puzzlePiece.getX();
                nEndX = p_mainView.getLeft();
            }
        }
        else {
            if(p_puzzlePiece.getY() < p_mainView.getTop()) {
                nY = p_puzzlePiece.getY();
                nEndY = p_mainView.getTop();

                if(nRight > p_mainView.getRight()) {
                    nX = nRight - p_puzzlePiece.nWidth;
                    nEndX = p_mainView.getRight() - p_puzzlePiece.nWidth;
                }
                else if(p_puzzlePiece.getX() < p_mainView.getLeft()) {
                    nX = p_puzzlePiece.getX();
                    nEndX = p_mainView.getLeft();
                }
            }
            else if(nRight > p_mainView.getRight()) {
                nX = nRight - p_puzzlePiece.nWidth;
                nEndX = p_mainView.getRight() - p_puzzlePiece.nWidth;
            }
            else if(p_puzzlePiece.getX() < p_mainView.getLeft()) {
                nX = p_puzzlePiece.getX();
                nEndX = p_mainView.getLeft();
            }


        }

        // Zero in both start values means no overhang, so no animation and no snap test from here.
        // The update listener likewise skips an axis whose animated value is 0, which leaves
        // uncorrected axes untouched.
        if(nX != 0.0f || nY != 0.0f) {
            // One animator per piece is reused; old listeners are removed so each run installs
            // exactly one update listener and one end listener.
            if(p_puzzlePiece.valueAnimator == null) {
                p_puzzlePiece.valueAnimator = new ValueAnimator();
            }

            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("dx", nX, nEndX);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("dy", nY, nEndY);
            p_puzzlePiece.valueAnimator.setValues(pvhX, pvhY);
            p_puzzlePiece.valueAnimator.removeAllUpdateListeners();
            p_puzzlePiece.valueAnimator.removeAllListeners();

            p_puzzlePiece.valueAnimator.addUpdateListener(animation -> {
                float dx = (float) animation.getAnimatedValue("dx");
                float dy = (float) animation.getAnimatedValue("dy");
                if (dx != 0.0f) p_puzzlePiece.setX(dx);
                if (dy != 0.0f) p_puzzlePiece.setY(dy);
            });
            // When the 250 ms move ends, the piece gets the same snap test as a direct drop.
            p_puzzlePiece.valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endPuzzleItem(p_puzzlePiece);
                }
            });
            p_puzzlePiece.valueAnimator.setDuration(250);
            p_puzzlePiece.valueAnimator.start();

        }
    }

    // locks a piece in place once it lies within a tenth of its diagonal from the target
    private synchronized void endPuzzleItem(PuzzlePiece p_puzzlePiece) {
        // Tolerance example: nWidth 120 and nHeight 160 give a diagonal of 200, so the piece locks
        // when both |dx| and |dy| are at most 20. This can be called twice for one drop, on
        // ACTION_UP and again when the pull-back animation ends; clearing isPieceMove on the first
        // lock stops the second call from counting again. Exceptions are swallowed.
        try {
            if(p_puzzlePiece != null && p_puzzlePiece.isPieceMove) {
                float nAbsX = Math.abs(p_puzzlePiece.nX - p_puzzlePiece.getX());
                float nAbsY = Math.abs(p_puzzlePiece.nY - p_puzzlePiece.getY());

                double pieceRadius = Math.sqrt(Math.pow(p_puzzlePiece.nWidth, 2) + Math.pow(p_puzzlePiece.nHeight, 2)) / 10.0;

                if(nAbsX <= pieceRadius && nAbsY <= pieceRadius) {
                    // Locking removes the touch listener and forces the exact target, so the piece
                    // can no longer move; the counters feed checkGameOver.
                    p_puzzlePiece.isPieceMove = false;
                    p_puzzlePiece.setOnTouchListener(null);
                    p_puzzlePiece.PieceRelease();

                    p_puzzlePiece.setX(p_puzzlePiece.nX);
                    p_puzzlePiece.setY(p_puzzlePiece.nY);

                    m_nPieceTotalComplete++;
                    if (p_puzzlePiece.isPieceCorner) {
                        m_nPieceCornerComplete++;
                        p_puzzlePiece.isCompleteCorner = true;
                    }

                    // A colour pulse and a scale pulse mark the lock.
                    JigsawUtils.startColorAnimation(p_puzzlePiece.getDrawable(), 3000, 0, 230);
                    JigsawUtils.startScaleAnimation(p_puzzlePiece, 1000, 0, 1.1f);

                    checkGameOver();
                }
            }
        }catch (Exception ignored) { }
    }

    /**
     * Cuts the ImageView's bitmap into a square grid of new pieces, on the computation thread.
     * Each piece gets sizes in two spaces: nPuzzle* in source-bitmap pixels for cropping and
     * drawing, and n* in view pixels for layout and the target nX/nY. Edge shapes are chosen at
     * random per shared edge and recorded in u/r/b/l for saving and for the outline overlay. A
     * tray entry is made for every drawn piece, and the tray list is shuffled at the end.
     */
    private void createSplitPuzzleImage(ImageView p_mainView, int p_nCount) {
        if(p_mainView == null) return;

        // Counters and lists are reset so a split always starts from zero.
        m_nTotalCorner = 0;
        m_nPieceCornerComplete = 0;
        m_nPieceTotalComplete = 0;
        m_listPuzzlePiece.clear();
        m_listPuzzleItem.clear();


        // floor(sqrt(count)), clamped to at least 2; for example 100 gives 10 x 10 and 144 gives
        // 12 x 12.
        int nSide = (int) Math.sqrt(p_nCount);
        final int nRow = Math.max(2, nSide);
        final int nCol = Math.max(2, nSide);

        // The view size is only a fallback; with a bitmap drawable, the bitmap's own size drives
        // cropping.
        int nOriWidth = p_mainView.getWidth();
        int nOriHeight = p_mainView.getHeight();

        BitmapDrawable bitmapDrawable = (BitmapDrawable) p_mainView.getDrawable();
        Bitmap bitmap = null;
        if(bitmapDrawable != null) {
            bitmap = bitmapDrawable.getBitmap();
            nOriWidth = bitmap.getWidth();
            nOriHeight = bitmap.getHeight();
        }

        final float fPieceWidth = (nOriWidth / (float) nCol);
        final float fPieceHeight= (nOriHeight / (float) nRow);

        // One unit is a hundredth of a cell; the tab and body sizes below are given in these units
        // and converted by JigsawUtils.
        float fUnitWidth = fPieceWidth / 100.0f;
        float fUnitHeight = fPieceHeight / 100.0f;

        // tab and body sizes of a piece in bitmap space
        float fTabX = JigsawUtils.getPieceScaleX(20.0f, fUnitWidth);
        float fBodyX = JigsawUtils.getPieceScaleX(100.0f, fUnitWidth);
        float fTabY = JigsawUtils.getPieceScaleY(20.0f, fUnitHeight);
        float fBodyY = JigsawUtils.getPieceScaleY(100.0f, fUnitHeight);

        // piece size in view space
        final float fRealPieceWidth = p_mainView.getWidth() / (float) nCol;
        final float fRealPieceHeight = p_mainView.getHeight() / (float) nRow;

        float fRealUnitWidth = fRealPieceWidth / 100.0f;
        float fRealUnitHeight = fRealPieceHeight / 100.0f;

        Path pathPiece = new Path();
        PointF[] arrayPoint = new PointF[18];

        // Each right and bottom edge is randomly Tab or Blank; the neighbour across that edge
        // takes the negated type.
        Random rand = new Random();
        int[] values = { PuzzleType.Tab, PuzzleType.Blank };

        // Counts not listed keep 4.0; for example 36 pieces use 4.0 and 144 use 3.0.
        float _depth = 4.0f;
        switch (m_nPieceTotal) {
            case 100:
            case 144: _depth = 3.0f; break;
            case 225: _depth = 2.0f; break;
            case 400: _depth = 1.0f; break;
            case 900: _depth = 0.9f; break;
            case 1600: _depth = 0.6f; break;
        }

        // fLeft/fTop walk the bitmap and fRealLeft/fRealTop walk the view; both advance one cell
        // at a time.
        float fLeft=0.0f, fTop=0.0f, fRealLeft=0.0f, fRealTop=0.0f;
        for(int y=0; y < nRow; ++y) {
            fLeft = 0.0f;
            fRealLeft = 0.0f;

            for(int x=0; x < nCol; ++x) {
                int nIndex = nCol * y + x;
                // Appending and then calling get(nIndex) keeps index equal to position, because
                // pieces are added in row-major order.
                m_listPuzzlePiece.add(new PuzzlePiece(getApplicationContext()));
                PuzzlePiece puzzlePiece = m_listPuzzlePiece.get(nIndex);
                puzzlePiece.position = nIndex;

                // Extra room for protruding tabs: 40 units for inner rows and columns, which have
                // neighbours on both sides, and 20 for the first and last, which have one
                // neighbour.
                int nTabUnitsX = 20, nTabUnitsY = 20;
                if(y > 0 && y < (nRow-1)) nTabUnitsY = 40;
                else nTabUnitsY = 20;

                if(x > 0 && x < (nCol-1)) nTabUnitsX = 40;
                else nTabUnitsX = 20;

                float fPieceTabX = JigsawUtils.getPieceScaleX(nTabUnitsX, fUnitWidth);
                float fPieceTabY = JigsawUtils.getPieceScaleY(nTabUnitsY, fUnitHeight);

                float fRealPieceTabX = JigsawUtils.getPieceScaleX(nTabUnitsX, fRealUnitWidth);
                float fRealPieceTabY = JigsawUtils.getPieceScaleY(nTabUnitsY, fRealUnitHeight);

                // Applied once at column 1 and carried along by the running fLeft. Every later
                // crop therefore starts before its cell by this tab room minus the fTabX added to
                // nPuzzleX (added only when nCol > 2), which leaves room for the left neighbour's
                // tab.
                if(x == 1) {
                    fLeft -= fPieceTabX;
                    fRealLeft -= fRealPieceTabX;
                }
                // Row 1 resets fTop to one cell minus its tab room; fTop then keeps that shift for
                // all later rows, as fLeft does.
                if(y == 1) {
                    fTop = fPieceHeight - fPieceTabY;
                    fRealTop = fRealPieceHeight - fRealPieceTabY;
                }

                // Piece size is the cell plus its tab room, for example the cell width plus 40
                // units for an inner column.
                puzzlePiece.nPuzzleWidth = fPieceWidth + fPieceTabX;
                puzzlePiece.nPuzzleHeight = fPieceHeight + fPieceTabY;

                puzzlePiece.nWidth = fRealPieceWidth + fRealPieceTabX;
                puzzlePiece.nHeight = fRealPieceHeight + fRealPieceTabY;

                int nTop = 0;
                int nRight = 0;
                int nBtm = 0;
                int nLeft = 0;

                // Top and left sides mirror the neighbour already built above or to the left, by
                // negating its bottom or right type; sides on the outer border keep their starting
                // 0.
                if(y != 0) {
                    PuzzlePiece abovePiece = m_listPuzzlePiece.get((nCol * (y-1)) + x);
                    nTop = -1 * abovePiece.b.nType;
                }

                // Right and bottom types are random only where a neighbour will follow.
                if(x != (nCol - 1)) {
                    nRight = values[rand.nextInt(values.length)];
                }

                if(y != (nRow - 1)) {
                    nBtm = values[rand.nextInt(values.length)];
                }

                if(x != 0) {
                    PuzzlePiece leftPiece = m_listPuzzlePiece.get(nIndex - 1);
                    nLeft = -1 * leftPiece.r.nType;
                }

                // Any side equal to PuzzleType.None marks a corner piece, which counts toward the
                // corner stage.
                if(nTop == PuzzleType.None || nRight == PuzzleType.None || nBtm == PuzzleType.None || nLeft == PuzzleType.None) {
                    ++m_nTotalCorner;
                    puzzlePiece.isPieceCorner = true;
                }

                // Target position in view space: running left/top, plus 20 units after the first
                // column or row when the grid is wider than 2, plus the ImageView's own left/top.
                puzzlePiece.nX = fRealLeft;
                if(x > 0 && nCol > 2) puzzlePiece.nX = puzzlePiece.nX + JigsawUtils.getPieceScaleX(20.0f, fRealUnitWidth);

                puzzlePiece.nY = fRealTop;
                if(y > 0 && nRow > 2) puzzlePiece.nY = puzzlePiece.nY + JigsawUtils.getPieceScaleY(20.0f, fRealUnitHeight);

                puzzlePiece.nX = puzzlePiece.nX + p_mainView.getLeft();
                puzzlePiece.nY = puzzlePiece.nY + p_mainView.getTop();

                puzzlePiece.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(puzzlePiece.nWidth), Math.round(puzzlePiece.nHeight)));

                // Crop origin in the source bitmap, shifted the same way as the target.
                puzzlePiece.nPuzzleX = fLeft;
                if(x > 0 && nCol > 2) puzzlePiece.nPuzzleX = puzzlePiece.nPuzzleX + fTabX;

                puzzlePiece.nPuzzleY = fTop;
                if(y > 0 && nRow > 2) puzzlePiece.nPuzzleY = puzzlePiece.nPuzzleY + fTabY;

                pathPiece.reset();

                // Each side's path starts at a body corner, moved by the tab size after the first
                // column or row so a top or left tab fits inside the piece bitmap. Sides are added
                // as top, right, bottom, left (indices 0 to 3); each fills arrayPoint and appends
                // its bezier run to the path.
                float f0X=0, f0Y=0;
                if(x > 0) f0X = f0X + fTabX;
                if(y > 0) f0Y = f0Y + fTabY;

                // The side coordinates are stored on the piece so loadSplitPuzzleImage and
                // showPuzzleLine can rebuild the same path.
                puzzlePiece.u = new clsPathCoord(f0X, f0Y, fUnitWidth, fUnitHeight, nTop);
                JigsawUtils.setPathCoords(0, f0X, fUnitWidth, f0Y, fUnitHeight, nTop, arrayPoint);
                pathPiece.moveTo(arrayPoint[0].x, arrayPoint[0].y);
                JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                f0X = fBodyX;
                f0Y = 0;
                if(x > 0) f0X = f0X + fTabX;
                if(y > 0) f0Y = f0Y + fTabY;
                puzzlePiece.r = new clsPathCoord(f0X, f0Y, fUnitWidth, fUnitHeight, nRight);
                JigsawUtils.setPathCoords(1, f0X, fUnitWidth, f0Y, fUnitHeight, nRight, arrayPoint);
                JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                f0X = fBodyX;
                f0Y = fBodyY;
                if(x > 0) f0X = f0X + fTabX;
                if(y > 0) f0Y = f0Y + fTabY;
                puzzlePiece.b = new clsPathCoord(f0X, f0Y, fUnitWidth, fUnitHeight, nBtm);
                JigsawUtils.setPathCoords(2, f0X, fUnitWidth, f0Y, fUnitHeight, nBtm, arrayPoint);
                JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                f0X = 0;
                f0Y = fBodyY;
                if(x > 0) f0X = f0X + fTabX;
                if(y > 0) f0Y = f0Y + fTabY;

                puzzlePiece.l = new clsPathCoord(f0X, f0Y, fUnitWidth, fUnitHeight, nLeft);
                JigsawUtils.setPathCoords(3, f0X, fUnitWidth, f0Y, fUnitHeight, nLeft, arrayPoint);
                JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                pathPiece.close();


                // Bitmap in source space, sized to the rounded crop size.
                Bitmap pieceData = Bitmap.createBitmap(
                        Math.round(puzzlePiece.nPuzzleWidth),
                        Math.round(puzzlePiece.nPuzzleHeight),
                        Bitmap.Config.ARGB_8888);
                if(pieceData != null) {
                    Canvas canvas = new Canvas(pieceData);

                    // The first pass draws the shape with a soft dark shadow; the anti-aliased
                    // fill then lays down the mask for the crop.
                    Paint _pathPaint = new Paint();
                    _pathPaint.setColor(Color.WHITE);
                    _pathPaint.setShadowLayer(3.0f, 0f, 0f, 0xFF444444);
                    canvas.drawPath(pathPiece, _pathPaint);

                    Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(pathPiece, paint);

                    // SRC_IN keeps only the crop pixels that fall inside the shape already
                    // painted.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                    if(bitmap != null) {
                        // If the rounded crop runs past the source bitmap, createBitmap throws,
                        // and the caller's catch ends the split at this piece.
                        Bitmap _puzzlePiece = Bitmap.createBitmap(bitmap,
                                Math.round(puzzlePiece.nPuzzleX), Math.round(puzzlePiece.nPuzzleY),
                                Math.round(puzzlePiece.nPuzzleWidth), Math.round(puzzlePiece.nPuzzleHeight));

                        if(_puzzlePiece != null) {

                            canvas.drawBitmap(_puzzlePiece, 0f, 0f, paint);
                            // The crop is recycled right after drawing; only pieceData is kept.
                            _puzzlePiece.recycle();
                        }
                    }

                    // Light and dark masks with opposite depth offsets, both at alpha 100, give
                    // the raised edge; each mask is recycled after drawing.
                    paint = new Paint();
                    paint.setAlpha(100);

                    Bitmap _shadow = JigsawUtils.createShadowEmbossMask(_depth, Color.WHITE, pathPiece, puzzlePiece.nPuzzleWidth, puzzlePiece.nPuzzleHeight);
                    if(_shadow != null) {
                        canvas.drawBitmap(_shadow, 0, 0, paint);
                        _shadow.recycle();
                    }

                    Bitmap _emboss = JigsawUtils.createShadowEmbossMask(-_depth, Color.BLACK, pathPiece, puzzlePiece.nPuzzleWidth, puzzlePiece.nPuzzleHeight);
                    if(_emboss != null) {
                        canvas.drawBitmap(_emboss, 0, 0, paint);
                        _emboss.recycle();
                    }

                    puzzlePiece.setImageBitmap(pieceData);

                    // The image matrix maps the source-space bitmap onto the view-space size,
                    // centred and with aspect kept.
                    Matrix matrix = new Matrix();
                    RectF src = new RectF(0, 0, puzzlePiece.nPuzzleWidth, puzzlePiece.nPuzzleHeight);
                    RectF dst = new RectF(0, 0, puzzlePiece.nWidth, puzzlePiece.nHeight);
                    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                    puzzlePiece.setImageMatrix(matrix);

                    // The tray entry shares the piece's drawable and corner flag.
                    clsPuzzleItem puzzleItem = new clsPuzzleItem(puzzlePiece.position, puzzlePiece.getDrawable(), puzzlePiece.isPieceCorner);
                    m_listPuzzleItem.add(puzzleItem);
                }

                // Advance one cell in both spaces; tab room is not added here.
                fLeft = fLeft + fPieceWidth;
                fRealLeft = fRealLeft + fRealPieceWidth;
            }

            fTop = fTop + fPieceHeight;
            fRealTop = fRealTop + fRealPieceHeight;
        }

        // Random tray order; each entry keeps its position, so the board list keeps its own order.
        Collections.shuffle(m_listPuzzleItem);
    }

    /**
     * Rebuilds pieces from the file saved for m_szImageFileName, on the computation thread.
     * Geometry, shapes, state and on-screen position come from the save, and bitmaps are cut again
     * from the current image with the same drawing steps as a new split. Saved pieces must be
     * stored in position order 0 to n-1, because each new piece is fetched with get(position)
     * right after it is appended. Counters are recomputed from the flags, and saved tray entries
     * are taken over with fresh drawables.
     */
    private void loadSplitPuzzleImage(ImageView p_mainView) {
        if(p_mainView == null) return;

        m_nTotalCorner = 0;
        m_nPieceCornerComplete = 0;
        m_nPieceTotalComplete = 0;
        m_listPuzzlePiece.clear();
        m_listPuzzleItem.clear();

        BitmapDrawable bitmapDrawable = (BitmapDrawable) p_mainView.getDrawable();
        Bitmap bitmap = null;
        if(bitmapDrawable != null) {
            bitmap = bitmapDrawable.getBitmap();
        }

        clsSavePuzzle puzzle_data = JigsawUtils.getFileLoadPuzzle(m_szImageFileName);
        // The saved count replaces the requested one, so the completion check and the next save
        // use it.
        int nCnt = puzzle_data.count;
        m_nPieceTotal = nCnt;

        // emboss depth shrinks as pieces get smaller
        float _depth = 4.0f;
        switch (nCnt) {
            case 100:
            case 144: _depth = 3.0f; break;
            case 225: _depth = 2.0f; break;
            case 400: _depth = 1.0f; break;
            case 900: _depth = 0.9f; break;
            case 1600: _depth = 0.6f; break;
        }

        Path pathPiece = new Path();
        PointF[] arrayPoint = new PointF[18];

        for (PuzzlePiece puzzle: puzzle_data.data) {
            // Pieces that can no longer move were locked earlier and count as complete.
            if(!puzzle.isPieceMove) m_nPieceTotalComplete++;
            if(puzzle.isCompleteCorner) m_nPieceCornerComplete++;

            m_listPuzzlePiece.add(new PuzzlePiece(getApplicationContext()));
            PuzzlePiece puzzlePiece = m_listPuzzlePiece.get(puzzle.position);
            puzzlePiece.position = puzzle.position;

            puzzlePiece.u = puzzle.u;
            puzzlePiece.r = puzzle.r;
            puzzlePiece.b = puzzle.b;
            puzzlePiece.l = puzzle.l;

            if(puzzlePiece.u.nType == PuzzleType.None || puzzlePiece.r.nType == PuzzleType.None
                    || puzzlePiece.b.nType == PuzzleType.None || puzzlePiece.l.nType == PuzzleType.None)
            {
                ++m_nTotalCorner;
                puzzlePiece.isPieceCorner = true;
            }

            puzzlePiece.nPieceState = puzzle.nPieceState;
            puzzlePiece.isPieceMove = puzzle.isPieceMove;

            puzzlePiece.isCompleteCorner = puzzle.isCompleteCorner;
            // nLeft/nTop hold the last on-screen position written by savePieceFileData.
            puzzlePiece.setX(puzzle.nLeft);
            puzzlePiece.setY(puzzle.nTop);

            puzzlePiece.nX = puzzle.nX;
            puzzlePiece.nY = puzzle.nY;

            // Sizes are clamped to at least 1, so layout and createBitmap get a positive size.
            puzzlePiece.nWidth = Math.max(1, puzzle.nWidth);
            puzzlePiece.nHeight = Math.max(1, puzzle.nHeight);

            puzzlePiece.nPuzzleX = puzzle.nPuzzleX;
            puzzlePiece.nPuzzleY = puzzle.nPuzzleY;

            puzzlePiece.nPuzzleWidth = Math.max(1, puzzle.nPuzzleWidth);
            puzzlePiece.nPuzzleHeight = Math.max(1, puzzle.nPuzzleHeight);

            puzzlePiece.setLayoutParams(new RelativeLayout.LayoutParams(
                    Math.round(puzzlePiece.nWidth), Math.round(puzzlePiece.nHeight)));

            // The path is built exactly as in createSplitPuzzleImage, from the saved side
            // coordinates.
            pathPiece.reset();

            JigsawUtils.setPathCoords(0, puzzlePiece.u.fPathX, puzzlePiece.u.fScaleX,
                    puzzlePiece.u.fPathY, puzzlePiece.u.fScaleY, puzzlePiece.u.nType, arrayPoint);
            pathPiece.moveTo(arrayPoint[0].x, arrayPoint[0].y);
            JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

            JigsawUtils.setPathCoords(1, puzzlePiece.r.fPathX, puzzlePiece.r.fScaleX,
                    puzzlePiece.r.fPathY, puzzlePiece.r.fScaleY, puzzlePiece.r.nType, arrayPoint);
            JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

            JigsawUtils.setPathCoords(2, puzzlePiece.b.fPathX, puzzlePiece.b.fScaleX,
                    puzzlePiece.b.fPathY, puzzlePiece.b.fScaleY, puzzlePiece.b.nType, arrayPoint);
            JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

            JigsawUtils.setPathCoords(3, puzzlePiece.l.fPathX, puzzlePiece.l.fScaleX,
                    puzzlePiece.l.fPathY, puzzlePiece.l.fScaleY, puzzlePiece.l.nType, arrayPoint);
            JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

            pathPiece.close();

            Bitmap pieceData = Bitmap.createBitmap(
                    Math.round(puzzlePiece.nPuzzleWidth),
                    Math.round(puzzlePiece.nPuzzleHeight),
                    Bitmap.Config.ARGB_8888);

            if(pieceData != null) {

                Canvas canvas = new Canvas(pieceData);

                Paint _pathPaint = new Paint();
                _pathPaint.setColor(Color.WHITE);
                _pathPaint.setShadowLayer(3.0f, 0f, 0f, 0xFF444444);
                canvas.drawPath(pathPiece, _pathPaint);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(pathPiece, paint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                if(bitmap != null) {
                    Bitmap _puzzlePiece = Bitmap.createBitmap(bitmap,
                            Math.round(puzzlePiece.nPuzzleX), Math.round(puzzlePiece.nPuzzleY),
                            Math.round(puzzlePiece.nPuzzleWidth), Math.round(puzzlePiece.nPuzzleHeight));
                    if(_puzzlePiece != null) {
                        canvas.drawBitmap(_puzzlePiece, 0f, 0f, paint);
                        _puzzlePiece.recycle();
                    }
                }

                paint = new Paint();
                paint.setAlpha(100);

                Bitmap _shadow = JigsawUtils.createShadowEmbossMask(_depth, Color.WHITE, pathPiece, puzzlePiece.nPuzzleWidth, puzzlePiece.nPuzzleHeight);
                if(_shadow != null) {
                    canvas.drawBitmap(_shadow, 0, 0, paint);
                    _shadow.recycle();
                }

                Bitmap _emboss = JigsawUtils.createShadowEmbossMask(-_depth, Color.BLACK, pathPiece, puzzlePiece.nPuzzleWidth, puzzlePiece.nPuzzleHeight);
                if(_emboss != null) {
                    canvas.drawBitmap(_emboss, 0, 0, paint);
                    _emboss.recycle();
                }

                puzzlePiece.setImageBitmap(pieceData);

                Matrix matrix = new Matrix();
                RectF src = new RectF(0, 0, puzzlePiece.nPuzzleWidth, puzzlePiece.nPuzzleHeight);
                RectF dst = new RectF(0, 0, puzzlePiece.nWidth, puzzlePiece.nHeight);
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                puzzlePiece.setImageMatrix(matrix);
            }
        }

        // Tray entries keep their saved order and isItemBox flags; each gets the drawable of the
        // rebuilt piece at its position.
        for(clsPuzzleItem puzzle: puzzle_data.item) {
            puzzle.drawableItem = m_listPuzzlePiece.get(puzzle.position).getDrawable();
            m_listPuzzleItem.add(puzzle);
        }

        // With no corners, 0 >= 0 already marks the corner stage complete.
        if(m_nPieceCornerComplete >= m_nTotalCorner) m_isCompleteCorner = true;
    }

    /**
     * Draws the outline of every piece into one bitmap the size of iv_board, or releases that
     * bitmap when unchecked. Each outline is built in source space and scaled to view size with
     * the same matrix as the piece image. It is then shifted by its target minus the first piece's
     * target, so piece 0 starts at the bitmap's top-left.
     */
    private void showPuzzleLine(boolean isChecked) {
        if(m_listPuzzlePiece == null || m_listPuzzlePiece.size() <= 0) return;

        ImageView imageView = findViewById(R.id.iv_board);
        if(imageView == null) return;
        if(isChecked) {
            Bitmap _line = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
            if(_line != null) {
                PuzzlePiece firstPuzzle = m_listPuzzlePiece.get(0);
                float pathOffsetX = firstPuzzle.nX;
                float pathOffsetY = firstPuzzle.nY;

                Path pathPiece = new Path();
                PointF[] arrayPoint = new PointF[18];

                Canvas canvas = new Canvas(_line);
                Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);

                // Thin white strokes, outline only.
                paint.setStrokeWidth(0.3f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);

                for(PuzzlePiece puzzle : m_listPuzzlePiece) {
                    pathPiece.reset();

                    JigsawUtils.setPathCoords(0, puzzle.u.fPathX, puzzle.u.fScaleX,
                            puzzle.u.fPathY, puzzle.u.fScaleY, puzzle.u.nType, arrayPoint);
                    pathPiece.moveTo(arrayPoint[0].x, arrayPoint[0].y);
                    JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                    JigsawUtils.setPathCoords(1, puzzle.r.fPathX, puzzle.r.fScaleX,
                            puzzle.r.fPathY, puzzle.r.fScaleY, puzzle.r.nType, arrayPoint);
                    JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                    JigsawUtils.setPathCoords(2, puzzle.b.fPathX, puzzle.b.fScaleX,
                            puzzle.b.fPathY, puzzle.b.fScaleY, puzzle.b.nType, arrayPoint);
                    JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                    JigsawUtils.setPathCoords(3, puzzle.l.fPathX, puzzle.l.fScaleX,
                            puzzle.l.fPathY, puzzle.l.fScaleY, puzzle.l.nType, arrayPoint);
                    JigsawUtils.setPathBezierSegment(pathPiece, arrayPoint);

                    pathPiece.close();

                    Matrix matrix = new Matrix();
                    RectF src = new RectF(0, 0, puzzle.nPuzzleWidth, puzzle.nPuzzleHeight);
                    RectF dst = new RectF(0, 0, puzzle.nWidth, puzzle.nHeight);
                    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                    pathPiece.transform(matrix);
                    pathPiece.offset(puzzle.nX - pathOffsetX, puzzle.nY - pathOffsetY);
                    canvas.drawPath(pathPiece, paint);
                }

                imageView.setImageBitmap(_line);
            }
        } else {
            JigsawUtils.recycleDefaultImage(imageView);
        }
    }

    /**
     * Runs after each lock. With all pieces locked it ends the game, once. Otherwise, while the
     * corner stage is open, it ends that stage as soon as every corner piece is locked. The
     * full-game branch is tested first, so a lock that completes both only runs the finish.
     */
    private void checkGameOver() {
        if (m_isCompletePiece) return;

        if (m_nPieceTotalComplete >= m_nPieceTotal) {
            m_isCompletePiece = true;
            int nPivotX = 0;

            if(m_rv_piece_items != null) {
                // The tray and top bar are hidden, and the sum of their pivotX values (half their
                // widths unless a pivot was set) becomes the horizontal shift applied below.
                nPivotX = nPivotX + (int) m_rv_piece_items.getPivotX();
                m_rv_piece_items.setVisibility(View.GONE);
            }

            LinearLayout ll_jigsaw_top = findViewById(R.id.ll_jigsaw_top);
            if(ll_jigsaw_top != null) {
                nPivotX = (int) (nPivotX + ll_jigsaw_top.getPivotX());
                ll_jigsaw_top.setVisibility(LinearLayout.GONE);
            }

            // Every piece is shown at its target X plus that shift; Y is left as it is.
            for(PuzzlePiece p_Puzzle : m_listPuzzlePiece) {
                p_Puzzle.setX(p_Puzzle.nX + nPivotX);
                p_Puzzle.setVisibility(View.VISIBLE);
            }

            ZoomLayout zoomLayout = findViewById(R.id.zoomlayout);
            if(zoomLayout != null)
                zoomLayout.resetZoom();

            RelativeLayout rl = findViewById(R.id.rl_puzzle_layout);
            if(rl != null) {
                // A button added to the piece layer, centred vertically at the end with a 20 dp
                // margin, leads out through appFinish so progress is saved.
                Button btn = new Button(getApplicationContext());
                btn.setText(R.string.str_complete_next);
                btn.setBackgroundResource(R.drawable.button_ripple);
                btn.setOnClickListener(view -> {
                    appFinish();
                });

                RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnParam.rightMargin = Utils.getDpToPixel(20);
                btnParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                btnParam.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                btn.setLayoutParams(btnParam);
                rl.addView(btn);
            }

            // nextInt(4) picks 0 to 3: 1, 2 and 3 select types 02 to 04, and 0 selects type 01.
            int anim_type = new Random().nextInt(4);
            if(anim_type==1) {
                completeAniType02();
            } else if(anim_type==2) {
                completeAniType03();
            } else if(anim_type==3) {
                completeAniType04();
            } else {
                completeAniType01();
            }

        } else if (!m_isCompleteCorner) {
            if (m_nPieceCornerComplete >= m_nTotalCorner) {
                m_isCompleteCorner = true;

                // The corner button returns to its grey tint; checkItemBox(false) restores the
                // full tray and shows every piece not in it.
                ToggleButton m_btn_jigsaw_show_corner = findViewById(R.id.btn_jigsaw_show_corner);
                if(m_btn_jigsaw_show_corner != null) {
                    m_btn_jigsaw_show_corner.setBackgroundTintList(ColorStateList.valueOf(0xFFBCBCBC));
                }

                Utils.ShowSnackbar(R.string.str_complete_corner, Toast.LENGTH_LONG);

                checkItemBox(false);

                ZoomLayout zoomLayout = findViewById(R.id.zoomlayout);
                if(zoomLayout != null)
                    zoomLayout.resetZoom();

                // Corner pieces pulse in list order, 500 ms apart from 1500 ms on; the third
                // corner piece starts at 2500 ms.
                int _wait = 1500;
                for (PuzzlePiece p_Puzzle : m_listPuzzlePiece) {
                    if(!p_Puzzle.isPieceCorner) continue;

                    JigsawUtils.startColorAnimation(p_Puzzle.getDrawable(), 3000, _wait, 230);
                    JigsawUtils.startScaleAnimation(p_Puzzle, 1000, _wait, 0.9f);

                    _wait += 500;
                }
            }
        }
    }

    /**
     * Pulses all pieces in position order, from 1500 ms in 500 ms steps; with 100 pieces the last
     * starts at 51000 ms.
     */
    private void completeAniType01() {
        int _wait = 1500;
        for (PuzzlePiece p_Puzzle : m_listPuzzlePiece) {
            JigsawUtils.startColorAnimation(p_Puzzle.getDrawable(), 3000, _wait, 230);
            JigsawUtils.startScaleAnimation(p_Puzzle, 1000, _wait, 0.9f);

            _wait += 500;
        }
    }

    private void completeAniType02() {
        // A reversed copy is walked, so m_listPuzzlePiece keeps index equal to position for
        // get(position) and for the save.
        List<PuzzlePiece> listReverse = new ArrayList<>(m_listPuzzlePiece);
        Collections.reverse(listReverse);

        // Same timing as completeAniType01, from the last position back to the first.
        int _wait = 1500;
        for (PuzzlePiece p_Puzzle : listReverse) {
            JigsawUtils.startColorAnimation(p_Puzzle.getDrawable(), 3000, _wait, 230);
            JigsawUtils.startScaleAnimation(p_Puzzle, 1000, _wait, 0.9f);

            _wait += 500;
        }
    }

    /**
     * Two waves from both ends toward the middle, each starting at 1500 ms. With 5 pieces, _endIdx
     * is 2: positions 0 and 1 start at 1500 and 2000 ms, and positions 4, 3 and 2 at 1500, 2000
     * and 2500 ms.
     */
    private void completeAniType03() {
        int _startIdx = 0;
        int _endIdx = m_listPuzzlePiece.size() / 2;

        int _end = Math.max(0, m_listPuzzlePiece.size() - 1);

        int _front = 1500;
        int _back = 1500;
        for (int idx = _startIdx; idx < _endIdx; ++idx) {
            PuzzlePiece p_Puzzle = m_listPuzzlePiece.get(idx);
            JigsawUtils.startColorAnimation(p_Puzzle.getDrawable(), 3000, _front, 230);
            JigsawUtils.startScaleAnimation(p_Puzzle, 1000, _front, 0.9f);
            _front += 500;
        }

        for (int idx = _end; idx >= _endIdx; --idx) {
            PuzzlePiece p_Puzzle = m_listPuzzlePiece.get(idx);
            JigsawUtils.startColorAnimation(p_Puzzle.getDrawable(), 3000, _back, 230);
            JigsawUtils.startScaleAnimation(p_Puzzle, 1000, _back, 0.9f);
            _back += 500;
        }
    }

    /**
     * Two waves from the middle outward. With 5 pieces, _startIdx is 2 and _end is 1: positions 1
     * and 0 start at 1500 and 2000 ms, and positions 2, 3 and 4 at 1500, 2000 and 2500 ms.
     */
    private void completeAniType04() {
        int _size = m_listPuzzlePiece.size();
        int _startIdx = m_listPuzzlePiece.size() / 2;
        int _end = Math.max(0, (_startIdx - 1));

        int _front = 1500;
        int _back = 1500;

        for(int idx = _end; idx >= 0; --idx) {
            PuzzlePiece p_Puzzle = m_listPuzzlePiece.get(idx);
            JigsawUtils.startColorAnimation(p_Puzzle.getDrawable(), 3000, _front, 230);
            JigsawUtils.startScaleAnimation(p_Puzzle, 1000, _front, 0.9f);
            _front += 500;
        }

        for(int idx = _startIdx; idx < _size; ++idx) {
            PuzzlePiece p_Puzzle = m_listPuzzlePiece.get(idx);
            JigsawUtils.startColorAnimation(p_Puzzle.getDrawable(), 3000, _back, 230);
            JigsawUtils.startScaleAnimation(p_Puzzle, 1000, _back, 0.9f);

            _back += 500;
        }
    }

    @Override
    public void rxHandleMessage(Message p_message) { }

    /**
     * Handles touches on the tray. It picks a piece out of the tray and drags it onto the board,
     * and when the tray is empty it pulls stray pieces back into it. It shares the selection
     * fields and grip offset with onTouch, and stays idle while m_nTouchPosition shows a board
     * drag.
     */
    public final class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // On ACTION_DOWN with no board drag, the row under the finger is taken: its adapter
            // index and its piece position are stored, and the piece is hidden and placed over the
            // row, ready to follow the finger.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if(m_nTouchPosition == -1 && e.getAction() == MotionEvent.ACTION_DOWN) {
                if (child != null) {
                    m_nItemSelectIndex = rv.getChildAdapterPosition(child);
                    List<clsPuzzleItem> listAdapterItem = getAdapterItems();
                    if(listAdapterItem != null) {
                        clsPuzzleItem item = listAdapterItem.get(m_nItemSelectIndex);
                        if(item != null) {
                            m_nItemMoveIndex = item.position;
                            PuzzlePiece puzzlePiece = m_listPuzzlePiece.get(m_nItemMoveIndex);

                            // The piece stays hidden while it is still in the tray;
                            // removePuzzleItem shows it once the finger leaves the tray.
                            puzzlePiece.bringToFront();
                            puzzlePiece.setVisibility(View.INVISIBLE);

                            if(m_cl_puzzleboard != null) {
                                float ori_scroll_scaleX = m_cl_puzzleboard.getScaleX();
                                float ori_scroll_scaleY = m_cl_puzzleboard.getScaleY();
                                float ori_scroll_tx = m_cl_puzzleboard.getTranslationX();
                                float ori_scroll_ty = m_cl_puzzleboard.getTranslationY();

                                // Horizontal origin of the row: the board's left plus its right
                                // plus the row's left. The vertical origin is the row's top.
                                int nRx = m_cl_puzzleboard.getLeft() + m_cl_puzzleboard.getRight() + child.getLeft();
                                int nWidth = m_cl_puzzleboard.getWidth();
                                int nHeight = m_cl_puzzleboard.getHeight();
                                int nRy = child.getTop();

                                int nChildWidth = child.getWidth();
                                int nChildHeight = child.getHeight();

                                // place the piece over the touched list item in the zoomed board's coordinates
                                int pos_x = (int) ((child.getPivotX() - (puzzlePiece.nWidth * 0.5f)) * ori_scroll_scaleX / ori_scroll_scaleX);
                                // With scale 1 and no translation this reduces to center_ori_x =
                                // nRx. The piece then starts at nRx + child.getPivotX() -
                                // nWidth/2. At other scales the scale about the board centre and
                                // the translation are undone, to give unscaled board units.
                                int center_ori_x = (int) (-(nWidth * 0.5f - nWidth * ori_scroll_scaleX * 0.5f - (nChildWidth * 0.5f - nChildWidth * ori_scroll_scaleX * 0.5f - ori_scroll_tx) - nRx) / ori_scroll_scaleX);
                                // The scale factors on pos_x cancel, leaving child.getPivotX()
                                // minus half the piece width; adding the origin centres the piece
                                // on that point.
                                pos_x = center_ori_x + pos_x;

                                // Same for Y. With scale 1 and no translation, row top 300, pivotY
                                // 60 and nHeight 100 give 300 + 60 - 50 = 310.
                                int pos_y = (int) ((child.getPivotY() - (puzzlePiece.nHeight * 0.5f)) * ori_scroll_scaleY / ori_scroll_scaleY);
                                int center_ori_y = (int) (-(nHeight * 0.5f - nHeight * ori_scroll_scaleY * 0.5f - (nChildHeight * 0.5f - nChildHeight * ori_scroll_scaleY * 0.5f - ori_scroll_ty) - nRy) / ori_scroll_scaleY);
                                pos_y = center_ori_y + pos_y;

                                puzzlePiece.setX(pos_x);
                                puzzlePiece.setY(pos_y);

                                // The grip offset is taken as in onTouch, from scale-divided raw
                                // coordinates, so the first MOVE keeps the piece where it was
                                // placed.
                                float xx = e.getRawX() / ori_scroll_scaleX;
                                float yy = e.getRawY() / ori_scroll_scaleY;


                                m_nXDelta = xx - puzzlePiece.getX();
                                m_nYDelta = yy - puzzlePiece.getY();
                            }
                        }
                    }
                } else {
                    m_nItemMoveIndex = -1;
                }
            }
            // Returning true hands this and the later events of the gesture to onTouchEvent. That
            // happens once an event lands outside every row; while the finger is on a row, the
            // RecyclerView keeps handling events itself.
            return (child == null);
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // A tray pick is active when no board piece is grabbed and both a row and a piece
            // position were recorded; both fields keep their values between gestures until a press
            // misses every row.
            if (m_nTouchPosition == -1 && m_nItemSelectIndex > -1 && m_nItemMoveIndex > -1) {
                int nRx = (int) e.getRawX();
                int nRy = (int) e.getRawY();

                PuzzlePiece puzzlePiece = m_listPuzzlePiece.get(m_nItemMoveIndex);

                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_UP: {
                        m_nItemDragIndex = -1;

                        // A release off the tray pulls the piece back into the frame if it
                        // overhangs; the snap test then runs when that animation ends.
                        if(!JigsawUtils.isViewInBounds(rv, nRx, nRy)) {
                            movePuzzleItem(m_iv_puzzle, puzzlePiece);
                        }
                    }
                    break;

                    // The piece follows the scale-divided finger minus the grip offset. The tray
                    // tests then mirror onTouch, except that the row under the finger is found
                    // with rv.findChildViewUnder on tray-local coordinates.
                    case MotionEvent.ACTION_MOVE: {
                        float xx = e.getRawX();
                        float yy = e.getRawY();

                        if (m_cl_puzzleboard != null) {
                            xx = xx / m_cl_puzzleboard.getScaleX();
                            yy = yy / m_cl_puzzleboard.getScaleY();
                        }

                        puzzlePiece.setX(xx - m_nXDelta);
                        puzzlePiece.setY(yy - m_nYDelta);


                        if (JigsawUtils.isViewInBounds(rv, nRx, nRy)) {
                            if (puzzlePiece.nPieceState == 1) {
                                if (rv.getChildCount() > 0) {
                                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                                    if (child != null) {
                                        m_nItemSelectIndex = rv.getChildAdapterPosition(child);
                                    } else {
                                        m_nItemSelectIndex = getAdapterItemCount();
                                    }
                                } else {
                                    m_nItemSelectIndex = getAdapterItemCount();
                                }

                                m_nItemDragIndex = m_nItemSelectIndex;

                                addPuzzleItem(puzzlePiece);

                            } else if (puzzlePiece.nPieceState == 0) {
                                dragPuzzleItem(rv, nRy);
                            }
                        } else {
                            if (puzzlePiece.nPieceState == 0) {
                                removePuzzleItem(puzzlePiece);
                            }
                        }
                    }
                    break;
                }
            }
            else if(m_jigsawPuzzleAdapter.getItemCount() == 0){
                Rect dropRect = new Rect();
                Rect imageRect = new Rect();
                int[] position = new int[2];
                setDropZoneView(m_iv_puzzle, position, dropRect);

                for (PuzzlePiece p_Puzzle : m_listPuzzlePiece) {
                    if(!p_Puzzle.isPieceMove) continue;
                    if(containsDropZoneView(p_Puzzle, position, dropRect, imageRect)) continue;
                    addPuzzleItem(p_Puzzle);
                }
            }
        }

        /**
         * Fills dropRect with the view's on-screen rectangle, divided by the board scale and grown
         * by 30 px on each side. Example at scale 1: a view at (100, 200) of 800 x 800 gives (70,
         * 170) to (930, 1030).
         */
        private void setDropZoneView(View view, int[] position, Rect dropRect){
            if(view != null) {
                view.getLocationOnScreen(position);

                if(m_cl_puzzleboard != null) {
                    position[0] = (int) (position[0] / m_cl_puzzleboard.getScaleX());
                    position[1] = (int) (position[1] / m_cl_puzzleboard.getScaleY());
                }

                dropRect.set(position[0] - 30, position[1] - 30, position[0] + view.getWidth() + 30, position[1] + view.getHeight() + 30);
            }
        }

        /**
         * True when the view's rectangle, in the same scaled screen space, lies fully inside
         * dropRect. In the example above, a piece at x 920 that is 120 wide ends at 1040 and falls
         * outside the zone. A null view counts as inside, so the sweep skips it. position is
         * overwritten.
         */
        private boolean containsDropZoneView(View view, int[] position, Rect dropRect, Rect imageRect){
            if(view != null) {
                view.getLocationOnScreen(position);

                if(m_cl_puzzleboard != null) {
                    position[0] = (int) (position[0] / m_cl_puzzleboard.getScaleX());
                    position[1] = (int) (position[1] / m_cl_puzzleboard.getScaleY());
                }

                imageRect.set(position[0], position[1], position[0] + view.getWidth(), position[1] + view.getHeight());
                return dropRect.contains(imageRect);
            }
            return true;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
    }
}
