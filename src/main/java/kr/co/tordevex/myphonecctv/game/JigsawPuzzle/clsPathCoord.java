/*
 * A Gson-serializable record of a path offset, a scale pair and a type code. The no-argument
 * constructor gives zero offsets, unit scale and type 0, and Gson can use it when loading.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import com.google.gson.annotations.Expose;

class clsPathCoord {
    @Expose(deserialize=true, serialize=true)
    public float fPathX;
    @Expose(deserialize=true, serialize=true)
    public float fPathY;
    @Expose(deserialize=true, serialize=true)
    public float fScaleX;
    @Expose(deserialize=true, serialize=true)
    public float fScaleY;
    @Expose(deserialize=true, serialize=true)
    public int nType;

    public clsPathCoord() {
        fPathX = 0;
        fPathY = 0;
        fScaleX = 1;
        fScaleY = 1;
        nType = 0;
    }

    public clsPathCoord(float fX, float fY, float fsX, float fsY, int type) {
        fPathX = fX;
        fPathY = fY;
        fScaleX = fsX;
        fScaleY = fsY;
        nType = type;
    }
}
