/*
 * A Gson wrapper for a list of PuzzlePercent entries; data stays null until it is filled or
 * loaded.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import com.google.gson.annotations.Expose;

import java.util.List;

class clsSavePercent {
    @Expose(deserialize=true, serialize=true)
    public List<PuzzlePercent> data = null;
}
