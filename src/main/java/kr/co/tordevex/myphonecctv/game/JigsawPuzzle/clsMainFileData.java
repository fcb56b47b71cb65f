/*
 * Holds per-file state for one entry; the constructor stores the name and sets fixed defaults,
 * with neither flag set.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

public class clsMainFileData {
    public boolean isDefault;
    public boolean isSelected;
    public float percent;
    public int total;
    public int override;

    public String szFileName;

    public clsMainFileData(String szName) {
        szFileName = szName;
        isDefault = false;
        isSelected = false;
        percent = -1.0f;
        total = 36;
        override = 1000;
    }
}
