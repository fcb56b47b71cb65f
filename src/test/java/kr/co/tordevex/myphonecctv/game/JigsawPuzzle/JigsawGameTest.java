/*
 * Robolectric tests that drive the jigsaw main screen and the puzzle screen through their real
 * views: the picture grid, importing and deleting a picture, the new-game dialog, dragging pieces
 * from the tray onto the board, the board tools, saving and restoring progress, and finishing a
 * puzzle. Each puzzle test builds JigsawPuzzleActivity from an Intent with the imageFileName,
 * pieceTotal, nImageOverride and nPercent extras. It then pumps the main looper with waitFor until
 * background work, such as Glide loads and piece cutting, has reached the views. Touch input is
 * made from hand-built MotionEvents, sent either to the window's decor view (tray drags) or
 * straight to a piece or the zoom layout. baseDir names the folder where the tests expect the
 * game's saved files and imported pictures.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.httpd.HomepageDialog;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Issue 4: the jigsaw game, opened as the main screen's btn_local_game opens it, on the bundled
 * placeholder pictures (assets/game_images) cut at the smallest image size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class JigsawGameTest {
    /**
     * The Robolectric application, used for preferences, the cache dir, bundled assets and string
     * lookups throughout.
     */
    private final Context m_context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Drops Glide's process-wide instance, so each test starts with a fresh one rather than
        // one still bound to an earlier test's activities and loads.
        Glide.tearDown();
    }

    // --- the jobs ---

    @Test
    public void galleryListsBundledAndOwnImagesWithProgress() throws Exception {
        // An own picture under images/ sits beside the three bundled ones: the grid then has four
        // items, with the own picture last at index 3.
        File own = new File(baseDir(), "images/own.png");
        copyAsset("red_circle.png", own);

        ActivityController<JigsawMainActivity> ctl = mainController();
        JigsawMainActivity main = ctl.get();
        GridView grid = main.findViewById(R.id.gridview_images);
        // 3 bundled pictures plus 1 own picture gives 4 items.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("own.png", ((clsMainFileData) grid.getAdapter().getItem(3)).szFileName);
        // The delete button is shown because an own picture exists; the import test sees it go to
        // GONE once none are left.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_photo_delete).getVisibility());

        // a saved game of the first picture shows its progress once the screen comes back
        String first = ((clsMainFileData) grid.getAdapter().getItem(0)).szFileName;
        // Bundled pictures are listed by their asset URI, and that full string is also the key of
        // their save record.
        assertTrue(first.startsWith("file:///android_asset/game_images/"));
        // One save record for the first picture: 50% of 64 pieces, which the grid is expected to
        // format as "50.0% / 64".
        clsSavePercent save = new clsSavePercent();
        save.data = new ArrayList<>();
        PuzzlePercent p = new PuzzlePercent();
        p.name = first;
        p.percent = 50.0f;
        p.total = 64;
        p.override = 1000;
        save.data.add(p);
        JigsawUtils.setFileSavePercent(save);
        // The pause and resume cycle is what makes the screen pick up the percent file written
        // just above.
        ctl.pause().resume();
        waitFor("progress shown", () -> "50.0% / 64".equals(percentText(grid, 0)));
        // The own picture has no save record, so its progress text is empty rather than null.
        assertEquals("", percentText(grid, 3));
    }

    @Test
    public void importedImageIsSavedListedAndDeleted() throws Exception {
        // The picked file is handed back as a file Uri, the way a picker's result Intent would
        // carry it.
        File picked = new File(m_context.getCacheDir(), "picked.png");
        copyAsset("blue_square.png", picked);
        JigsawMainActivity main = openMain();
        GridView grid = main.findViewById(R.id.gridview_images);

        main.findViewById(R.id.btn_jigsaw_gallery).performClick();
        // The gallery button is expected to start an image picker for a result, which the shadow
        // records instead of launching.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Feeding the result back stands in for the user choosing picked.png in the picker.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy and the grid refresh finish later, so the test waits for the fourth item
        // instead of checking at once.
        waitFor("image imported", () -> grid.getAdapter().getCount() == 4);

        File[] files = new File(baseDir(), "images").listFiles();
        // Only the imported copy is in images/, because this test put nothing there beforehand.
        assertEquals(1, files.length);
        // The copy gets a generated puzzle_ name with a .jpg suffix, even though the source is a
        // PNG.
        assertTrue(files[0].getName().matches("puzzle_\\d{4}-\\d{2}-\\d{8}\\.jpg"));
        assertEquals(files[0].getName(), ((clsMainFileData) grid.getAdapter().getItem(3)).szFileName);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(files[0])) {
            BitmapFactory.decodeStream(in, null, size);
        }
        // Only the bounds are decoded: the stored copy is expected to be 2400 by 2400 pixels,
        // whatever the size of the picked file.
        assertEquals(2400, size.outWidth);
        assertEquals(2400, size.outHeight);

        // delete mode: pick the imported image, then press Delete
        Button del = main.findViewById(R.id.btn_photo_delete);
        assertEquals(View.VISIBLE, del.getVisibility());
        // The first press enters delete mode, and the button then reads as the cancel string.
        del.performClick();
        assertEquals(m_context.getString(R.string.str_popup_ssl_cancel), del.getText().toString());
        idle();
        // Picking a picture in delete mode turns the button label into the delete string.
        tap(gridImage(grid, 3));
        assertEquals(m_context.getString(R.string.str_popup_delete), del.getText().toString());
        del.performClick();
        idle();
        // The second press removes the file and the grid item. With no own picture left, the
        // button is hidden.
        assertFalse(files[0].exists());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, del.getVisibility());
    }

    @Test
    public void newGameCutsThePictureIntoInterlockingPieces() throws Exception {
        // This preference value is expected to come back as the nImageOverride extra of the start
        // Intent.
        Utils.setIntPref(m_context, "jigsaw_override", 1000);
        JigsawMainActivity main = openMain();
        GridView grid = main.findViewById(R.id.gridview_images);
        // Tapping a grid picture opens the new-game dialog.
        tap(gridImage(grid, 0));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ImageView preview = dialog.findViewById(R.id.iv_jigsaw_background);
        // The preview is loaded in the background, so the test waits for a drawable before it uses
        // the dialog.
        waitFor("preview drawn", () -> preview.getDrawable() != null);
        RecyclerViewCenterScale carousel = dialog.findViewById(R.id.rv_jigsaw_items);
        // Carousel item 2 is the 100-piece choice, as the pieceTotal check below shows.
        carousel.smoothScrollToPosition(2);
        // The item is only settled once it lies under the carousel's centre and scrolling has gone
        // idle. Scales read earlier could be mid-animation.
        waitFor("100 centred", () -> {
            View c = carousel.findChildViewUnder(carousel.getWidth() / 2f, carousel.getHeight() / 2f);
            return c != null && carousel.getChildAdapterPosition(c) == 2 && carousel.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        });
        View centred = carousel.findChildViewUnder(carousel.getWidth() / 2f, carousel.getHeight() / 2f);
        // The centred item is at full scale, while its neighbour at position 1 is drawn smaller,
        // below 0.95.
        assertEquals(1.0f, centred.getScaleX(), 0.05f);
        assertTrue(carousel.findViewHolderForAdapterPosition(1).itemView.getScaleX() < 0.95f);

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(JigsawPuzzleActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(100, start.getIntExtra("pieceTotal", 0));
        assertEquals(1000, start.getIntExtra("nImageOverride", 0));
        // nPercent is -1 for a new game; the continue flow in a later test gets 2 instead.
        assertEquals(-1, start.getIntExtra("nPercent", 0));

        // openPuzzle returns only once all 100 pieces have been added to the board.
        JigsawPuzzleActivity game = openPuzzle(start, 100);
        assertEquals(100, tray(game).getAdapter().getItemCount());
        PuzzlePiece[] pieces = pieces(game);
        // Pieces form a 10 by 10 grid indexed y * 10 + x. Each inner edge has a non-zero type, and
        // the neighbour's facing edge carries the negated type, so every tab meets a matching
        // hole. Outer edges are 0.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                PuzzlePiece p = pieces[y * 10 + x];
                if (x < 9) {
                    assertTrue(p.r.nType != 0);
                    assertEquals(-p.r.nType, pieces[y * 10 + x + 1].l.nType);
                } else assertEquals(0, p.r.nType);
                if (y < 9) {
                    assertTrue(p.b.nType != 0);
                    assertEquals(-p.b.nType, pieces[(y + 1) * 10 + x].u.nType);
                } else assertEquals(0, p.b.nType);
                // isPieceCorner is true for the whole border ring, not just the four corners. For
                // example, piece 55 (x 5, y 5) is false and piece 5 (x 5, y 0) is true.
                assertEquals(x == 0 || y == 0 || x == 9 || y == 9, p.isPieceCorner);
            }
        }
        // a piece is its shape cut from the picture: corners clear, middle opaque
        Bitmap inner = ((BitmapDrawable) pieces[55].getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(inner.getPixel(0, 0)));
        assertEquals(255, Color.alpha(inner.getPixel(inner.getWidth() / 2, inner.getHeight() / 2)));
    }

    @Test
    public void playDragsPiecesAndUsesTheBoardTools() throws Exception {
        // 36 pieces. The later counts of 20 border pieces and 16 inner pieces match a 6 by 6 grid.
        JigsawPuzzleActivity game = openPuzzle(newGameIntent("blue_square.png"), 36);
        RecyclerView tray = tray(game);

        // Dropped 40 px off its target on each axis: the piece is on the board (nPieceState 1) but
        // still movable.
        PuzzlePiece piece = dragFromTray(game, 0, 40, 40);
        assertEquals(1, piece.nPieceState);
        assertEquals(View.VISIBLE, piece.getVisibility());
        // Taking a piece out of the tray removes its item: 36 becomes 35.
        assertEquals(35, tray.getAdapter().getItemCount());
        // A board move onto the piece's own target (nX, nY) locks it, and isPieceMove goes false.
        moveOnBoard(game, piece, piece.nX, piece.nY);
        assertFalse(piece.isPieceMove);

        // border-only mode lists only border pieces in the tray
        game.findViewById(R.id.btn_jigsaw_show_corner).performClick();
        idle();
        List<clsPuzzleItem> items = ((JigsawPuzzleAdapter) tray.getAdapter()).getAdapterItems();
        // At least 19, because the board piece may itself be one of the 20 border pieces.
        assertTrue(items.size() >= 19);
        for (clsPuzzleItem item : items) assertTrue(item.isCorner);
        game.findViewById(R.id.btn_jigsaw_show_corner).performClick();
        // Turning border-only mode off lists all 35 remaining pieces again.
        assertEquals(35, tray.getAdapter().getItemCount());

        game.findViewById(R.id.btn_jigsaw_show_image).performClick();
        // 1.5 s of looper time lets the show-image transition finish: the pieces layer is hidden
        // and the full picture is fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.rl_puzzle_layout).getVisibility());
        assertEquals(1.0f, game.findViewById(R.id.iv_puzzle).getAlpha(), 0.01f);
        game.findViewById(R.id.btn_jigsaw_show_image).performClick();

        game.findViewById(R.id.btn_jigsaw_show_line).performClick();
        // Line mode draws a guide image into iv_board.
        assertNotNull(((ImageView) game.findViewById(R.id.iv_board)).getDrawable());

        game.findViewById(R.id.btn_jigsaw_keepscreen).performClick();
        assertTrue(game.findViewById(R.id.rl_game_jigsaw_puzzle).getKeepScreenOn());

        game.findViewById(R.id.btn_jigsaw_show_color).performClick();
        AlertDialog colors = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView palette = colors.findViewById(R.id.rv_color_palette);
        // The palette fills its 20 swatches after layout, so the test waits for them.
        waitFor("swatches", () -> palette.getChildCount() == 20);
        palette.getChildAt(3).performClick();
        press(colors, AlertDialog.BUTTON_POSITIVE);
        // The fourth swatch's colour is stored in the jigsaw_bg_color preference. The board
        // background is then a tiled bitmap whose red and green channels must match that colour
        // within 2.
        assertEquals(0xffdd3e48, Utils.getIntPref(m_context, "jigsaw_bg_color", 0));
        Bitmap tile = ((BitmapDrawable) game.findViewById(R.id.cl_puzzleboard).getBackground()).getBitmap();
        assertEquals(0xdd, Color.red(tile.getPixel(0, 0)), 2);
        assertEquals(0x3e, Color.green(tile.getPixel(0, 0)), 2);

        // pinch on the empty board zooms it
        View zoom = game.findViewById(R.id.zoomlayout);
        // The pinch is centred 60 px above the zoom layout's bottom edge, on empty board. The
        // fingers spread from 100 to 150 px each side of the centre, a 1.5 ratio, so a scale above
        // 1.2 is expected.
        pinch(zoom, zoom.getWidth() / 2f, zoom.getHeight() - 60f, 100, 150);
        assertTrue(game.findViewById(R.id.cl_puzzleboard).getScaleX() > 1.2f);
    }

    @Test
    public void leavingSavesProgressAndContinueRestoresTheBoard() throws Exception {
        JigsawPuzzleActivity game = openPuzzle(newGameIntent("green_triangle.png"), 36);
        // Offset 0: the follow-up board move onto its own target locks this piece.
        PuzzlePiece locked = dragFromTray(game, 0, 0, 0);
        moveOnBoard(game, locked, locked.nX, locked.nY);
        // Offset 30 by 25 from its target: this piece is asserted to stay movable, so both a
        // locked piece and a loose piece get saved.
        PuzzlePiece loose = dragFromTray(game, 0, 30, 25);
        assertTrue(loose.isPieceMove);
        PuzzlePiece[] before = pieces(game);
        // The tray order is recorded so that the restored tray can be checked item by item.
        List<Integer> trayBefore = trayPositions(game);

        // Back saves and finishes the screen. It writes a shared percent file and a per-picture
        // file named after the picture without its extension.
        game.findViewById(R.id.btn_back_jigsaw_main).performClick();
        assertTrue(game.isFinishing());
        assertTrue(new File(baseDir(), "puzzle_percent.dat").exists());
        assertTrue(new File(baseDir(), "green_triangle.dat").exists());

        JigsawMainActivity main = openMain();
        GridView grid = main.findViewById(R.id.gridview_images);
        int index = indexOf(grid, "green_triangle.png");
        // 1 locked piece out of 36 is 2.78%, shown as "2.8% / 36". Only locked pieces count, since
        // the loose one is on the board too.
        waitFor("progress shown", () -> "2.8% / 36".equals(percentText(grid, index)));
        tap(gridImage(grid, index));
        // The positive button of the dialog for a saved picture continues the game rather than
        // starting over.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent cont = shadowOf(main).getNextStartedActivity();
        // The continue Intent carries 2, the whole-number part of the 2.8 shown in the grid.
        assertEquals(2, cont.getIntExtra("nPercent", -1));

        JigsawPuzzleActivity again = openPuzzle(cont, 36);
        PuzzlePiece[] after = pieces(again);
        // Restoring must keep each piece's state, lock flag and edge types, so the cut shapes
        // match the saved game. Positions are compared only for pieces that were on the board.
        for (int i = 0; i < 36; i++) {
            assertEquals(before[i].nPieceState, after[i].nPieceState);
            assertEquals(before[i].isPieceMove, after[i].isPieceMove);
            assertEquals(before[i].r.nType, after[i].r.nType);
            assertEquals(before[i].b.nType, after[i].b.nType);
            if (before[i].nPieceState == 1) {
                assertEquals(before[i].getX(), after[i].getX(), 0.01f);
                assertEquals(before[i].getY(), after[i].getY(), 0.01f);
            }
        }
        assertEquals(trayBefore, trayPositions(again));
    }

    @Test
    public void completingThePuzzleShowsFinishAndSavesFullProgress() throws Exception {
        // Each pass picks the first tray item of the wanted kind, places it and locks it, until
        // none of that kind is left.
        JigsawPuzzleActivity game = openPuzzle(newGameIntent("red_circle.png"), 36);
        // border first: once all 20 are in, border-only mode is refused
        for (boolean corner : new boolean[]{true, false}) {
            // The first pass places border pieces, the second places inner pieces.
            while (true) {
                int index = -1;
                List<clsPuzzleItem> items = ((JigsawPuzzleAdapter) tray(game).getAdapter()).getAdapterItems();
                // Finds the first tray index whose isCorner matches the current pass; -1 ends the
                // pass.
                for (int i = 0; i < items.size() && index < 0; i++) if (items.get(i).isCorner == corner) index = i;
                if (index < 0) break;
                PuzzlePiece p = dragFromTray(game, index, 0, 0);
                moveOnBoard(game, p, p.nX, p.nY);
                assertFalse(p.isPieceMove);
            }
            if (corner) {
                // With the border finished, the toggle is refused and the tray still lists all 16
                // inner pieces. No finish button appears yet.
                game.findViewById(R.id.btn_jigsaw_show_corner).performClick();
                assertEquals(16, tray(game).getAdapter().getItemCount());
                assertNull(finishButton(game));
            }
        }

        // The finish button appears as a Button child of the board only after the last piece
        // locks, and the tray is then hidden.
        Button done = finishButton(game);
        assertNotNull(done);
        assertEquals(View.GONE, tray(game).getVisibility());
        done.performClick();
        assertTrue(game.isFinishing());
        // The first percent record is expected to be this game's, keyed by its asset URI, at 100%
        // of 36 pieces.
        PuzzlePercent saved = JigsawUtils.getFileLoadPercent().data.get(0);
        assertEquals("file:///android_asset/game_images/red_circle.png", saved.name);
        assertEquals(100.0f, saved.percent, 0.01f);
        assertEquals(36, saved.total);
    }

    @Test
    public void finishedGameIsSavedInPiecePositionOrder() throws Exception {
        // one of four reveal orders is drawn at random; in twenty games each is all but sure to come
        for (int round = 0; round < 20; round++) {
            JigsawPuzzleActivity game = openPuzzle(newGameIntent("red_circle.png"), 36);
            List<clsPuzzleItem> items = ((JigsawPuzzleAdapter) tray(game).getAdapter()).getAdapterItems();
            // The loop ends only because items is the adapter's own list, which shrinks with each
            // drag.
            while (!items.isEmpty()) {
                PuzzlePiece p = dragFromTray(game, 0, 0, 0);
                moveOnBoard(game, p, p.nX, p.nY);
            }
            finishButton(game).performClick();

            List<PuzzlePiece> saved = JigsawUtils.getFileLoadPuzzle("red_circle.png").data;
            assertEquals(36, saved.size());
            // However the pieces were placed, the saved list is ordered by position 0 to 35.
            for (int i = 0; i < 36; i++) assertEquals(i, saved.get(i).position);
        }
    }

    @Test
    public void missingImageEndsTheLoadingAndFreesTheToggles() {
        // The picture file does not exist, so loading the image fails.
        JigsawPuzzleActivity game = Robolectric.buildActivity(JigsawPuzzleActivity.class, new Intent(m_context, JigsawPuzzleActivity.class)
                .putExtra("imageFileName", "gone.jpg").putExtra("pieceTotal", 36)
                .putExtra("nImageOverride", 1000).putExtra("nPercent", -1)).setup().get();
        // the load may already have failed while the screen was set up
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is fetched right after setup, and it may already be closed.
        assertNotNull(loading);
        waitFor("loading dialog closed", () -> !loading.isShowing());
        ToggleButton corner = game.findViewById(R.id.btn_jigsaw_show_corner);
        // Once the failed load has closed the dialog, the toggles respond again: border-only mode
        // turns on.
        corner.performClick();
        assertTrue(corner.isChecked());
    }

    @Test
    public void downloadButtonsOpenThePictureSites() {
        JigsawMainActivity main = openMain();
        // The download button opens a dialog with two picture-site buttons.
        main.findViewById(R.id.btn_jigsaw_homepage_download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] buttons = {R.id.btn_homepage_unsplash, R.id.btn_homepage_pixabay};
        String[] urls = {"https://unsplash.com", "https://pixabay.com"};
        // Each site button starts HomepageDialog with that site's URL and the download flag set.
        for (int i = 0; i < 2; i++) {
            dialog.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(HomepageDialog.class.getName(), intent.getComponent().getClassName());
            assertEquals(urls[i], intent.getStringExtra("url"));
            assertTrue(intent.getBooleanExtra("download", false));
        }
    }

    // --- the rules the game rests on ---

    @Test
    public void pieceLocksOnlyWithinItsSnapDistance() throws Exception {
        JigsawPuzzleActivity game = openPuzzle(newGameIntent("red_circle.png"), 36);
        List<clsPuzzleItem> items = ((JigsawPuzzleAdapter) tray(game).getAdapter()).getAdapterItems();
        // Skips border items so the test works on the first inner piece in tray order.
        int inner = 0;
        while (items.get(inner).isCorner) inner++;
        // Dropped 60 px off its target on each axis, well outside the snap distance, so the piece
        // starts loose.
        PuzzlePiece p = dragFromTray(game, inner, 60, 60);
        // The snap distance is a tenth of the piece's diagonal. For example, a 100 by 80 piece
        // gives sqrt(16400) / 10 ≈ 12.8 px.
        float radius = (float) (Math.sqrt(p.nWidth * p.nWidth + p.nHeight * p.nHeight) / 10.0);

        // 2 px beyond the distance on one axis alone must not lock the piece, first to the right
        // and then upwards.
        moveOnBoard(game, p, p.nX + radius + 2, p.nY);
        assertTrue("locked too far right", p.isPieceMove);
        moveOnBoard(game, p, p.nX, p.nY - radius - 2);
        assertTrue("locked too far up", p.isPieceMove);
        // The offset is radius − 1 on both axes. Its straight-line length, about 1.41 × (radius −
        // 1), exceeds the radius for any radius over about 3.4, so locking here means each axis is
        // compared with the distance on its own.
        moveOnBoard(game, p, p.nX + radius - 1, p.nY - radius + 1);
        assertFalse("not locked within the snap distance", p.isPieceMove);
        // Locking snaps the piece exactly onto its target.
        assertEquals(p.nX, p.getX(), 0.01f);
        assertEquals(p.nY, p.getY(), 0.01f);

        // a locked piece no longer moves
        moveOnBoard(game, p, p.nX + 50, p.nY + 50);
        // A later drag of 50 px leaves a locked piece where it is.
        assertEquals(p.nX, p.getX(), 0.01f);
    }

    // --- helpers ---

    private File baseDir() {
        // Uses the external files dir when external storage is mounted and the internal files dir
        // otherwise, then the JigsawPuzzle subfolder.
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? m_context.getExternalFilesDir(null) : m_context.getFilesDir();
        return new File(root, "JigsawPuzzle");
    }

    private void copyAsset(String name, File to) throws Exception {
        // Creates the target's folders first, such as images/ under baseDir, or the output stream
        // could not be opened.
        to.getParentFile().mkdirs();
        try (InputStream in = m_context.getAssets().open("game_images/" + name);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[4096];
            // Copies in 4 KB blocks until read returns -1 at the end of the asset.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    /** The Intent the main screen's btn_local_game sends. */
    private ActivityController<JigsawMainActivity> mainController() {
        // setup runs the activity through create, start and resume. The idle then lets posted work
        // run, such as filling the grid.
        ActivityController<JigsawMainActivity> ctl = Robolectric.buildActivity(JigsawMainActivity.class,
                new Intent(m_context, JigsawMainActivity.class)).setup();
        idle();
        return ctl;
    }

    private JigsawMainActivity openMain() {
        return mainController().get();
    }

    /** The Intent the new-game dialog's Start button sends. */
    private Intent newGameIntent(String asset) {
        // 36 pieces, override 1000 and nPercent -1, the values the new-game tests rely on.
        return new Intent(m_context, JigsawPuzzleActivity.class)
                .putExtra("imageFileName", "file:///android_asset/game_images/" + asset)
                .putExtra("pieceTotal", 36).putExtra("nImageOverride", 1000).putExtra("nPercent", -1);
    }

    private JigsawPuzzleActivity openPuzzle(Intent intent, int count) {
        // setup starts the cutting. The wait ends once the board holds exactly count children, one
        // per piece, and the idle lets the tray settle.
        JigsawPuzzleActivity game = Robolectric.buildActivity(JigsawPuzzleActivity.class, intent).setup().get();
        ViewGroup board = game.findViewById(R.id.rl_puzzle_layout);
        waitFor("pieces cut", () -> board.getChildCount() == count);
        idle();
        return game;
    }

    private static RecyclerView tray(Activity game) {
        return game.findViewById(R.id.rv_piece_items);
    }

    private static PuzzlePiece[] pieces(Activity game) {
        // Only PuzzlePiece children are taken, because the finish Button also becomes a board
        // child. Each piece is stored at its position index, which assumes positions run 0 to
        // count − 1 without gaps.
        ViewGroup board = game.findViewById(R.id.rl_puzzle_layout);
        List<PuzzlePiece> list = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++)
            if (board.getChildAt(i) instanceof PuzzlePiece) list.add((PuzzlePiece) board.getChildAt(i));
        PuzzlePiece[] pieces = new PuzzlePiece[list.size()];
        for (PuzzlePiece p : list) pieces[p.position] = p;
        return pieces;
    }

    /**
     * The tray's order, given as the board positions of its pieces.
     */
    private static List<Integer> trayPositions(Activity game) {
        List<Integer> positions = new ArrayList<>();
        for (clsPuzzleItem item : ((JigsawPuzzleAdapter) tray(game).getAdapter()).getAdapterItems())
            positions.add(item.position);
        return positions;
    }

    /**
     * The finish button is found as the first Button among the board's children; null means the
     * puzzle is not finished yet.
     */
    private static Button finishButton(Activity game) {
        ViewGroup board = game.findViewById(R.id.rl_puzzle_layout);
        for (int i = 0; i < board.getChildCount(); i++)
            if (board.getChildAt(i) instanceof Button) return (Button) board.getChildAt(i);
        return null;
    }

    /**
     * Drags tray item trayIndex out of the tray with one finger (through the window) and drops
     * it (dx, dy) away from its target, towards the middle of the board. Returns the piece.
     */
    private static PuzzlePiece dragFromTray(Activity game, int trayIndex, float dx, float dy) {
        RecyclerView tray = tray(game);
        // Scrolling first makes sure a view holder exists for trayIndex before it is looked up.
        tray.scrollToPosition(trayIndex);
        idle();
        View child = tray.findViewHolderForAdapterPosition(trayIndex).itemView;
        // Maps the tray index to its piece through the item's position, since tray order differs
        // from board order.
        int position = ((JigsawPuzzleAdapter) tray.getAdapter()).getAdapterItems().get(trayIndex).position;
        PuzzlePiece piece = pieces(game)[position];
        float[] c = centre(child);
        // The press goes through the window's decor view, so the tray and the board see it as a
        // real finger would.
        touch(game, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // the piece is centred under the finger
        int[] board = new int[2];
        // Board-relative finger coordinates must equal the piece's centre within 1.5 px.
        game.findViewById(R.id.rl_puzzle_layout).getLocationOnScreen(board);
        assertEquals(c[0] - board[0], piece.getX() + piece.nWidth / 2, 1.5f);
        assertEquals(c[1] - board[1], piece.getY() + piece.nHeight / 2, 1.5f);
        View image = game.findViewById(R.id.iv_puzzle);
        // Flips an offset when the piece's target centre lies past the picture's middle, so the
        // drop point moves towards the middle. For example, a target right of the middle with dx
        // 40 drops 40 px to its left.
        if (piece.nX + piece.nWidth / 2 > image.getLeft() + image.getWidth() / 2f) dx = -dx;
        if (piece.nY + piece.nHeight / 2 > image.getTop() + image.getHeight() / 2f) dy = -dy;
        // The finger keeps its offset from the piece. Moving it by (nX + dx − getX) from c puts
        // the piece's left edge at nX + dx, and likewise for y.
        float x = c[0] + piece.nX + dx - piece.getX();
        float y = c[1] + piece.nY + dy - piece.getY();
        touch(game, MotionEvent.ACTION_MOVE, x, y);
        touch(game, MotionEvent.ACTION_MOVE, x, y);
        touch(game, MotionEvent.ACTION_UP, x, y);
        idle();
        return piece;
    }

    /** Drags a piece on the board with one finger so that it lands at (toX, toY). */
    private static void moveOnBoard(Activity game, PuzzlePiece piece, float toX, float toY) {
        // Same offset rule as dragFromTray, but the events go to the piece itself.
        float[] c = centre(piece);
        float x = c[0] + toX - piece.getX();
        float y = c[1] + toY - piece.getY();
        send(piece, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        send(piece, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        send(piece, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms of looper time lets the work posted after the drop run, including the lock check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void pinch(View v, float cx, float cy, float from, float to) {
        // Fingers sit symmetrically about (cx, cy), half apart. The spread grows by 10 px per
        // step, with events 16 ms apart; for example, 100 to 150 gives moves at 100, 110, …, 150.
        long t = SystemClock.uptimeMillis();
        send(v, pointers(t, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
        // The second finger's pointer index 1 is packed into the action, as MotionEvent requires
        // for POINTER_DOWN and POINTER_UP.
        send(v, pointers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
        for (float s = from; s <= to; s += 10) send(v, pointers(t += 16, MotionEvent.ACTION_MOVE, 2, cx, cy, s));
        send(v, pointers(t += 16, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to));
        send(v, pointers(t += 16, MotionEvent.ACTION_UP, 1, cx, cy, to));
    }

    private static MotionEvent pointers(long t, int action, int count, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 is to the left of the centre and finger 1 to the right, both on the same
            // row.
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static float[] centre(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // The view's centre in screen coordinates, which touch and dragFromTray use.
        return new float[]{loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f};
    }

    private static void touch(Activity a, int action, float x, float y) {
        // Sends through the decor view, so the event is routed as window input.
        send(a.getWindow().getDecorView(), MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void send(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        // Recycled after dispatch, so each event is used once.
        e.recycle();
    }

    /** A dialog button's listener runs through the dialog's handler. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static void tap(View v) {
        // The tap lands at (5, 5) inside the view, near its top-left corner.
        send(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        send(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private static View gridImage(GridView grid, int position) {
        // Grid children exist only for laid-out rows, so the test waits until the wanted position
        // has a child.
        waitFor("grid item " + position, () -> grid.getChildCount() > position - grid.getFirstVisiblePosition());
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.shape_imageview);
    }

    private static String percentText(GridView grid, int position) {
        // Returns null while the row is not laid out, and waitFor then keeps looping.
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return item == null ? null : ((TextView) item.findViewById(R.id.tv_image_percent)).getText().toString();
    }

    private static int indexOf(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((clsMainFileData) grid.getAdapter().getItem(i)).szFileName.endsWith(name)) return i;
        return -1;
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until cond holds (background work: Glide, the cutting thread). */
    private static void waitFor(String what, BooleanSupplier cond) {
        // A 40 s real-time limit. The real sleep between idles gives background threads time to
        // finish.
        long end = System.currentTimeMillis() + 40000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
