/*
 * Robolectric tests that drive the calculator activity through its own buttons, display and answer
 * view. Each test gets a fresh activity from open and tears it down in close. The press helper
 * clicks buttons by id, display reads the display text, and eval types a whole expression at once
 * before reading the outcome. The tests cover keying and the live answer, the '=' key, delete and
 * clear, the function keypad and angle mode, hardware keys, operator precedence, functions,
 * factorial and error cases.
 */
package kr.co.tordevex.myphonecctv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.tools.calculator.CalculatorActivity;
import kr.co.tordevex.myphonecctv.tools.calculator.view.CalculatorDisplay;

/**
 * The calculator as the main screen's btn_mycalc opens it: keys, live answer, '=', delete and
 * clear, the function keypad and angle mode, hardware keys, and the evaluation rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    private ActivityController<CalculatorActivity> m_controller;
    private CalculatorActivity m_activity;
    private CalculatorDisplay m_display;
    private TextView m_answer;

    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class);
        // setup() takes the activity through create, start, resume and visible, so the views
        // looked up below already exist.
        m_controller = Robolectric.buildActivity(CalculatorActivity.class, intent).setup();
        m_activity = m_controller.get();
        m_display = m_activity.findViewById(R.id.display);
        m_answer = m_activity.findViewById(R.id.answer);
    }

    @After
    public void close() {
        m_controller.pause().stop().destroy();
        // Idling the main looper runs any work still posted after destroy, so it cannot spill into
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int... ids) {
        for (int id : ids) {
            // findViewById only finds keys in the current keypad, so function keys such as
            // btn_calc_sin must be pressed after btn_calc_func has switched keypads.
            m_activity.findViewById(id).performClick();
        }
    }

    private String display() {
        return m_display.getText().toString();
    }

    /** Clears, puts the expression in the display and presses '='; the value, or the error word. */
    private String eval(String expr) {
        press(R.id.btn_calc_clear);
        // Writing the text directly skips the keys, and the cursor is then put after the last
        // character, as typing would leave it.
        m_display.setText(expr);
        m_display.setSelection(expr.length());
        press(R.id.btn_calc_equal);
        // A good result moves to the display and empties the answer, while an error fills the
        // answer and keeps the expression. For "2+3×4" this returns the display's "14", and for
        // "(2+3" it returns the answer's "Error".
        return m_answer.getText().length() > 0 ? m_answer.getText().toString() : display();
    }

    @Test
    public void keysLiveAnswerEqualDeleteAndClear() {
        press(R.id.btn_calc_digit2, R.id.btn_calc_plus, R.id.btn_calc_digit3, R.id.btn_calc_mul, R.id.btn_calc_digit4);
        assertEquals("2+3×4", display());
        assertEquals("14", m_answer.getText().toString());
        press(R.id.btn_calc_mul);
        // With a trailing operator the expression is incomplete, so the live answer is blank
        // rather than an error.
        assertEquals("", m_answer.getText().toString());   // incomplete: no answer
        press(R.id.btn_calc_delete);
        press(R.id.btn_calc_equal);
        assertEquals("14", display());

        // An operator goes on from the value, sign flips the last number, delete erases one key.
        press(R.id.btn_calc_minus, R.id.btn_calc_digit5, R.id.btn_calc_sign);
        // The sign key turned 5 into −5, so the answer is 14−(−5) = 19.
        assertEquals("14−−5", display());
        assertEquals("19", m_answer.getText().toString());
        press(R.id.btn_calc_delete);
        assertEquals("14−−", display());
        // A long click on delete empties the whole display, while a single click removes one key.
        m_activity.findViewById(R.id.btn_calc_delete).performLongClick();
        assertEquals("", display());

        // An unclosed parenthesis and a division by zero give the error word and keep the expression.
        press(R.id.btn_calc_leftParen, R.id.btn_calc_digit2, R.id.btn_calc_equal);
        assertEquals("(2", display());
        assertEquals("Error", m_answer.getText().toString());
        press(R.id.btn_calc_clear, R.id.btn_calc_digit1, R.id.btn_calc_div, R.id.btn_calc_digit0, R.id.btn_calc_equal);
        assertEquals("Error", m_answer.getText().toString());

        // Hardware keys typed into the display.
        press(R.id.btn_calc_clear);
        // Each key is sent as a down and an up event, and ENTER acts as '=', so 8/2 becomes 4.
        for (int key : new int[] { KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER }) {
            m_display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            m_display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("4", display());
        press(R.id.btn_calc_delete);   // after '=' delete clears the value
        assertEquals("", display());
    }

    @Test
    public void functionKeypadAndAngleMode() {
        press(R.id.btn_calc_func);
        assertNotNull(m_activity.findViewById(R.id.btn_calc_sin));
        // The second btn_calc_func press returns to the digit keypad before 3, 0 and ')' are
        // pressed.
        press(R.id.btn_calc_sin, R.id.btn_calc_func, R.id.btn_calc_digit3, R.id.btn_calc_digit0, R.id.btn_calc_rightParen);
        assertEquals("sin(30)", display());
        assertEquals("0.5", m_answer.getText().toString());

        // Key 4 shows deg in the function keypad; pressing it switches to radians and re-evaluates.
        press(R.id.btn_calc_func);
        Button angle = m_activity.findViewById(R.id.btn_calc_deg);
        assertEquals("deg", angle.getText().toString());
        angle.performClick();
        assertEquals("rad", ((Button) m_activity.findViewById(R.id.btn_calc_rad)).getText().toString());
        // In radians the same expression is sin of 30 radians, so the answer is about −0.988
        // instead of 0.5.
        assertEquals("−0.988031624093", m_answer.getText().toString());

        press(R.id.btn_calc_clear, R.id.btn_calc_pi, R.id.btn_calc_factorial);
        assertEquals("π!", display());
        assertEquals("", m_answer.getText().toString());   // π is not whole: no factorial
    }

    @Test
    public void precedence() {
        assertEquals("14", eval("2+3×4"));
        assertEquals("20", eval("(2+3)×4"));
        // Powers group from the right, so this is 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
        assertEquals("512", eval("2^3^2"));
        // The leading minus applies after the power, so this is −(2^2) = −4.
        assertEquals("−4", eval("−2^2"));
        assertEquals("0.5", eval("2^−1"));
        assertEquals("14", eval("2(3+4)"));
        assertEquals("6", eval("√16+2"));
        // The percent sign turns 10 into 0.1, so this is 200×0.1 = 20.
        assertEquals("20", eval("200×10%"));
        // The shown value is "0.3", not the raw double sum 0.30000000000000004.
        assertEquals("0.3", eval("0.1+0.2"));
    }

    @Test
    public void functionsInDegreesAndRadians() {
        assertEquals("0.5", eval("sin(30)"));
        assertEquals("0.5", eval("cos(60)"));
        assertEquals("1", eval("tan(45)"));
        assertEquals("0", eval("sin(180)"));
        assertEquals("1", eval("ln(e)"));
        assertEquals("3", eval("lg(1000)"));
        assertEquals("6.28318530718", eval("2π"));
        // The angle mode stays in radians for the rest of this test, because eval only presses
        // clear.
        press(R.id.btn_calc_func, R.id.btn_calc_deg);
        assertEquals("1", eval("sin(π÷2)"));
        assertEquals("−1", eval("cos(π)"));
        assertEquals("1", eval("tan(π÷4)"));
    }

    @Test
    public void factorial() {
        assertEquals("120", eval("5!"));
        assertEquals("1", eval("0!"));
        // Factorials chain to the left, so this is (3!)! = 6! = 720.
        assertEquals("720", eval("3!!"));
        assertEquals("Error", eval("3.5!"));
        // 171! is larger than the largest double, so it gives the error word.
        assertEquals("Error", eval("171!"));
    }

    @Test
    public void errors() {
        assertEquals("Error", eval("(2+3"));
        assertEquals("Error", eval("2÷(1−1)"));
        assertEquals("Error", eval("2×"));
        assertEquals("Error", eval("1.2.3"));
        // The angle mode is still degrees here, and tan(90°) has no finite value.
        assertEquals("Error", eval("tan(90)"));
        assertEquals("Error", eval("√−4"));
        assertEquals("Error", eval("ln(0)"));
    }
}
