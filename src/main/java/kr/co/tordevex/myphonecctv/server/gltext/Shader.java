package kr.co.tordevex.myphonecctv.server.gltext;

import android.opengl.GLES20;

/**
 * One GLES2 program: compiles and links a vertex and a fragment shader, and looks up the
 * attribute and uniform handles by name. Needs a current EGL context for every call but the
 * constructor.
 */
public class Shader {

	private int m_program = 0;
	private int m_vertexShader = 0;
	private int m_fragmentShader = 0;

	public Shader() {
	}

	/**
	 * Compiles both sources and links them. Throws when a shader does not compile or the program
	 * does not link; nothing is kept in that case.
	 */
	public void setProgram(String vertexSource, String fragmentSource) throws Exception {
		deleteProgram();

		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader;
		try {
			fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		} catch(Exception e) {
			GLES20.glDeleteShader(vertexShader);
			throw e;
		}

		int program = GLES20.glCreateProgram();
		if(program == 0) {
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			throw new Exception("glCreateProgram failed");
		}
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if(status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			throw new Exception("link failed: " + log);
		}

		m_program = program;
		m_vertexShader = vertexShader;
		m_fragmentShader = fragmentShader;
	}

	private static int loadShader(int type, String source) throws Exception {
		int shader = GLES20.glCreateShader(type);
		if(shader == 0) {
			throw new Exception("glCreateShader failed");
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if(status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new Exception("compile failed: " + log);
		}
		return shader;
	}

	/**
	 * Location of an attribute, or of a uniform when no attribute has that name; -1 if neither.
	 */
	public int getHandle(String name) {
		if(m_program == 0) {
			return -1;
		}
		int handle = GLES20.glGetAttribLocation(m_program, name);
		if(handle == -1) {
			handle = GLES20.glGetUniformLocation(m_program, name);
		}
		return handle;
	}

	public void useProgram() {
		GLES20.glUseProgram(m_program);
	}

	public void clearProgram() {
		GLES20.glUseProgram(0);
	}

	/**
	 * Safe to call when no program was made, and more than once.
	 */
	public void deleteProgram() {
		if(m_program != 0) {
			GLES20.glDeleteProgram(m_program);
			m_program = 0;
		}
		if(m_vertexShader != 0) {
			GLES20.glDeleteShader(m_vertexShader);
			m_vertexShader = 0;
		}
		if(m_fragmentShader != 0) {
			GLES20.glDeleteShader(m_fragmentShader);
			m_fragmentShader = 0;
		}
	}
}
