/*
 * The Gson save container for a count, a list of pieces and a list of item slots; both lists stay
 * null until they are assigned.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import com.google.gson.annotations.Expose;

import java.util.List;

public class clsSavePuzzle {
    @Expose(deserialize=true, serialize=true)
    public int count = 0;

    @Expose(deserialize=true, serialize=true)
    public List<PuzzlePiece> data = null;

    @Expose(deserialize=true, serialize=true)
    public List<clsPuzzleItem> item = null;
}
