package kr.co.tordevex.myphonecctv.server.gltext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

/**
 * 
 * Class for rendering OpenGL text using Android's text rendering functions in
 * OpenGL
 * 
 * NB This should be instantiated and used from within the OpenGL rendering
 * system, such as from within the onSurfaceCreated function in a custom
 * GLSurfaceView renderer.
 * 
 * @file GLText.java
 */
public class GLText {
	// ///////////////////////////////////////////////////////////////////////////////
	// Data

	// Holds the shader program
	private final Shader m_shader;

	// Holds model/view/projection matrix.
	private final float[] m_matModel;

	// Holds the shader variables
	private int m_pixelType_v;              // Pixel Type (Normal/Image). Used to determine if pixels need to be colored (alpha)
	/**
	 * Handle of the u_Texture sampler uniform; end() sets it to unit 0, where the atlas is bound,
	 * for each of its two passes.
	 */
	private final int m_hTexture;                 // Texture Unit

	// Batch container for batching multiple draw calls
	private SpriteBatch m_spriteBatch = null;

	// Texture atlas constant values
	private final int CHAR_START = 32;           // First Character (ASCII Code)
	private final int CHAR_END = 126;            // Last Character (ASCII Code)
	/**
	 * 95 printable codes (32..126) plus one slot for unknown characters, giving 96.
	 */
	private final int CHAR_CNT = (((CHAR_END - CHAR_START) + 1) + 1);  // Character Count (Including Character to use for Unknown)

	/**
	 * Index 95. Out-of-range characters are mapped to 127, and 127 - 32 lands here.
	 */
	private final int CHAR_UNKNOWN = (CHAR_CNT - 1);                   // Index of the Unknown Character

	// Array of character width's
	private final float[] m_charWidths;

	// Array of texture regions per character
	private final TextureRegion[] m_textureRegion;

	// Texture details
	private int m_fontPadX, m_fontPadY;
	private float m_fontHeight;
	private float m_fontDescent;
	private int m_textureId = -1;
	private int m_textureSize;

	// Font character height/width
	private float m_charHeight = 0.0f;
	private float m_charWidth = 0.0f;

	// Font character cell height/width
	private int m_cellHeight = 0;
	private int m_cellWidth = 0;

	// Font character scale and space
	private float m_spaceX = 0.0f, m_scaleX, m_scaleY;
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Constructor

	/**
	 * Create the GLText instance. Initialize with invalid values
	 */
	public GLText() {
		// Setup the font image scale (1.0f = none).
		// These are used to adjust the width and height of the font
		// when displaying or rendering the text. This way them can be
		// made larger or smaller depending on scree size and resolution.
		m_scaleX = 1.0f;
		m_scaleY = 1.0f;

		m_shader = new Shader();

		// Assign the vertex shader
		// This shader performs the following steps:
		//
		// Uses a matrix and index to perform vertex transformations,
		// assigns vertex and texture coordinates,
		// determines if a pixels need to be colored.
		//
		// Assign the fragment shader
		// This will determine the alpha and color of each pixel.
		try {
			// The array length 24 is the same count passed to SpriteBatch in load(). The matrix
			// index arrives as a float attribute and is converted to int to index the array.
			final String GLText_vertexShader = "uniform mat4 u_MVPMatrix[24];\n" + // Model/View/Projection Matrix
					"attribute float a_MVPMatrixIndex;\n" +							 // MVP Matrix Index
					"attribute vec4 a_Position;\n" +                       			 // Position
					"attribute vec2 a_TexCoordinate;\n" +                              // Texture Coordinates
					"varying vec2 v_TexCoordinate;\n" +                                // Texture Coordinates
					"uniform float pixelType_v;\n" +                                   // Pixel Type
					"varying float pixelType_f;\n" +
					"void main() {\n" +
					"   int mvpMatrixIndex = int(a_MVPMatrixIndex);\n" +				 // matrix Index (adjusted for int)
					"   gl_Position = u_MVPMatrix[mvpMatrixIndex] * a_Position;\n" +	 // pass the model/view/projection transformed position
					"   v_TexCoordinate = a_TexCoordinate;\n" +           			 // pass through texture coordinates
					"   pixelType_f = pixelType_v;\n" +                   			 // pass through the pixel type
					"}\n";

			// Only the atlas alpha (.w) is read, so the ALPHA_8 bitmap built in load() is enough.
			// Pixel type 0 gives black at 0.2 opacity scaled by glyph alpha; any other value gives
			// white. The output colour is already multiplied by alpha.
			final String GLText_fragmentShader = "uniform sampler2D u_Texture;\n" +                   			 // Font Texture (Required for Alpha Channel)
					"precision mediump float;\n" +
					"varying vec2 v_TexCoordinate;\n" +                				 // Texture Coordinates
					"varying float pixelType_f;\n" +                  				 // Pixel Type (Normal/Image)
					"void main() {\n" +
					"  if(pixelType_f == 0.0) {\n" +               					 // Normal Pixel
					"   gl_FragColor = texture2D(u_Texture, v_TexCoordinate).w * vec4(0,0,0,0.2);\n" +
					"  } else {\n" +                                   				 		 // Image Pixel
					"   gl_FragColor = texture2D(u_Texture, v_TexCoordinate).w * vec4(1,1,1,1);\n" +
					"  }\n" +
					"}\n";

			m_shader.setProgram(GLText_vertexShader, GLText_fragmentShader);
		} catch(Exception e) {
		}

		// Setup model/view/projection matrix.
		m_matModel = new float[16];

		// Setup an array of character widths (per character)
		m_charWidths = new float[CHAR_CNT];

		// Allocate an array of texture regions (per character)
		m_textureRegion = new TextureRegion[CHAR_CNT];

		// Setup the shader handles
		m_pixelType_v = m_shader.getHandle("pixelType_v");
		m_hTexture = m_shader.getHandle("u_Texture");
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Delete Program
	public void deleteProgram() {
		if(m_shader != null) {
			m_shader.deleteProgram();
		}
	} 
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Load the font

	/**
	 * Build the font texture atlas for the default typeface and prepare it for use in rendering.
	 * 
	 * @param size
	 *            - Font size (text size in pixels)
	 * @param padX
	 *            - Extra horizontal padding for character bounding boxes (on
	 *            texture atlas)
	 * @param padY
	 *            - Extra vertical padding for character bounding boxes (on
	 *            texture atlas)
	 * @return - True if the font was loaded successfully
	 */
	public boolean load(int size, int padX, int padY) {
		// Set values to be used for text rendering
		m_fontPadX = padX; // Set Requested X Axis Padding

		//noinspection SuspiciousNameCombination
		m_fontPadY = padY; // Set Requested Y Axis Padding

		// Initialize SpriteBatch
		m_spriteBatch = new SpriteBatch(m_shader, 24, size);

		// Create the Paint and set it's properties.

		Paint paint = new Paint();			// Create Android paint instance
		paint.setAntiAlias(true);           // Enable Anti Alias
		paint.setTextSize(size);            // Set text size
		paint.setColor(0xffffffff);         // Set ARGB (White, Opaque)
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)); // Set Typeface
		
		// Get font metrics (Note: Scaled by font size)
		Paint.FontMetrics fm = paint.getFontMetrics();

		// Calculate font height (Note: Scaled by font size and rounded up)
		m_fontHeight = (float)Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
		// FontMetrics.top is negative (above the baseline), so absolute values are summed. For
		// example, top -9.3 and bottom 2.4 give ceil(11.7) = 12.
		m_fontDescent = (float)Math.ceil(Math.abs(fm.descent));

		// Calculate character height
		m_charHeight = m_fontHeight;

		// Create an array to hold the widths of the characters
		float[] widths_f = new float[2];
		char[] c = new char[2];

		// Get character widths for all ASCII characters
		m_charWidth = 0.0f;
		// Index i holds the width of character (i + 32), filling indices 0..94.
		for(int i=0; i<=CHAR_END-CHAR_START; i++)
		{
			// Get character
			c[0] = (char)(i + CHAR_START);

			// Get width for character and store in array
			paint.getTextWidths(c, 0, 1, widths_f);
			m_charWidths[i] = widths_f[0];

			// Get largest character width
			if(m_charWidths[i] > m_charWidth)
			{
				// Set character widths to match
				m_charWidth = m_charWidths[i];
			}
		}
		// Setup the English space character
		c[0] = (char)(32);
		
		// Get character width for the space and store in array
		paint.getTextWidths(c, 0, 1, widths_f);
		// The unknown slot (95) gets the width of a space, so unknown characters measure and
		// advance like a space.
		m_charWidths[CHAR_END-CHAR_START+1] = widths_f[0];
		
		// Get largest character width
		if(m_charWidths[CHAR_END-CHAR_START+1] > m_charWidth)
		{
			// Set character widths to match
			m_charWidth = m_charWidths[CHAR_END-CHAR_START+1];
		}
		
		// Set character height to font size
		m_charHeight = m_fontHeight;
		
		// Calculate the character cell size (For texture atlas). Add extra padding for border on bitmap.
		m_cellWidth = (int)m_charWidth + (2 * m_fontPadX);
		// The widest glyph width is truncated. For example, 13.6 px with padX 2 gives 13 + 4 = 17.
		m_cellHeight = (int)m_charHeight + (2 * m_fontPadY);
		
		// Find the maximum size, validate, and setup cell sizes
		int maxSize = (m_cellWidth > m_cellHeight) ? m_cellWidth: m_cellHeight;
		// Outside 6..180 px this returns false before any texture is created, though m_spriteBatch
		// has already been replaced.
		if(maxSize < 6 || maxSize > 180)
		{
			// Return fail
			return false;
		}
		
		// Each size holds all 96 cells. 256/24 gives 10 columns by 10 rows (100 cells), 512/40
		// gives 12 by 12, 1024/80 gives 12 by 12, and 2048/180 gives 11 by 11 (121).
		if(maxSize <= 24)
			m_textureSize = 256;
		else if(maxSize <= 40)
			m_textureSize = 512;
		else if(maxSize <= 80)
			m_textureSize = 1024;
		else
			m_textureSize = 2048;
		
		// Create an empty bitmap (alpha only)
		Bitmap bitmap = Bitmap.createBitmap(m_textureSize, m_textureSize, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(0x00000000);
		
		// Render each of the characters to the canvas (ie. build the font map)
		float x = m_fontPadX;
		// Places the first row's baseline so the descent plus bottom padding fit inside the cell.
		// For example, cellHeight 16, descent 3 and padY 2 give 10.
		float y = (m_cellHeight - 1) - m_fontDescent - m_fontPadY;
		for(char c1 = CHAR_START; c1 <= CHAR_END; c1++)
		{
			// Draw the text to canvas. 
			c[0] = c1;
			canvas.drawText(c, 0, 1, x, y, paint);
			
			// Increment the x/y position to draw the next character
			x += m_cellWidth;
			// Wraps when the next cell would pass the right edge. This must use the same rule as
			// the region loop below (where x starts at 0 instead of padX), or glyphs and regions
			// fall out of step.
			if(x + m_cellWidth - m_fontPadX > m_textureSize)
			{
				x = m_fontPadX;
				y += m_cellHeight;
			}
		}
		
		// Draw space character
		c[0] = (char)(32);
		// After the loop, x and y already point at cell 95. The space drawn here is what unknown
		// characters show.
		canvas.drawText(c, 0, 1, x, y, paint);
		
		// Generate a new texture
		m_textureId = generateTexture(GLES20.GL_TEXTURE_2D);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureId);
		
		// Copy the bitmap to the texture (and free the bitmap)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

	    // texImage2D has copied the pixels into GL, so the bitmap is no longer needed.
	    bitmap.recycle();
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		// Setup the array of character texture regions
		x = 0;
		y = 0;
		// Walks the cells in the same order as the drawing loop. Cell c1 holds character c1 + 32,
		// and cell 95 is the unknown (space) cell.
		for(int c1 = 0; c1 < CHAR_CNT; c1++)
		{
			// Setup a texture region for this character 
			m_textureRegion[c1] = new TextureRegion(m_textureSize, m_textureSize, x, y, m_cellWidth-1, m_cellHeight-1);
			
			// Increment to the next character
			x += m_cellWidth;
			if(x + m_cellWidth > m_textureSize)
			{
				x = 0;
				y += m_cellHeight;
			}
		}	
				
		// Return Success
		return true;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Set Scale.

	/**
	 * Set the scale to draw the font at. Used to grow/shrink the font drawn.
	 * 
	 * @param scale - How much to scale the font by when rendering. (Default 1:1)
	 */
	@SuppressWarnings("unused")
	public void setScale(float scale)
	{
		// Set the scale for use when drawing
		m_scaleX = m_scaleY = scale;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Set the space scale. 
	@SuppressWarnings("unused")
	public void setSpace(float space)
	{
		// Set the space for use when drawing
		this.m_spaceX = space;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Get the font height (Scaled)
	@SuppressWarnings("unused")
	public float getHeight()
	{
		// Return the stored font height (Scaled)
		return m_fontHeight * m_scaleY;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Get the stored character height (Scaled)
	public float getCharHeight()
	{
		// Return the stored character height (Scaled)
		return m_charHeight * m_scaleY;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Get the actual length of a string (Scaled)

	/**
	 * Get the actual length of a string (It's drawn length).
	 * 
	 * @param text - Text to get the length of
	 * 
	 * @return - Returns the scaled length of a string (For drawing).
	 */
	public float getLength(String text)
	{
		// Validate text length
		int textlen = text.length();
		// An empty string gives 0; a null string throws NullPointerException.
		if(textlen <= 0) return 0f;
		
		// Get the actual length of some text (image + spacing lengths)
		// Also offset by each character and string space.
		float len = 0.0f;
		for(int i=0; i<textlen; i++)
		{
			// Get character (and validate)
			char c = text.charAt(i);
			if(c < CHAR_START || c > CHAR_END)
				c = 127;
			
			// Lookup character index
			c -= CHAR_START;

			// Add the character length
			len += m_charWidths[c] * m_scaleX;
		}
		// Spacing is counted only between characters. For example, 3 characters with space 2 and
		// scale 1 add 4.
		len += (textlen > 1) ? (textlen - 1) * m_spaceX * m_scaleX: 0.0f;
		
		// Return the length
		return len;
	}
	

	// ///////////////////////////////////////////////////////////////////////////////
	// Draw Text (Given Matrix)

	/**
	 * Draw a string at specified x,y position, using the specified model/view/projection matrix, and a text alignment
	 * of Top-Align.
	 *
	 * @param text               - String to draw 
	 * @param x                  - X position to draw text at (bottom left of text)
	 * @param y                  - Y position to draw text at (bottom left of text)
	 * @param matrixProjectView  - Model/View/Projection matrix
	 */
	public void drawText(String text, float x, float y, float[] matrixProjectView)
	{
		// Uses its own begin()/end() pair. y is moved down by one and a half scaled character
		// heights.
		final float len = getLength(text);
		float offsetX = len * 0.5f;
		float offsetY = getCharHeight();
	
		begin(matrixProjectView);
		draw(text, x + offsetX - offsetX, y - offsetY - offsetY*0.5f);
		end();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Begin drawing text

	/**
	 * Start drawing text. This binds to the shader and sets up the Model/View/Proj matrix
	 *
	 * @param matrixProjectView  - Model/View/Projection matrix
	 */
	public void begin(float[] matrixProjectView)
	{
		// Tell OpenGL to use this program and load the program into OpenGL
		if(m_shader != null) {
			m_shader.useProgram();
		}

		// Begin the sprite batch
		if(m_spriteBatch != null) {
			m_spriteBatch.beginBatch(matrixProjectView);
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// End drawing text

	/**
	 * Stop drawing text. This draws the batch and clears the shader program.
	 */
	public void end()
	{
		// End (and draw batch)
		if(m_spriteBatch != null)
		{
			// Enable blending per-texture and per-color
			GLES20.glEnable(GLES20.GL_BLEND);
			// The source factor is GL_ONE because the fragment shader already multiplies colour by
			// glyph alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureId);
			// The same batch is drawn twice: first with pixel type 0 (translucent black), then
			// with pixel type 1 (white) over it.
			GLES20.glUniform1i(m_hTexture, 0);
			GLES20.glUniform1f(m_pixelType_v, 0.0f);		// Normal pixel types
			m_spriteBatch.endBatch(false);

			GLES20.glUniform1i(m_hTexture, 0);
			GLES20.glUniform1f(m_pixelType_v, 1.0f);		// Image pixel types
			m_spriteBatch.endBatch(true);

			// Unbinds the texture and disables blending so later GL drawing is unaffected.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

			GLES20.glDisable(GLES20.GL_BLEND);
		}

		// Stop using the program
		if(m_shader != null) {
			m_shader.clearProgram();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Draw Text (Current Matrix). Starts the matrix assigned with begin().

	/**
	 * Draw a string at specified x,y position using the set matrix, and a text alignment of Top-Align.
	 * <p>
	 * Uses within begin/end (ie. for multiple text draw calls using one matrix)
	 * 
	 * @param text String to draw
	 * @param x X position to draw text at (bottom left of text; including descent)
	 * @param y Y position to draw text at (bottom left of text; including descent)
	 */
	public void draw(String text, float x, float y)
	{
		// Shifts the start by half a scaled cell less the scaled padding. For example, cellWidth
		// 20, padX 2 and scale 1 give 10 - 2 = 8.
		float fontPadX_Model = 0.5f * (m_cellWidth * m_scaleX) - (m_fontPadX * m_scaleX);
		float fontPadY_Model = 0.5f * (m_cellHeight * m_scaleY) - (m_fontPadY * m_scaleY);

		float charWidth_Model = m_cellWidth * m_scaleX;
		float charHeight_Model = m_cellHeight * m_scaleY;
		
		// Get text length
		int textlen = text.length();
		
		// Set start draw position (Add padding offset)
		float drawX = x + fontPadX_Model;
		float drawY = y + fontPadY_Model;

		// Setup the Model/View/Proj matrix
		Matrix.setIdentityM(m_matModel, 0);
		// All characters share this matrix, each placed only by its charX offset.
		Matrix.translateM(m_matModel, 0, drawX, drawY, 0f);

		// Draw text (character positions are offsets within the shared model matrix)
		float charX = 0.0f;
		for(int i=0; i<textlen; i++)
		{
			// Get current character
			char c = text.charAt(i);
			
			// Validate character
			if(c < CHAR_START || c > CHAR_END)
				c = 127;
			
			// Lookup character index
			c -= CHAR_START;

			// Draw the character
			if(m_spriteBatch != null)
				m_spriteBatch.drawSprite(charX, 0.0f, charWidth_Model, charHeight_Model, m_textureRegion[c], m_matModel);

			// Increment to the next character position
			charX += (m_charWidths[c] + m_spaceX) * m_scaleX;
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////

	/**
	 * Generate a new texture (using the requested type) and return a reference to the texture
	 *
	 * @param type  Texture type
	 *
	 * @return Reference to new texture
	 */
	private static int generateTexture(int type)
	{
		// Generate a texture
		int[] texture = new int[1];
		// Linear filtering with clamp-to-edge on both axes.
		GLES20.glGenTextures(1, texture, 0);

		// Bind/setup the texture
		GLES20.glBindTexture(type, texture[0]);

		// Setup filtering
		GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// Setup wrap
		GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		// Return the texture ID
		return texture[0];
	}
}
