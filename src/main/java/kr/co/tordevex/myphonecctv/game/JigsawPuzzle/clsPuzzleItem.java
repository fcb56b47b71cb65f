/*
 * Describes one board slot, which is either an item box or a puzzle piece.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;

class clsPuzzleItem {
    @Expose(deserialize=true, serialize=true)
    public int position;                // 박스 위치
    @Expose(deserialize=true, serialize=true)
    public boolean isCorner;
    @Expose(deserialize=true, serialize=true)
    public boolean isItemBox;           //True: 아이템 박스, False: 퍼즐 조각(puzzle position)

    public Drawable drawableItem;

    public clsPuzzleItem() {
        isItemBox = false;
        position = 0;
        drawableItem = null;
        isCorner = false;
    }

    public clsPuzzleItem(int nPosition, Drawable drawable) {
        isItemBox = false;
        position = nPosition;
        drawableItem = drawable;
        isCorner = false;
    }

    /**
     * This is the only constructor that sets isItemBox true, and it takes the corner flag from its
     * third argument.
     */
    public clsPuzzleItem(int nPosition, Drawable drawable, boolean isBoxEdge) {
        isItemBox = true;
        position = nPosition;
        drawableItem = drawable;
        isCorner = isBoxEdge;
    }
}
