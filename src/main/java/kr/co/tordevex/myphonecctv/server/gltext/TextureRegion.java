package kr.co.tordevex.myphonecctv.server.gltext;

/**
 * One cell of the font atlas as texture coordinates: u1/v1 top-left, u2/v2 bottom-right.
 */
public class TextureRegion {

	public final float u1, v1;
	public final float u2, v2;

	/**
	 * @param texWidth  - atlas width in pixels
	 * @param texHeight - atlas height in pixels
	 * @param x         - left of the cell in pixels
	 * @param y         - top of the cell in pixels
	 * @param width     - cell width in pixels
	 * @param height    - cell height in pixels
	 */
	public TextureRegion(float texWidth, float texHeight, float x, float y, float width, float height) {
		u1 = x / texWidth;
		v1 = y / texHeight;
		u2 = u1 + (width / texWidth);
		v2 = v1 + (height / texHeight);
	}
}
