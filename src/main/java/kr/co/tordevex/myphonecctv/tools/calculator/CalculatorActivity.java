/*
 * Runs the calculator screen. onCreate ties the display and answer views to a CalculatorLogic,
 * sends digit, operator, clear and delete presses to a CalculatorEventListener, and sends the
 * function button to this activity's onClick. That onClick switches the numpad between digits and
 * scientific functions by changing each button's view id, label and listener. Later lookups must
 * therefore use the id a button has now. Back presses go to a close handler, and any exception
 * during setup shows a snackbar and finishes the activity.
 */
package kr.co.tordevex.myphonecctv.tools.calculator;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import kr.co.tordevex.myphonecctv.BackPressMediaCloseHandler;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.tools.calculator.view.CalculatorDisplay;
import kr.co.tordevex.myphonecctv.utilsmy.AutoRepeatImageButton;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class CalculatorActivity extends ParentActivity
				implements CalculatorLogic.Listener, View.OnClickListener {
	/**
	 * True while the numpad shows functions; each function-button click in onClick flips it.
	 */
	private boolean mIsChangeFunc = false;
	private BackPressMediaCloseHandler m_backPressCloseHandler;

	private CalculatorLogic mCalculatorLogic;
	private final CalculatorEventListener mListener = new CalculatorEventListener();

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		setContentView( R.layout.calculator );

		m_backPressCloseHandler = new BackPressMediaCloseHandler( this, R.string.backbutton_close );

		try {
			CalculatorDisplay display = findViewById( R.id.display );
			if( display != null ) {
				TextView answer = findViewById( R.id.answer );
				if( answer != null ) {
					// If auto-size fails, the error is ignored and the answer view keeps the text
					// size set in its layout.
					try {
						TextViewCompat.setAutoSizeTextTypeWithDefaults( answer, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM );
					} catch( Exception e ) {}
				}

				mCalculatorLogic = new CalculatorLogic( this, display, answer );
				mCalculatorLogic.setListener( this );
				// The logic's line length follows how many digits the display can show.
				mCalculatorLogic.setLineLength( display.getMaxDigits() );
				mListener.setHandler( this, mCalculatorLogic );

				// Hardware key events on the display also go through mListener.
				display.setOnKeyListener( mListener );
			}

			setButtonClickEvent( R.id.btn_calc_digit0 );
			setButtonClickEvent( R.id.btn_calc_digit1 );
			setButtonClickEvent( R.id.btn_calc_digit2 );
			setButtonClickEvent( R.id.btn_calc_digit3 );
			setButtonClickEvent( R.id.btn_calc_digit4 );
			setButtonClickEvent( R.id.btn_calc_digit5 );
			setButtonClickEvent( R.id.btn_calc_digit6 );
			setButtonClickEvent( R.id.btn_calc_digit7 );
			setButtonClickEvent( R.id.btn_calc_digit8 );
			setButtonClickEvent( R.id.btn_calc_digit9 );
			setButtonClickEvent( R.id.btn_calc_sign );
			setButtonClickEvent( R.id.btn_calc_dot );

			setButtonClickEvent( R.id.btn_calc_equal );
			setButtonClickEvent( R.id.btn_calc_plus );
			setButtonClickEvent( R.id.btn_calc_minus );
			setButtonClickEvent( R.id.btn_calc_mul );
			setButtonClickEvent( R.id.btn_calc_div );
			setButtonClickEvent( R.id.btn_calc_leftParen );
			setButtonClickEvent( R.id.btn_calc_rightParen );

			setButtonClickEvent( R.id.btn_calc_clear );
			setButtonClickEvent( R.id.btn_calc_sqrt );
			setButtonClickEvent( R.id.btn_calc_power );
			setButtonClickEvent( R.id.btn_calc_percentage );

			// Delete gets both click and long-click listeners, and mListener handles both.
			AutoRepeatImageButton deleteButton = findViewById( R.id.btn_calc_delete );
			if( deleteButton != null ) {
				deleteButton.setOnClickListener( mListener );
				deleteButton.setOnLongClickListener( mListener );
			}

			// The function button is handled by this activity's onClick, not by mListener, since
			// onClick is where the numpad is switched.
			Button funcButton = findViewById( R.id.btn_calc_func );
			if( funcButton != null ) {
				funcButton.setOnClickListener( this );
			}

		} catch( Exception e ) {

			// Any failure while wiring the views reports the exception message and then ends the
			// activity.
			Utils.ShowSnackbar(
							String.format( "%s => \n[ %s ]"
											, "Calculator Exception"
											, e.getMessage() )
							, Toast.LENGTH_LONG );

			finish();
		}
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {

		switch( keyCode ) {

			// Back is always consumed, even when there is no close handler, so super.onKeyDown
			// never sees it.
			case KeyEvent.KEYCODE_BACK : {

				if( m_backPressCloseHandler != null ) {
					m_backPressCloseHandler.onBackPressed();
				}

				return true;
			}
		}

		return super.onKeyDown( keyCode, event );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

	private void setButtonClickEvent( int resButtonID ) {

		Button button = findViewById( resButtonID );
		if( button != null ) {
			button.setOnClickListener( mListener );
		}
	}

	/**
	 * Turns a button into another key by giving it a new id, a new label and mListener as its
	 * click handler. Deg and rad ids get the function style; all other ids get the digit style.
	 * Does nothing when no view has resButtonID, and the numpad toggle relies on that.
	 */
	private void setButtonNumpadChange( int resButtonID, int resButtonID_Change, int resStringID ) {

		Button button = findViewById( resButtonID );
		if( button != null ) {

			button.setId( resButtonID_Change );
			button.setText( resStringID );
			button.setOnClickListener( mListener );

			// 함수
			if( resButtonID_Change == R.id.btn_calc_deg || resButtonID_Change == R.id.btn_calc_rad ) {

				button.setBackgroundResource( R.drawable.btn_calculator_function );
				button.setTextColor( Color.parseColor( "#FF3A8FD7" ) );
			} else {    // 숫자

				button.setBackgroundResource( R.drawable.btn_calculator_digit );
				button.setTextColor( Color.parseColor( "#FF000000" ) );
			}
		}
	}

	/**
	 * Same as setButtonNumpadChange, but clicks go to this activity's onClick. It is used only for
	 * the slot holding digit4, deg or rad, so the angle toggle reaches onClick.
	 */
	private void setButtonNumpadChange_Func( int resButtonID, int resButtonID_Change, int resStringID ) {

		Button button = findViewById( resButtonID );
		if( button != null ) {

			button.setId( resButtonID_Change );
			button.setText( resStringID );
			button.setOnClickListener( this );

			// 4 버튼인 경우
			if( resButtonID_Change == R.id.btn_calc_digit4 || resButtonID_Change == R.id.btn_calc_deg || resButtonID_Change == R.id.btn_calc_rad ) {

				button.setBackgroundResource( R.drawable.btn_calculator_function );
				button.setTextColor( Color.parseColor( "#FF3A8FD7" ) );
			} else {    // 숫자

				button.setBackgroundResource( R.drawable.btn_calculator_digit );
				button.setTextColor( Color.parseColor( "#FF000000" ) );
			}
		}
	}

	@Override
	public void onClick( View v ) {

		try {
			int id = v.getId();
			// The deg button switches to radians and relabels itself rad, so the label shows the
			// current mode; the rad branch does the reverse.
			if( id == R.id.btn_calc_deg ) {

				if( mCalculatorLogic != null ) {

					mCalculatorLogic.useRadians = true;
					mCalculatorLogic.setResultEval();
				}
				setButtonNumpadChange_Func( R.id.btn_calc_deg, R.id.btn_calc_rad, R.string.rad );

			} else if( id == R.id.btn_calc_rad ) {

				if( mCalculatorLogic != null ) {

					mCalculatorLogic.useRadians = false;
					mCalculatorLogic.setResultEval();
				}
				setButtonNumpadChange_Func( R.id.btn_calc_rad, R.id.btn_calc_deg, R.string.deg );

			} else {

				// Any other click here comes from the function button; isRad chooses which angle
				// label the digit4 slot gets.
				boolean isRad = false;

				if( mCalculatorLogic != null ) {
					isRad = mCalculatorLogic.useRadians;
				}

				if( !mIsChangeFunc ) {

					setButtonNumpadChange( R.id.btn_calc_digit7, R.id.btn_calc_sin, R.string.sin );
					setButtonNumpadChange( R.id.btn_calc_digit8, R.id.btn_calc_cos, R.string.cos );
					setButtonNumpadChange( R.id.btn_calc_digit9, R.id.btn_calc_tan, R.string.tan );

					if( isRad ) {
						setButtonNumpadChange_Func( R.id.btn_calc_digit4, R.id.btn_calc_rad, R.string.rad );
					} else {
						setButtonNumpadChange_Func( R.id.btn_calc_digit4, R.id.btn_calc_deg, R.string.deg );
					}

					setButtonNumpadChange( R.id.btn_calc_digit5, R.id.btn_calc_ln, R.string.ln );
					setButtonNumpadChange( R.id.btn_calc_digit6, R.id.btn_calc_lg, R.string.lg );

					setButtonNumpadChange( R.id.btn_calc_digit1, R.id.btn_calc_pi, R.string.pi );
					setButtonNumpadChange( R.id.btn_calc_digit2, R.id.btn_calc_e, R.string.e );
					setButtonNumpadChange( R.id.btn_calc_digit3, R.id.btn_calc_factorial, R.string.factorial );
				} else {

					setButtonNumpadChange( R.id.btn_calc_sin, R.id.btn_calc_digit7, R.string.digit7 );
					setButtonNumpadChange( R.id.btn_calc_cos, R.id.btn_calc_digit8, R.string.digit8 );
					setButtonNumpadChange( R.id.btn_calc_tan, R.id.btn_calc_digit9, R.string.digit9 );

					// Only one of the deg and rad ids exists at a time; the lookup for the other
					// finds no view and is skipped, and both paths give the slot back to mListener
					// as digit4.
					setButtonNumpadChange( R.id.btn_calc_deg, R.id.btn_calc_digit4, R.string.digit4 );
					setButtonNumpadChange( R.id.btn_calc_rad, R.id.btn_calc_digit4, R.string.digit4 );

					setButtonNumpadChange( R.id.btn_calc_ln, R.id.btn_calc_digit5, R.string.digit5 );
					setButtonNumpadChange( R.id.btn_calc_lg, R.id.btn_calc_digit6, R.string.digit6 );

					setButtonNumpadChange( R.id.btn_calc_pi, R.id.btn_calc_digit1, R.string.digit1 );
					setButtonNumpadChange( R.id.btn_calc_e, R.id.btn_calc_digit2, R.string.digit2 );
					setButtonNumpadChange( R.id.btn_calc_factorial, R.id.btn_calc_digit3, R.string.digit3 );
				}

				mIsChangeFunc = !mIsChangeFunc;
			}

		} catch( Exception e ) {}
	}

	/**
	 * Empty: this activity ignores delete-mode changes and messages from the logic.
	 */
	@Override
	public void onDeleteModeChange() {
	}

	@Override
	public void rxHandleMessage( Message msg ) {
	}
}
