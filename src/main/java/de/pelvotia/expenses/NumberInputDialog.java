/*
 * Calculator screen that edits an amount as a typed expression and returns the result to the
 * activity that started it. The start value arrives as a float extra and is shown in the display.
 * Digit and operator buttons append characters, the calc button evaluates the text with exp4j, and
 * delete removes one character, or everything on a long press. Applying evaluates once more and
 * finishes only when the display parses to a finite float, putting the value back under the same
 * extra; back cancels without a value.
 */
package de.pelvotia.expenses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.pelvotia.expenses.tools.AppHelper;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

public class NumberInputDialog extends Activity implements View.OnClickListener, View.OnLongClickListener {
    private TextView display;
    private Button plusButton, minusButton, multiplyButton, separatorButton, divideButton, calcButton,
            button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    private ImageButton deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.numberinput);

        button0 = findViewById(R.id.calculator_0);
        button0.setOnClickListener(this);
        button1 = findViewById(R.id.calculator_1);
        button1.setOnClickListener(this);
        button2 = findViewById(R.id.calculator_2);
        button2.setOnClickListener(this);
        button3 = findViewById(R.id.calculator_3);
        button3.setOnClickListener(this);
        button4 = findViewById(R.id.calculator_4);
        button4.setOnClickListener(this);
        button5 = findViewById(R.id.calculator_5);
        button5.setOnClickListener(this);
        button6 = findViewById(R.id.calculator_6);
        button6.setOnClickListener(this);
        button7 = findViewById(R.id.calculator_7);
        button7.setOnClickListener(this);
        button8 = findViewById(R.id.calculator_8);
        button8.setOnClickListener(this);
        button9 = findViewById(R.id.calculator_9);
        button9.setOnClickListener(this);

        separatorButton = findViewById(R.id.calculator_separator);
        separatorButton.setOnClickListener(this);
        divideButton = findViewById(R.id.calculator_divide);
        divideButton.setOnClickListener(this);
        minusButton = findViewById(R.id.calculator_minus);
        minusButton.setOnClickListener(this);
        plusButton = findViewById(R.id.calculator_plus);
        plusButton.setOnClickListener(this);
        multiplyButton = findViewById(R.id.calculator_multiply);
        multiplyButton.setOnClickListener(this);
        calcButton = findViewById(R.id.calculator_calc);
        calcButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.calculator_delete);
        // Only before API 11 does the delete button get a transparent background and explicit
        // touch feedback.
        if(!AppHelper.isApi11OrNewer()) {
            deleteButton.setBackgroundColor(Color.TRANSPARENT);
            AppHelper.addTouchFeedback(deleteButton);
        }
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);

        display = findViewById(R.id.calculator_display);
        display.setBackgroundResource(android.R.drawable.editbox_background);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing extra defaults to 0, which setDisplayValue shows as an empty display.
            float value = intent.getFloatExtra("calculator.value", 0F);
            setDisplayValue(value);
        } else {
            // The raw display text is restored rather than a value, so an unfinished expression
            // such as "3+" survives recreation.
            String sum = savedInstanceState.getString(SAVE_INSTANCE_SUM);
            display.setText(sum);
        }

        Button okButton = findViewById(R.id.dialog_ok);
        okButton.setText(R.string.Apply);
    }

    @Override
    public void onBackPressed() {
        // Back leaves without a result value, unlike onExit.
        setResult(RESULT_CANCELED);
        finish();
    }

    private static final String SAVE_INSTANCE_SUM = "save_instance_sum";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVE_INSTANCE_SUM, display.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /** "/" divides as doubles do: a zero divisor gives Infinity or NaN, which calculate() warns of. */
    private static final Operator DIVIDE = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
        @Override
        public double apply(double... args) {
            // Left-associative with two operands, so 8/4/2 evaluates as (8/4)/2 = 1.
            return args[0] / args[1];
        }
    };

    private void calculate() {
        // calculate current result
        String sumString = display.getText().toString();
        // Commas are turned into dots before parsing, so "1,5*2" evaluates to 3.
        sumString = sumString.replace(',', '.');

        try {
            double value = new ExpressionBuilder(sumString).operator(DIVIDE).build().evaluate();

            // set entered value to calculated value
            float result = (float)value;
            // The display shows the result even when it is infinite or NaN; a single press of
            // delete then clears such text.
            setDisplayValue(result);

            if(Float.isInfinite(result) || Float.isNaN(result)) {
                AppHelper.showWarningResource(findViewById(R.id.ScrollView01), R.string.InvalidValue);
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            AppHelper.showParseError(findViewById(R.id.ScrollView01));
        }
    }

    private void setDisplayValue(float value) {
        // Zero shows as an empty display instead of "0.0"; other values use Float's string form,
        // so 3 shows as "3.0" and 12.5 as "12.5".
        if(value == 0) {
            display.setText("");
        } else {
            display.setText(String.valueOf(value));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        // view as string
        String cmd = "";

        // Each button maps to at most one character; calcButton maps to none, so it appends "" and
        // then evaluates.
        if(v == button0) cmd = "0";
        if(v == button1) cmd = "1";
        if(v == button2) cmd = "2";
        if(v == button3) cmd = "3";
        if(v == button4) cmd = "4";
        if(v == button5) cmd = "5";
        if(v == button6) cmd = "6";
        if(v == button7) cmd = "7";
        if(v == button8) cmd = "8";
        if(v == button9) cmd = "9";

        if(v == separatorButton) cmd = ".";
        if(v == multiplyButton) cmd = "*";
        if(v == divideButton) cmd = "/";
        if(v == plusButton) cmd = "+";
        if(v == minusButton) cmd = "-";

        if(v == deleteButton) {
            String entered = display.getText().toString();
            // Text holding Infinity or NaN is cleared whole, because removing one character would
            // leave text such as "Infinit" that cannot be parsed.
            if(entered.contains("Infinity") || entered.contains("NaN")) {
                display.setText("");
            } else if(entered.length() > 0) {
                // An empty display is left as it is.
                display.setText(entered.subSequence(0,entered.length()-1));
            }
            return;
        }

        // command as string present
        display.setText(display.getText() + cmd);

        if(v == calcButton) {
            calculate();
        }
    }

    public void onExit(View sourceView) {
        // Evaluates first, so the user need not press calc before applying.
        calculate();
        String sumString = display.getText().toString();
        sumString = sumString.replace(',', '.');
        try {
            // An empty display (value 0) makes parseFloat throw NumberFormatException, which is
            // ignored, so the screen stays open without a result.
            float value = Float.parseFloat(sumString);

            if(!Float.isInfinite(value) && !Float.isNaN(value)) {
                // The result goes into the launching intent under the same key the start value
                // came in with.
                getIntent().putExtra("calculator.value", value);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on delete clears the whole expression; returning true stops the short click
        // from also firing. Only deleteButton registers this listener.
        display.setText("");
        return true;
    }
}
