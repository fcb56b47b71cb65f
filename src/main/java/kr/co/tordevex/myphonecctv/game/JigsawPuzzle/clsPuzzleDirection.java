/*
 * Holds a position and one integer type per side (left, bottom, right, upper). Every type starts
 * at 0, and only the second constructor sets a position.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

class clsPuzzleDirection {
    public int nTypeLeft;
    public int nTypeBottom;
    public int nTypeRight;
    public int nTypeUpper;
    public int position;

    public clsPuzzleDirection() {
        position = 0;
        nTypeLeft = 0;
        nTypeBottom = 0;
        nTypeRight = 0;
        nTypeUpper = 0;
    }

    public clsPuzzleDirection(int nPosition) {
        position = nPosition;
        nTypeLeft = 0;
        nTypeBottom = 0;
        nTypeRight = 0;
        nTypeUpper = 0;
    }
}
