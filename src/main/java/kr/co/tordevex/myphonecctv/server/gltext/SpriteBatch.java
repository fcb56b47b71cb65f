package kr.co.tordevex.myphonecctv.server.gltext;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Collects up to maxSprites character quads and draws them with one glDrawElements. Each quad
 * carries the index of its own MVP matrix, which goes into the u_MVPMatrix[] uniform array of the
 * GLText shader.
 */
public class SpriteBatch {

	// x, y, u, v, matrix index
	private static final int VERTEX_SIZE = 5;
	private static final int VERTICES_PER_SPRITE = 4;
	private static final int INDICES_PER_SPRITE = 6;

	private final Shader m_shader;
	private final int m_maxSprites;

	private final float[] m_vertices;
	private final FloatBuffer m_vertexBuffer;
	private final ShortBuffer m_indexBuffer;
	private int m_bufferIndex = 0;
	private int m_numSprites = 0;

	private float[] m_matViewProj = null;
	private final float[] m_matMvp = new float[16];
	private final float[] m_matMvps;

	/**
	 * @param shader     - the GLText program (a_Position, a_TexCoordinate, a_MVPMatrixIndex, u_MVPMatrix)
	 * @param maxSprites - quads per draw call; the size of the shader's u_MVPMatrix array
	 * @param fontSize   - text size the atlas was built for (the quads come sized from GLText)
	 */
	public SpriteBatch(Shader shader, int maxSprites, int fontSize) {
		m_shader = shader;
		m_maxSprites = maxSprites;

		m_vertices = new float[maxSprites * VERTICES_PER_SPRITE * VERTEX_SIZE];
		m_vertexBuffer = ByteBuffer.allocateDirect(m_vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		m_matMvps = new float[maxSprites * 16];

		// Two triangles per quad: 0-1-2 and 2-3-0.
		short[] indices = new short[maxSprites * INDICES_PER_SPRITE];
		short j = 0;
		for(int i = 0; i < indices.length; i += INDICES_PER_SPRITE, j += VERTICES_PER_SPRITE) {
			indices[i] = j;
			indices[i + 1] = (short)(j + 1);
			indices[i + 2] = (short)(j + 2);
			indices[i + 3] = (short)(j + 2);
			indices[i + 4] = (short)(j + 3);
			indices[i + 5] = j;
		}
		m_indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		m_indexBuffer.put(indices);
		m_indexBuffer.flip();
	}

	/**
	 * Starts an empty batch that projects with the given view-projection matrix.
	 */
	public void beginBatch(float[] viewProjMatrix) {
		m_matViewProj = viewProjMatrix;
		m_numSprites = 0;
		m_bufferIndex = 0;
	}

	/**
	 * Draws the collected quads with the current program state. With reset the batch is emptied
	 * afterwards; without it the same quads can be drawn again (GLText draws them twice).
	 */
	public void endBatch(boolean reset) {
		if(m_numSprites > 0) {
			int positionHandle = m_shader.getHandle("a_Position");
			int texCoordHandle = m_shader.getHandle("a_TexCoordinate");
			int indexHandle = m_shader.getHandle("a_MVPMatrixIndex");
			int mvpHandle = m_shader.getHandle("u_MVPMatrix");

			GLES20.glUniformMatrix4fv(mvpHandle, m_numSprites, false, m_matMvps, 0);

			m_vertexBuffer.clear();
			m_vertexBuffer.put(m_vertices, 0, m_bufferIndex);
			m_vertexBuffer.flip();

			final int stride = VERTEX_SIZE * 4;
			m_vertexBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, stride, m_vertexBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);
			m_vertexBuffer.position(2);
			GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, stride, m_vertexBuffer);
			GLES20.glEnableVertexAttribArray(texCoordHandle);
			m_vertexBuffer.position(4);
			GLES20.glVertexAttribPointer(indexHandle, 1, GLES20.GL_FLOAT, false, stride, m_vertexBuffer);
			GLES20.glEnableVertexAttribArray(indexHandle);
			m_vertexBuffer.position(0);

			m_indexBuffer.position(0);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, m_numSprites * INDICES_PER_SPRITE, GLES20.GL_UNSIGNED_SHORT, m_indexBuffer);

			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glDisableVertexAttribArray(texCoordHandle);
			GLES20.glDisableVertexAttribArray(indexHandle);
		}
		if(reset) {
			m_numSprites = 0;
			m_bufferIndex = 0;
		}
	}

	/**
	 * Adds one quad centred on x,y (model space) with the given texture region. A full batch is
	 * drawn and emptied first.
	 */
	public void drawSprite(float x, float y, float width, float height, TextureRegion region, float[] modelMatrix) {
		if(m_numSprites == m_maxSprites) {
			endBatch(true);
		}

		float halfWidth = width / 2.0f;
		float halfHeight = height / 2.0f;
		float x1 = x - halfWidth;
		float y1 = y - halfHeight;
		float x2 = x + halfWidth;
		float y2 = y + halfHeight;
		float index = m_numSprites;

		// bottom-left, bottom-right, top-right, top-left; the atlas has v growing downward
		addVertex(x1, y1, region.u1, region.v2, index);
		addVertex(x2, y1, region.u2, region.v2, index);
		addVertex(x2, y2, region.u2, region.v1, index);
		addVertex(x1, y2, region.u1, region.v1, index);

		if(m_matViewProj != null) {
			Matrix.multiplyMM(m_matMvp, 0, m_matViewProj, 0, modelMatrix, 0);
		} else {
			System.arraycopy(modelMatrix, 0, m_matMvp, 0, 16);
		}
		System.arraycopy(m_matMvp, 0, m_matMvps, m_numSprites * 16, 16);

		m_numSprites++;
	}

	private void addVertex(float x, float y, float u, float v, float index) {
		m_vertices[m_bufferIndex++] = x;
		m_vertices[m_bufferIndex++] = y;
		m_vertices[m_bufferIndex++] = u;
		m_vertices[m_bufferIndex++] = v;
		m_vertices[m_bufferIndex++] = index;
	}
}
