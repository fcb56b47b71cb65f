/*
 * Per-face center point plus four corner offsets stored as x,y pairs.
 */
package kr.co.tordevex.myphonecctv.server.opengl;

import android.graphics.PointF;

class clsFaceInfo {

	public PointF center = new PointF( 0, 0 );
	public float[] vertex = new float[ 8 ];

}
