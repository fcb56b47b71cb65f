package kr.co.tordevex.myphonecctv.tools.calculator;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

import kr.co.tordevex.myphonecctv.tools.calculator.view.CalculatorDisplay;

/**
 * Edits the expression in the display at its cursor and evaluates it. After every edit the live
 * value goes to the answer view (empty while the expression is incomplete); '=' replaces the
 * expression with its value, or shows the error word in the answer.
 *
 * Grammar, from lowest to highest precedence:
 *   expr    := term ( ('+'|'−') term )*
 *   term    := unary ( ('×'|'÷') unary | unary )*      a juxtaposed operand multiplies: 2π, 3(4)
 *   unary   := ('−'|'+') unary | power                  so −2^2 is −4
 *   power   := postfix ( '^' unary )?                   right-associative
 *   postfix := primary ( '!' | '%' )*                   x% is x/100
 *   primary := number | 'π' | 'e' | '(' expr ')' | ('√'|sin|cos|tan|ln|lg) operand
 */
public class CalculatorLogic {
	public interface Listener {
		/** The delete key changed role: after '=' it clears, otherwise it erases one character. */
		void onDeleteModeChange();
	}

	static final String MINUS = "\u2212";
	private static final String ERROR = "Error";
	private static final String[] FUNCTIONS = { "sin(", "cos(", "tan(", "ln(", "lg(" };
	// Keys that go on from a shown value instead of starting a new expression.
	private static final String OPERATORS = "+\u2212×÷^%!)";

	// Angle unit of sin/cos/tan. The deg/rad key flips it.
	public boolean useRadians = false;

	private final CalculatorDisplay m_display;
	private final TextView m_answer;
	private Listener m_listener = null;
	private int m_nLineLength = 32;
	// The display holds the value of the last '='.
	private boolean m_isResult = false;

	public CalculatorLogic( Context context, CalculatorDisplay display, TextView answer ) {
		m_display = display;
		m_answer = answer;
	}

	public void setListener( Listener listener ) {
		m_listener = listener;
	}

	public void setLineLength( int nLength ) {
		m_nLineLength = nLength;
	}

	/** Evaluates the display's expression and shows the value in the answer, or nothing. */
	public void setResultEval() {
		String szResult = evaluate( m_display.getText().toString() );
		setAnswer( szResult == null ? "" : szResult );
	}

	void insert( String szKey ) {
		Editable text = m_display.getText();
		if( m_isResult ) {
			if( OPERATORS.indexOf( szKey.charAt( 0 ) ) < 0 ) {
				text.clear();
			}
			setResultMode( false );
		}
		if( text.length() + szKey.length() > m_nLineLength ) {
			return;
		}
		int[] sel = getSelection( text );
		text.replace( sel[0], sel[1], szKey );
		setResultEval();
	}

	/** Toggles the unary minus in front of the number before the cursor. */
	void onSign() {
		Editable text = m_display.getText();
		setResultMode( false );
		int nStart = getSelection( text )[0];
		while( nStart > 0 && "0123456789.πeE".indexOf( text.charAt( nStart - 1 ) ) >= 0 ) {
			nStart--;
		}
		if( nStart > 0 && text.charAt( nStart - 1 ) == MINUS.charAt( 0 )
						&& ( nStart == 1 || "(+\u2212×÷^".indexOf( text.charAt( nStart - 2 ) ) >= 0 ) ) {
			text.delete( nStart - 1, nStart );
		} else if( text.length() < m_nLineLength ) {
			text.insert( nStart, MINUS );
		}
		setResultEval();
	}

	/** Erases the selection or the character (a whole function name) before the cursor. */
	void onDelete() {
		if( m_isResult ) {
			onClear();
			return;
		}
		Editable text = m_display.getText();
		int[] sel = getSelection( text );
		if( sel[0] == sel[1] ) {
			String szBefore = text.subSequence( 0, sel[1] ).toString();
			sel[0] = sel[1] - 1;
			for( String szFunc : FUNCTIONS ) {
				if( szBefore.endsWith( szFunc ) ) {
					sel[0] = sel[1] - szFunc.length();
				}
			}
		}
		if( sel[0] >= 0 ) {
			text.delete( sel[0], sel[1] );
		}
		setResultEval();
	}

	void onClear() {
		m_display.getText().clear();
		setAnswer( "" );
		setResultMode( false );
	}

	/** '=': the value replaces the expression; a bad expression keeps it and shows the error word. */
	void onEnter() {
		String szExpr = m_display.getText().toString();
		if( m_isResult || szExpr.isEmpty() ) {
			return;
		}
		String szResult = evaluate( szExpr );
		if( szResult == null ) {
			setAnswer( ERROR );
			return;
		}
		m_display.setText( szResult );
		m_display.setSelection( m_display.getText().length() );
		setAnswer( "" );
		setResultMode( true );
	}

	private void setResultMode( boolean isResult ) {
		if( m_isResult != isResult ) {
			m_isResult = isResult;
			if( m_listener != null ) {
				m_listener.onDeleteModeChange();
			}
		}
	}

	private void setAnswer( String szAnswer ) {
		if( m_answer != null ) {
			m_answer.setText( szAnswer );
		}
	}

	private static int[] getSelection( Editable text ) {
		int nStart = Selection.getSelectionStart( text );
		int nEnd = Selection.getSelectionEnd( text );
		if( nStart < 0 || nEnd < 0 ) {
			return new int[] { text.length(), text.length() };
		}
		return new int[] { Math.min( nStart, nEnd ), Math.max( nStart, nEnd ) };
	}

	/** The value of the expression as shown in the display, or null when it has none. */
	private String evaluate( String szExpr ) {
		if( szExpr.isEmpty() ) {
			return null;
		}
		try {
			double value = new Parser( szExpr ).parse();
			if( Double.isNaN( value ) || Double.isInfinite( value ) ) {
				return null;
			}
			// 12 significant digits hide the binary noise (0.1+0.2); too long a plain number goes to E notation.
			BigDecimal bd = new BigDecimal( value ).round( new MathContext( 12 ) ).stripTrailingZeros();
			String sz = bd.toPlainString();
			if( sz.length() > m_nLineLength ) {
				sz = bd.round( new MathContext( Math.max( 1, m_nLineLength - 7 ) ) ).stripTrailingZeros().toString();
			}
			return sz.replace( "-", MINUS );
		} catch( ArithmeticException | IllegalArgumentException e ) {
			return null;
		}
	}

	/** Recursive descent over the grammar above; any fault throws ArithmeticException. */
	private final class Parser {
		private final String m_sz;
		private int m_nPos = 0;

		Parser( String szExpr ) {
			// Hardware-keyboard forms of the operators.
			m_sz = szExpr.replace( " ", "" ).replace( '-', MINUS.charAt( 0 ) ).replace( '*', '×' ).replace( '/', '÷' );
		}

		double parse() {
			double value = parseExpr();
			if( m_nPos != m_sz.length() ) {
				throw new ArithmeticException( "unexpected " + m_sz.charAt( m_nPos ) );
			}
			return value;
		}

		private boolean eat( String sz ) {
			if( m_sz.startsWith( sz, m_nPos ) ) {
				m_nPos += sz.length();
				return true;
			}
			return false;
		}

		private double parseExpr() {
			double value = parseTerm();
			while( true ) {
				if( eat( "+" ) ) {
					value += parseTerm();
				} else if( eat( MINUS ) ) {
					value -= parseTerm();
				} else {
					return value;
				}
			}
		}

		private double parseTerm() {
			double value = parseUnary();
			while( true ) {
				if( eat( "×" ) ) {
					value *= parseUnary();
				} else if( eat( "÷" ) ) {
					double divisor = parseUnary();
					if( divisor == 0 ) {
						throw new ArithmeticException( "division by zero" );
					}
					value /= divisor;
				} else if( m_nPos < m_sz.length() && "0123456789.(πe√sctl".indexOf( m_sz.charAt( m_nPos ) ) >= 0 ) {
					value *= parseUnary();
				} else {
					return value;
				}
			}
		}

		private double parseUnary() {
			if( eat( MINUS ) ) {
				return -parseUnary();
			}
			if( eat( "+" ) ) {
				return parseUnary();
			}
			double value = parsePostfix();
			if( eat( "^" ) ) {
				return Math.pow( value, parseUnary() );
			}
			return value;
		}

		private double parsePostfix() {
			double value = parsePrimary();
			while( true ) {
				if( eat( "!" ) ) {
					value = factorial( value );
				} else if( eat( "%" ) ) {
					value /= 100;
				} else {
					return value;
				}
			}
		}

		/** The operand of √ and the functions: signs, then one primary. */
		private double parseOperand() {
			if( eat( MINUS ) ) {
				return -parseOperand();
			}
			if( eat( "+" ) ) {
				return parseOperand();
			}
			return parsePrimary();
		}

		private double parsePrimary() {
			if( eat( "(" ) ) {
				double value = parseExpr();
				if( !eat( ")" ) ) {
					throw new ArithmeticException( "unclosed parenthesis" );
				}
				return value;
			}
			if( eat( "π" ) ) {
				return Math.PI;
			}
			if( eat( "e" ) ) {
				return Math.E;
			}
			if( eat( "√" ) ) {
				return Math.sqrt( parseOperand() );
			}
			if( eat( "sin" ) ) {
				return trig( 0, parseOperand() );
			}
			if( eat( "cos" ) ) {
				return trig( 1, parseOperand() );
			}
			if( eat( "tan" ) ) {
				return trig( 2, parseOperand() );
			}
			if( eat( "ln" ) ) {
				return Math.log( parseOperand() );
			}
			if( eat( "lg" ) ) {
				return Math.log10( parseOperand() );
			}
			return parseNumber();
		}

		/** Digits with one optional point and an optional E exponent (the form of a long value). */
		private double parseNumber() {
			int nStart = m_nPos;
			while( m_nPos < m_sz.length() && "0123456789.".indexOf( m_sz.charAt( m_nPos ) ) >= 0 ) {
				m_nPos++;
			}
			if( m_nPos > nStart && m_nPos < m_sz.length() && m_sz.charAt( m_nPos ) == 'E' ) {
				int nMark = m_nPos++;
				if( !eat( "+" ) ) {
					eat( MINUS );
				}
				int nDigits = m_nPos;
				while( m_nPos < m_sz.length() && Character.isDigit( m_sz.charAt( m_nPos ) ) ) {
					m_nPos++;
				}
				if( m_nPos == nDigits ) {
					m_nPos = nMark;
				}
			}
			if( m_nPos == nStart ) {
				throw new ArithmeticException( m_nPos < m_sz.length() ? "unexpected " + m_sz.charAt( m_nPos ) : "incomplete" );
			}
			// Double.parseDouble throws NumberFormatException (an IllegalArgumentException) on "1.2.3" or ".".
			return Double.parseDouble( m_sz.substring( nStart, m_nPos ).replace( MINUS, "-" ) );
		}
	}

	/** sin (0), cos (1), tan (2) in the current angle unit; residues below 1e-12 count as 0, so tan 90° has no value. */
	private double trig( int nFunc, double angle ) {
		double rad = useRadians ? angle : Math.toRadians( angle );
		double sin = Math.sin( rad );
		double cos = Math.cos( rad );
		if( Math.abs( sin ) < 1e-12 ) {
			sin = 0;
		}
		if( Math.abs( cos ) < 1e-12 ) {
			cos = 0;
		}
		if( nFunc == 0 ) {
			return sin;
		}
		if( nFunc == 1 ) {
			return cos;
		}
		if( cos == 0 ) {
			throw new ArithmeticException( "tan undefined" );
		}
		return sin / cos;
	}

	/** n! for whole n from 0 to 170 (171! exceeds a double). */
	private static double factorial( double n ) {
		if( n < 0 || n > 170 || n != Math.floor( n ) ) {
			throw new ArithmeticException( "factorial of " + n );
		}
		double value = 1;
		for( int i = 2; i <= n; i++ ) {
			value *= i;
		}
		return value;
	}
}
