package kr.co.tordevex.myphonecctv.tools.calculator;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import kr.co.tordevex.myphonecctv.R;

/**
 * Routes the calculator keys, the delete key's long press and hardware keys typed into the display
 * to CalculatorLogic. A key is known by its id at click time, because the func key rewrites ids.
 */
public class CalculatorEventListener implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {
	private static final int[] KEY_IDS = {
					R.id.btn_calc_digit0, R.id.btn_calc_digit1, R.id.btn_calc_digit2, R.id.btn_calc_digit3,
					R.id.btn_calc_digit4, R.id.btn_calc_digit5, R.id.btn_calc_digit6, R.id.btn_calc_digit7,
					R.id.btn_calc_digit8, R.id.btn_calc_digit9, R.id.btn_calc_dot,
					R.id.btn_calc_plus, R.id.btn_calc_minus, R.id.btn_calc_mul, R.id.btn_calc_div,
					R.id.btn_calc_leftParen, R.id.btn_calc_rightParen, R.id.btn_calc_sqrt, R.id.btn_calc_power,
					R.id.btn_calc_percentage, R.id.btn_calc_sin, R.id.btn_calc_cos, R.id.btn_calc_tan,
					R.id.btn_calc_ln, R.id.btn_calc_lg, R.id.btn_calc_pi, R.id.btn_calc_e, R.id.btn_calc_factorial };
	private static final String[] KEY_TEXTS = {
					"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".",
					"+", CalculatorLogic.MINUS, "×", "÷",
					"(", ")", "√", "^",
					"%", "sin(", "cos(", "tan(",
					"ln(", "lg(", "π", "e", "!" };
	// Hardware keyboard characters and what they enter.
	private static final String KEY_CHARS = "0123456789.+-*/()^%!";
	private static final String KEY_CHAR_TEXTS = "0123456789.+\u2212×÷()^%!";

	private CalculatorLogic m_logic = null;

	public void setHandler( Context context, CalculatorLogic logic ) {
		m_logic = logic;
	}

	@Override
	public void onClick( View v ) {
		if( m_logic == null ) {
			return;
		}
		int id = v.getId();
		if( id == R.id.btn_calc_equal ) {
			m_logic.onEnter();
		} else if( id == R.id.btn_calc_delete ) {
			m_logic.onDelete();
		} else if( id == R.id.btn_calc_clear ) {
			m_logic.onClear();
		} else if( id == R.id.btn_calc_sign ) {
			m_logic.onSign();
		} else {
			for( int i = 0; i < KEY_IDS.length; i++ ) {
				if( KEY_IDS[i] == id ) {
					m_logic.insert( KEY_TEXTS[i] );
					break;
				}
			}
		}
	}

	/** A long press on delete clears the whole expression. */
	@Override
	public boolean onLongClick( View v ) {
		if( m_logic != null && v.getId() == R.id.btn_calc_delete ) {
			m_logic.onClear();
			return true;
		}
		return false;
	}

	/**
	 * Enter or '=' evaluates, Del erases, calculator characters are entered and any other printing
	 * key is eaten; cursor keys are left to the display.
	 */
	@Override
	public boolean onKey( View v, int keyCode, KeyEvent event ) {
		if( m_logic == null ) {
			return false;
		}
		boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
		int nUnicode = event.getUnicodeChar();
		if( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER || nUnicode == '=' ) {
			if( isDown ) {
				m_logic.onEnter();
			}
			return true;
		}
		if( keyCode == KeyEvent.KEYCODE_DEL ) {
			if( isDown ) {
				m_logic.onDelete();
			}
			return true;
		}
		if( !event.isPrintingKey() ) {
			return false;
		}
		int nIndex = KEY_CHARS.indexOf( nUnicode );
		if( isDown && nIndex >= 0 ) {
			m_logic.insert( String.valueOf( KEY_CHAR_TEXTS.charAt( nIndex ) ) );
		}
		return true;
	}
}
