package kr.co.tordevex.myphonecctv.server.opengl;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.params.Face;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.server.gltext.GLText;
import kr.co.tordevex.myphonecctv.server.gltext.Shader;

import org.videolan.libvlc.FFmpegServer;

/**
 * Renders each camera frame of the OES texture into a frame buffer of the video size, draws the
 * date/time text and the face boxes over it, and shows the result on the EGL window surface: the
 * encoder's input surface (record master) or the preview TextureView. Without an encoder the frame
 * is also converted to planar YUV 4:2:0 (BT.601, limited range) on the GPU, read back and handed
 * to FFmpegServer.setVideoFrame.
 * All calls must come from the thread that ran initEGL (the main looper).
 */
public class YuvConverter implements SurfaceTexture.OnFrameAvailableListener {

	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private static final String VERTEX_SHADER =
			"uniform mat4 u_TexMatrix;\n" +
			"attribute vec4 a_Position;\n" +
			"attribute vec4 a_TexCoordinate;\n" +
			"varying vec2 v_TexCoordinate;\n" +
			"void main() {\n" +
			"   gl_Position = a_Position;\n" +
			"   v_TexCoordinate = (u_TexMatrix * a_TexCoordinate).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_OES =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 v_TexCoordinate;\n" +
			"uniform samplerExternalOES u_Texture;\n" +
			"void main() {\n" +
			"   gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_RGB =
			"precision mediump float;\n" +
			"varying vec2 v_TexCoordinate;\n" +
			"uniform sampler2D u_Texture;\n" +
			"void main() {\n" +
			"   gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
			"}\n";

	// Packs four neighbouring samples of one plane into the RGBA bytes of one output pixel.
	// u_Step is the distance of two samples, u_Coeffs the r, g, b weights and the offset.
	private static final String FRAGMENT_SHADER_YUV =
			"precision mediump float;\n" +
			"varying vec2 v_TexCoordinate;\n" +
			"uniform sampler2D u_Texture;\n" +
			"uniform vec2 u_Step;\n" +
			"uniform vec4 u_Coeffs;\n" +
			"void main() {\n" +
			"   gl_FragColor.r = u_Coeffs.a + dot(u_Coeffs.rgb, texture2D(u_Texture, v_TexCoordinate - 1.5 * u_Step).rgb);\n" +
			"   gl_FragColor.g = u_Coeffs.a + dot(u_Coeffs.rgb, texture2D(u_Texture, v_TexCoordinate - 0.5 * u_Step).rgb);\n" +
			"   gl_FragColor.b = u_Coeffs.a + dot(u_Coeffs.rgb, texture2D(u_Texture, v_TexCoordinate + 0.5 * u_Step).rgb);\n" +
			"   gl_FragColor.a = u_Coeffs.a + dot(u_Coeffs.rgb, texture2D(u_Texture, v_TexCoordinate + 1.5 * u_Step).rgb);\n" +
			"}\n";

	// BT.601 limited range ("tv"), as yuv420p: r, g, b weights and offset
	private static final float[] COEFFS_Y = { 0.257f, 0.504f, 0.098f, 16f / 255f };
	private static final float[] COEFFS_U = { -0.148f, -0.291f, 0.439f, 128f / 255f };
	private static final float[] COEFFS_V = { 0.439f, -0.368f, -0.071f, 128f / 255f };

	// Full-screen quad as a triangle strip, and its texture coordinates: plain, mirrored on X,
	// and flipped on Y (the YUV planes are read back top row first).
	private static final float[] QUAD_POSITION = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	private static final float[] QUAD_TEXCOORD = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };
	private static final float[] QUAD_TEXCOORD_MIRROR = { 1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f };
	private static final float[] QUAD_TEXCOORD_FLIP = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private final int m_videoWidth;
	private final int m_videoHeight;
	private final int m_viewWidth;
	private final int m_viewHeight;

	private EGLDisplay m_eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext m_eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface m_eglSurface = EGL14.EGL_NO_SURFACE;
	private boolean m_isRecordMaster = false;
	private boolean m_isMirror = false;
	private boolean m_isFaceDetect = false;

	private int m_texOES = 0;
	private int m_texRgb = 0;
	private int m_fboRgb = 0;
	private int m_texYuv = 0;
	private int m_fboYuv = 0;

	private final Shader m_shaderOES = new Shader();
	private final Shader m_shaderRgb = new Shader();
	private final Shader m_shaderYuv = new Shader();
	private GLSquare m_glSquare = null;
	private GLText m_glText = null;

	private final FloatBuffer m_quadPosition;
	private final FloatBuffer m_quadTexCoord;
	private final FloatBuffer m_quadTexCoordMirror;
	private final FloatBuffer m_quadTexCoordFlip;

	private final float[] m_matTexture = new float[ 16 ];
	private final float[] m_matIdentity = new float[ 16 ];
	private final float[] m_matText = new float[ 16 ];
	private final android.graphics.Matrix m_matFace = new android.graphics.Matrix();
	private final SimpleDateFormat m_dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );

	private ByteBuffer m_readBuffer = null;
	private ByteBuffer m_frameBuffer = null;
	private int[] m_lineSize = null;

	public YuvConverter( int videoWidth, int videoHeight, int viewWidth, int viewHeight ) {
		m_videoWidth = videoWidth;
		m_videoHeight = videoHeight;
		m_viewWidth = viewWidth;
		m_viewHeight = viewHeight;

		m_quadPosition = createFloatBuffer( QUAD_POSITION );
		m_quadTexCoord = createFloatBuffer( QUAD_TEXCOORD );
		m_quadTexCoordMirror = createFloatBuffer( QUAD_TEXCOORD_MIRROR );
		m_quadTexCoordFlip = createFloatBuffer( QUAD_TEXCOORD_FLIP );

		Matrix.setIdentityM( m_matIdentity, 0 );
		Matrix.setIdentityM( m_matTexture, 0 );
		// Text is placed in video pixels with y growing upward.
		Matrix.orthoM( m_matText, 0, 0, videoWidth, 0, videoHeight, -1, 1 );
	}

	/**
	 * Creates an ES2 context with a window surface on eglSurface (a Surface or a SurfaceTexture)
	 * and makes it current. recordMaster marks the encoder's input surface; mirror flips the
	 * picture on X (front camera).
	 */
	public boolean initEGL( Object eglSurface, boolean recordMaster, boolean mirror ) {
		m_isRecordMaster = recordMaster;
		m_isMirror = mirror;

		try {
			m_eglDisplay = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY );
			if( m_eglDisplay == EGL14.EGL_NO_DISPLAY ) {
				return false;
			}
			int[] version = new int[ 2 ];
			if( !EGL14.eglInitialize( m_eglDisplay, version, 0, version, 1 ) ) {
				m_eglDisplay = EGL14.EGL_NO_DISPLAY;
				return false;
			}

			int[] attribList = {
					EGL14.EGL_RED_SIZE, 8,
					EGL14.EGL_GREEN_SIZE, 8,
					EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_ALPHA_SIZE, 8,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					recordMaster ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
					EGL14.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[ 1 ];
			int[] numConfigs = new int[ 1 ];
			if( !EGL14.eglChooseConfig( m_eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0 ) || numConfigs[ 0 ] <= 0 ) {
				return false;
			}

			int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
			m_eglContext = EGL14.eglCreateContext( m_eglDisplay, configs[ 0 ], EGL14.EGL_NO_CONTEXT, contextAttribs, 0 );
			if( m_eglContext == null || m_eglContext == EGL14.EGL_NO_CONTEXT ) {
				m_eglContext = EGL14.EGL_NO_CONTEXT;
				return false;
			}

			int[] surfaceAttribs = { EGL14.EGL_NONE };
			m_eglSurface = EGL14.eglCreateWindowSurface( m_eglDisplay, configs[ 0 ], eglSurface, surfaceAttribs, 0 );
			if( m_eglSurface == null || m_eglSurface == EGL14.EGL_NO_SURFACE ) {
				m_eglSurface = EGL14.EGL_NO_SURFACE;
				return false;
			}

			return EGL14.eglMakeCurrent( m_eglDisplay, m_eglSurface, m_eglSurface, m_eglContext );
		} catch( RuntimeException e ) {
			// a null or unsupported window object
			return false;
		}
	}

	/**
	 * With the context current: the OES texture the camera writes to, the frame buffer of the
	 * video size, the programs, the face boxes and (drawText) the date/time text. Without an
	 * encoder also the YUV frame buffer and the read-back buffers.
	 */
	public boolean setFrameBuffer( boolean drawText ) {
		if( m_eglContext == EGL14.EGL_NO_CONTEXT ) {
			return false;
		}

		int[] tex = new int[ 1 ];
		GLES20.glGenTextures( 1, tex, 0 );
		m_texOES = tex[ 0 ];
		GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_texOES );
		GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0 );

		m_texRgb = createTexture( m_videoWidth, m_videoHeight );
		m_fboRgb = createFrameBuffer( m_texRgb );

		try {
			m_shaderOES.setProgram( VERTEX_SHADER, FRAGMENT_SHADER_OES );
			m_shaderRgb.setProgram( VERTEX_SHADER, FRAGMENT_SHADER_RGB );
			if( !m_isRecordMaster ) {
				m_shaderYuv.setProgram( VERTEX_SHADER, FRAGMENT_SHADER_YUV );
			}
		} catch( Exception e ) {
			return false;
		}

		if( !m_isRecordMaster ) {
			// Y: width/4 RGBA pixels per row for height rows; U and V side by side below it, each
			// width/8 pixels for height/2 rows.
			m_texYuv = createTexture( m_videoWidth / 4, m_videoHeight * 3 / 2 );
			m_fboYuv = createFrameBuffer( m_texYuv );
			m_readBuffer = ByteBuffer.allocateDirect( m_videoWidth * m_videoHeight * 3 / 2 ).order( ByteOrder.nativeOrder() );

			int[] lineSize = FFmpegServer.m_isLibLoad ? FFmpegServer.videoLinesize( m_videoWidth, m_videoHeight ) : null;
			if( lineSize == null || lineSize.length < 3 ) {
				lineSize = new int[] { m_videoWidth, m_videoWidth / 2, m_videoWidth / 2 };
			}
			m_lineSize = lineSize;
			m_frameBuffer = ByteBuffer.allocateDirect( lineSize[ 0 ] * m_videoHeight + ( lineSize[ 1 ] + lineSize[ 2 ] ) * ( m_videoHeight / 2 ) );
		}

		// Face bounds come in preview pixels with y growing downward, like the picture rows.
		m_glSquare = new GLSquare( m_videoWidth, m_videoHeight, true, false );
		if( !m_glSquare.initSquare() ) {
			return false;
		}

		if( drawText ) {
			m_glText = new GLText();
			if( !m_glText.load( Math.max( 12, Math.min( 120, m_videoWidth / 30 ) ), 2, 2 ) ) {
				m_glText.deleteProgram();
				m_glText = null;
			}
		}
		return true;
	}

	public int getTexOESHandle() {
		return m_texOES;
	}

	/**
	 * The live matrix that maps sensor coordinates to preview pixels; the caller sets it up.
	 */
	public android.graphics.Matrix getFaceDetectionMatrix( boolean faceDetect ) {
		m_isFaceDetect = faceDetect;
		return m_matFace;
	}

	public void setFaceRect( Face[] faces ) {
		if( m_glSquare != null ) {
			m_glSquare.setFaceRect( m_isFaceDetect ? m_matFace : null, faces );
		}
	}

	@Override
	public void onFrameAvailable( SurfaceTexture surfaceTexture ) {
		if( m_eglSurface == EGL14.EGL_NO_SURFACE || m_fboRgb == 0 ) {
			return;
		}
		try {
			EGL14.eglMakeCurrent( m_eglDisplay, m_eglSurface, m_eglSurface, m_eglContext );
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix( m_matTexture );

			// camera picture into the frame buffer
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, m_fboRgb );
			GLES20.glViewport( 0, 0, m_videoWidth, m_videoHeight );
			drawQuad( m_shaderOES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_texOES, m_matTexture, m_isMirror ? m_quadTexCoordMirror : m_quadTexCoord );

			// overlays
			if( m_isFaceDetect && m_glSquare != null ) {
				m_glSquare.draw();
			}
			if( m_glText != null ) {
				GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
				m_glText.drawText( m_dateFormat.format( new Date() ), 5, m_videoHeight, m_matText );
			}

			// frame buffer onto the window surface
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );
			if( m_isRecordMaster || m_viewWidth <= 0 || m_viewHeight <= 0 ) {
				GLES20.glViewport( 0, 0, m_videoWidth, m_videoHeight );
			} else {
				GLES20.glViewport( 0, 0, m_viewWidth, m_viewHeight );
			}
			drawQuad( m_shaderRgb, GLES20.GL_TEXTURE_2D, m_texRgb, m_matIdentity, m_quadTexCoord );
			if( m_isRecordMaster ) {
				EGLExt.eglPresentationTimeANDROID( m_eglDisplay, m_eglSurface, surfaceTexture.getTimestamp() );
			}
			EGL14.eglSwapBuffers( m_eglDisplay, m_eglSurface );

			if( !m_isRecordMaster ) {
				convertYuv();
			}
		} catch( RuntimeException ignored ) {
			// a frame after release, or a lost surface
		}
	}

	/**
	 * Draws the three planes of the frame buffer into the YUV frame buffer, reads them back and
	 * hands them to the muxer as one planar frame laid out with the muxer's line sizes.
	 */
	private void convertYuv() {
		final int w = m_videoWidth;
		final int h = m_videoHeight;

		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, m_fboYuv );
		m_shaderYuv.useProgram();
		int stepHandle = m_shaderYuv.getHandle( "u_Step" );
		int coeffsHandle = m_shaderYuv.getHandle( "u_Coeffs" );

		// Y: 4 samples one pixel apart per output pixel
		GLES20.glViewport( 0, 0, w / 4, h );
		GLES20.glUniform2f( stepHandle, 1.0f / w, 0 );
		GLES20.glUniform4fv( coeffsHandle, 1, COEFFS_Y, 0 );
		drawQuad( m_shaderYuv, GLES20.GL_TEXTURE_2D, m_texRgb, m_matIdentity, m_quadTexCoordFlip );

		// U and V: 4 samples two pixels apart, at half height
		m_shaderYuv.useProgram();
		GLES20.glViewport( 0, h, w / 8, h / 2 );
		GLES20.glUniform2f( stepHandle, 2.0f / w, 0 );
		GLES20.glUniform4fv( coeffsHandle, 1, COEFFS_U, 0 );
		drawQuad( m_shaderYuv, GLES20.GL_TEXTURE_2D, m_texRgb, m_matIdentity, m_quadTexCoordFlip );

		m_shaderYuv.useProgram();
		GLES20.glViewport( w / 8, h, w / 8, h / 2 );
		GLES20.glUniform2f( stepHandle, 2.0f / w, 0 );
		GLES20.glUniform4fv( coeffsHandle, 1, COEFFS_V, 0 );
		drawQuad( m_shaderYuv, GLES20.GL_TEXTURE_2D, m_texRgb, m_matIdentity, m_quadTexCoordFlip );

		m_readBuffer.clear();
		GLES20.glReadPixels( 0, 0, w / 4, h * 3 / 2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, m_readBuffer );
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );

		// rows of w bytes: h rows of Y, then h/2 rows holding a U row and a V row each
		m_frameBuffer.clear();
		int uOffset = m_lineSize[ 0 ] * h;
		int vOffset = uOffset + m_lineSize[ 1 ] * ( h / 2 );
		for( int row = 0; row < h; ++row ) {
			copyRow( row * w, row * m_lineSize[ 0 ], w );
		}
		for( int row = 0; row < h / 2; ++row ) {
			copyRow( ( h + row ) * w, uOffset + row * m_lineSize[ 1 ], w / 2 );
			copyRow( ( h + row ) * w + w / 2, vOffset + row * m_lineSize[ 2 ], w / 2 );
		}
		int size = vOffset + m_lineSize[ 2 ] * ( h / 2 );
		m_frameBuffer.position( 0 );
		m_frameBuffer.limit( size );

		if( FFmpegServer.m_isLibLoad ) {
			FFmpegServer.setVideoFrame( m_frameBuffer, size, false );
		}
	}

	private void copyRow( int from, int to, int length ) {
		ByteBuffer src = m_readBuffer.duplicate();
		src.limit( from + length );
		src.position( from );
		m_frameBuffer.limit( m_frameBuffer.capacity() );
		m_frameBuffer.position( to );
		m_frameBuffer.put( src );
	}

	private void drawQuad( Shader shader, int target, int texture, float[] texMatrix, FloatBuffer texCoord ) {
		shader.useProgram();
		int positionHandle = shader.getHandle( "a_Position" );
		int texCoordHandle = shader.getHandle( "a_TexCoordinate" );

		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
		GLES20.glBindTexture( target, texture );
		GLES20.glUniform1i( shader.getHandle( "u_Texture" ), 0 );
		GLES20.glUniformMatrix4fv( shader.getHandle( "u_TexMatrix" ), 1, false, texMatrix, 0 );

		m_quadPosition.position( 0 );
		texCoord.position( 0 );
		GLES20.glEnableVertexAttribArray( positionHandle );
		GLES20.glVertexAttribPointer( positionHandle, 2, GLES20.GL_FLOAT, false, 8, m_quadPosition );
		GLES20.glEnableVertexAttribArray( texCoordHandle );
		GLES20.glVertexAttribPointer( texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoord );

		GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 );

		GLES20.glDisableVertexAttribArray( positionHandle );
		GLES20.glDisableVertexAttribArray( texCoordHandle );
		GLES20.glBindTexture( target, 0 );
		shader.clearProgram();
	}

	/**
	 * Deletes the GL objects and tears the EGL context down. Safe after a failed init and when
	 * called twice.
	 */
	public void release() {
		if( m_eglDisplay != EGL14.EGL_NO_DISPLAY && m_eglContext != EGL14.EGL_NO_CONTEXT && m_eglSurface != EGL14.EGL_NO_SURFACE ) {
			EGL14.eglMakeCurrent( m_eglDisplay, m_eglSurface, m_eglSurface, m_eglContext );
		}

		if( m_glText != null ) {
			m_glText.deleteProgram();
			m_glText = null;
		}
		if( m_glSquare != null ) {
			m_glSquare.release();
			m_glSquare = null;
		}
		m_shaderOES.deleteProgram();
		m_shaderRgb.deleteProgram();
		m_shaderYuv.deleteProgram();

		int[] fbos = { m_fboRgb, m_fboYuv };
		GLES20.glDeleteFramebuffers( fbos.length, fbos, 0 );
		int[] textures = { m_texOES, m_texRgb, m_texYuv };
		GLES20.glDeleteTextures( textures.length, textures, 0 );
		m_fboRgb = m_fboYuv = 0;
		m_texOES = m_texRgb = m_texYuv = 0;
		m_readBuffer = null;
		m_frameBuffer = null;

		if( m_eglDisplay != EGL14.EGL_NO_DISPLAY ) {
			EGL14.eglMakeCurrent( m_eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT );
			if( m_eglSurface != EGL14.EGL_NO_SURFACE ) {
				EGL14.eglDestroySurface( m_eglDisplay, m_eglSurface );
			}
			if( m_eglContext != EGL14.EGL_NO_CONTEXT ) {
				EGL14.eglDestroyContext( m_eglDisplay, m_eglContext );
			}
			EGL14.eglReleaseThread();
			EGL14.eglTerminate( m_eglDisplay );
		}
		m_eglSurface = EGL14.EGL_NO_SURFACE;
		m_eglContext = EGL14.EGL_NO_CONTEXT;
		m_eglDisplay = EGL14.EGL_NO_DISPLAY;
	}

	private static int createTexture( int width, int height ) {
		int[] tex = new int[ 1 ];
		GLES20.glGenTextures( 1, tex, 0 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, tex[ 0 ] );
		GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null );
		GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
		return tex[ 0 ];
	}

	private static int createFrameBuffer( int texture ) {
		int[] fbo = new int[ 1 ];
		GLES20.glGenFramebuffers( 1, fbo, 0 );
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, fbo[ 0 ] );
		GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0 );
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );
		return fbo[ 0 ];
	}

	private static FloatBuffer createFloatBuffer( float[] values ) {
		FloatBuffer buffer = ByteBuffer.allocateDirect( values.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		buffer.put( values );
		buffer.position( 0 );
		return buffer;
	}
}
