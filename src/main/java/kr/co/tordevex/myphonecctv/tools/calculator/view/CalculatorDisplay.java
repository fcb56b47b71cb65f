package kr.co.tordevex.myphonecctv.tools.calculator.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The calculator's expression line: a focusable, editable text with a cursor. Keys reach it through
 * CalculatorLogic; the activity keeps the soft keyboard away.
 */
public class CalculatorDisplay extends AppCompatEditText {
	private static final int DEFAULT_MAX_DIGITS = 32;

	public CalculatorDisplay( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	/** Characters the line takes: the layout's android:maxLength. */
	public int getMaxDigits() {
		for( InputFilter filter : getFilters() ) {
			if( filter instanceof InputFilter.LengthFilter ) {
				return ( (InputFilter.LengthFilter) filter ).getMax();
			}
		}
		return DEFAULT_MAX_DIGITS;
	}
}
