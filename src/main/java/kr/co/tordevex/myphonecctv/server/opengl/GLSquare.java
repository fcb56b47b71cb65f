/*
 * Draws a white outline rectangle around each detected camera face in an OpenGL ES 2.0 view
 * measured in pixels. The constructor fixes a projection-times-view matrix from the view size and
 * the mirror flags. initSquare must then run on the thread that owns the GL context, to build the
 * shader and read its handles. setFaceRect turns up to fifteen faces into centers and corner
 * offsets in reused clsFaceInfo slots. draw renders each stored face by moving its corners to its
 * center.
 */
package kr.co.tordevex.myphonecctv.server.opengl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.camera2.params.Face;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import kr.co.tordevex.myphonecctv.server.gltext.Shader;

public class GLSquare {

	private final Shader m_shader;
	private int m_positionLoc;
	private int m_mvpMatrixLoc;

	/**
	 * Projection times view, fixed at construction; draw multiplies it by a per-face translation
	 * into m_matMvpFinal.
	 */
	private final float[] m_matMvp;
	private final float[] m_matMvpFinal;
	private final float[] m_matModel = new float[ 16 ];

	private int mFaceTotal = 0;
	private final int mFaceMax = 15;
	private final RectF m_faceRect = new RectF();
	/**
	 * Reused slots, one per face up to mFaceMax; only the first mFaceTotal slots hold current
	 * faces.
	 */
	private final clsFaceInfo[] m_faceInfos = new clsFaceInfo[mFaceMax];
	private int m_faceIndex;

	private final FloatBuffer m_pVertex;

	public GLSquare( int viewWidth, int viewHeight, boolean mirrorX, boolean mirrorY ) {

		m_shader = new Shader();
		m_positionLoc = -1;
		m_mvpMatrixLoc = -1;

		m_matMvp = new float[ 16 ];
		m_matMvpFinal = new float[ 16 ];

		for( m_faceIndex = 0; m_faceIndex < mFaceMax; ++m_faceIndex ) {
			m_faceInfos[ m_faceIndex ] = new clsFaceInfo();
		}

		final int VERTEX_COUNT = 4;
		final int BYTES_PER_FLOAT = 4;
		// Holds one face's four x,y corners at a time, as a direct buffer in native byte order so
		// GL can read it.
		m_pVertex = ByteBuffer.allocateDirect( VERTEX_COUNT * 2 * BYTES_PER_FLOAT )
						.order( ByteOrder.nativeOrder() ).asFloatBuffer();

		float[] projectionMatrix = new float[ 16 ];
		float[] viewMatrix = new float[ 16 ];

		// With mirrorX, bottom is viewHeight and top is 0, so y grows downward; with mirrorY, left
		// is viewWidth, so x is reversed; otherwise the origin is bottom-left. mirrorX wins if
		// both flags are set.
		if( mirrorX ) {
			Matrix.orthoM( projectionMatrix, 0
							, 0, viewWidth
							, viewHeight, 0, -10, 10 );
		} else if( mirrorY ) {
			Matrix.orthoM( projectionMatrix, 0
							, viewWidth, 0
							, 0, viewHeight, -10, 10 );
		} else {
			Matrix.orthoM( projectionMatrix, 0
							, 0, viewWidth
							, 0, viewHeight, -10, 10 );
		}

		// The eye is at the origin, looking down -Z with +Y up, so this view matrix is the
		// identity and m_matMvp equals the projection.
		Matrix.setLookAtM( viewMatrix, 0
						, 0, 0, 0
						, 0, 0, -1
						, 0, 1, 0 );

		Matrix.multiplyMM( m_matMvp, 0, projectionMatrix, 0, viewMatrix, 0 );
	}

	public boolean initSquare() {

		try {
			m_shader.setProgram(
					"uniform mat4 uMVPMatrix;attribute vec4 vPosition;void main() {  gl_Position = uMVPMatrix * vPosition;}"
					, "precision mediump float;void main() {  gl_FragColor = vec4(1,1,1,1);}"
			);
		} catch( Exception e ) {
			// If the shader fails to build, the program is deleted and both handles stay -1.
			release();
			return false;
		}

		m_positionLoc = m_shader.getHandle( "vPosition" );
		m_mvpMatrixLoc = m_shader.getHandle( "uMVPMatrix" );

		return true;
	}

	public void setFaceRect( final android.graphics.Matrix invertedMatrix, Face[] faces ) {

		for( clsFaceInfo faceInfo : m_faceInfos ) {
			faceInfo.center.x = faceInfo.center.y = 0;

			faceInfo.vertex[ 0 ] = faceInfo.vertex[ 1 ] = 0;
			faceInfo.vertex[ 2 ] = faceInfo.vertex[ 3 ] = 0;
			faceInfo.vertex[ 4 ] = faceInfo.vertex[ 5 ] = 0;
			faceInfo.vertex[ 6 ] = faceInfo.vertex[ 7 ] = 0;
		}

		mFaceTotal = 0;

		if( faces == null || faces.length <= 0 ) {
			return;
		}

		for( m_faceIndex = 0; m_faceIndex < faces.length; m_faceIndex++ ) {
			if( m_faceIndex >= mFaceMax ) {
				break;
			}

			// Faces are recorded only when a mapping matrix is given; with null, mFaceTotal stays
			// 0 and draw outputs nothing.
			if( invertedMatrix != null ) {

				m_faceRect.set( faces[ m_faceIndex ].getBounds() );
				invertedMatrix.mapRect( m_faceRect );

				m_faceInfos[ m_faceIndex ].center.x = m_faceRect.centerX();
				m_faceInfos[ m_faceIndex ].center.y = m_faceRect.centerY();

				float xHalf = m_faceRect.width() * 0.5f;
				float yHalf = m_faceRect.height() * 0.5f;

				// The corners run top-left, top-right, bottom-right, bottom-left around the center
				// so that GL_LINE_LOOP traces the rectangle. For example, a mapped rect 100 wide
				// and 60 high gives (-50,30), (50,30), (50,-30), (-50,-30).
				m_faceInfos[ m_faceIndex ].vertex[ 0 ] = -xHalf;
				m_faceInfos[ m_faceIndex ].vertex[ 1 ] = yHalf;

				m_faceInfos[ m_faceIndex ].vertex[ 2 ] = xHalf;
				m_faceInfos[ m_faceIndex ].vertex[ 3 ] = yHalf;

				m_faceInfos[ m_faceIndex ].vertex[ 4 ] = xHalf;
				m_faceInfos[ m_faceIndex ].vertex[ 5 ] = -yHalf;

				m_faceInfos[ m_faceIndex ].vertex[ 6 ] = -xHalf;
				m_faceInfos[ m_faceIndex ].vertex[ 7 ] = -yHalf;

				mFaceTotal += 1;
			}
		}
	}

	public void draw() {
		if( m_shader == null ) {
			return;
		}

		m_shader.useProgram();

		GLES20.glEnableVertexAttribArray( m_positionLoc );

		for( int i = 0; i < mFaceTotal; ++i ) {

			m_pVertex.clear();
			m_pVertex.put( m_faceInfos[ i ].vertex, 0, 8 );
			m_pVertex.flip();

			Matrix.setIdentityM( m_matModel, 0 );
			Matrix.translateM( m_matModel, 0
							, m_faceInfos[ i ].center.x, m_faceInfos[ i ].center.y, 0 );
			Matrix.multiplyMM( m_matMvpFinal, 0, m_matMvp, 0, m_matModel, 0 );

			GLES20.glUniformMatrix4fv( m_mvpMatrixLoc, 1, false, m_matMvpFinal, 0 );
			// Each vertex is two floats, so the stride is 8 bytes (2 × 4).
			GLES20.glVertexAttribPointer( m_positionLoc, 2, GLES20.GL_FLOAT, false, 8, m_pVertex );

			GLES20.glDrawArrays( GLES20.GL_LINE_LOOP, 0, 4 );
		}

		GLES20.glDisableVertexAttribArray( m_positionLoc );
		m_shader.clearProgram();
	}

	public void release() {
		if( m_shader != null ) m_shader.deleteProgram();
	}
}
