package kr.co.tordevex.myphonecctv.utilsmy.color;

/**
 * One swatch of the colour palette: the ARGB colour and whether it is the selected one.
 */
public class ColorPalette {
    public int color;
    public boolean isSelected;

    public ColorPalette(int color, boolean selected) {
        this.color = color;
        this.isSelected = selected;
    }
}
