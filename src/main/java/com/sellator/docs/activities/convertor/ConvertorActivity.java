/*
 * Unit converter screen: the user picks a physical quantity from a sliding list, chooses start and
 * end units, types a value on a custom keypad and sees the converted value. onCreate loads the
 * quantity families from JSON, fills the list adapter and selects the first family. Each unit
 * change, family change and keypad edit ends in convertStartValue, which reads the start field
 * together with the startUnit and endUnit keys of _currentConversionFamily. Keypad streams are
 * subscribed in onResume and dropped in onPause, and listIsShow tracks whether the list panel is
 * slid into view.
 */
package com.sellator.docs.activities.convertor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.google.common.io.Closeables;
import com.google.gson.Gson;
import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.model.Conversion;
import com.sellator.docs.model.Conversion.ConversionFamily;
import com.sellator.docs.view.KeyboardView;

import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class ConvertorActivity extends Activity {
    /**
     * These fields are bound by ButterKnife.inject in onCreate and are used by everything after
     * that call.
     */
    @InjectView(R.id.startTextView)
    EditText startTextView;
    @InjectView(R.id.endTextView)
    TextView endTextView;
    @InjectView(R.id.select_physical_label)
    TextView selectPhysicalLabel;
    @InjectView(R.id.StartUnit)
    TextView _startUnitLabel;
    @InjectView(R.id.EndUnit)
    TextView _endUnitLabel;
    @InjectView(R.id.listView)
    ListView listView;
    @InjectView(R.id.listLayout)
    View listLayout;
    @InjectView(R.id.converter_keyboard)
    KeyboardView keyboard;

    /**
     * Keys into the current family's unit map, not display names; the labels show the names.
     */
    private String startUnit;
    private String endUnit;
    private ConvertorListAdapter mListAdapter;
    /**
     * Set only in the end callbacks of the slide animations, so it reflects the last finished
     * slide.
     */
    private Boolean listIsShow;
    private ConversionFamily _currentConversionFamily;
    /**
     * Collects the keypad subscriptions made in onResume so onPause can drop them all together.
     */
    private CompositeSubscription _uiSubscriptions = new CompositeSubscription();

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convertor);
        ButterKnife.inject(this);

        // input text
        startTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Selectable text lets the user mark a range, which the delete key in onResume then
        // removes as a whole.
        startTextView.setTextIsSelectable(true);

        // hide list
        Animation animation = new TranslateAnimation(0, 0, 0, -listLayout.getHeight());
        animation.setDuration(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @SuppressLint("NewApi")
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A TranslateAnimation does not move the view's layout, so the top margin is
                // shifted up by the panel height to keep it where the slide left it.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(listLayout.getWidth(), listLayout.getHeight());
                layoutParams.setMargins(0, listLayout.getTop() - listLayout.getHeight(), 0, 0);
                listLayout.setLayoutParams(layoutParams);

                listIsShow = false;
            }
        });

        listLayout.startAnimation(animation);

        mListAdapter = new ConvertorListAdapter(this);
        listView.setAdapter(mListAdapter);

        // use the downloaded converter file, fall back to the bundled one
        Gson gson = new Gson();
        // The reader stays null when the file is missing, which makes the next block use the
        // bundled raw resource instead.
        Reader reader = null;
        try {
            reader = new FileReader(LPApplication.leFroidDir + File.separator + "converter.json");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (reader == null) {

            try {
                reader = new InputStreamReader(getResources().openRawResource(R.raw.convertisseur), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Parses the whole converter description into a Conversion, whose families feed the list
        // adapter.
        Conversion c = gson.fromJson(reader, Conversion.class);
        // Closed quietly so a failure while closing cannot stop the screen from being set up.
        Closeables.closeQuietly(reader);

        mListAdapter.updatePhysicalQuantity(c.getFamilies());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Must come after the adapter has its families, because it reads item 0 from it.
        initDefaultData();

        _startUnitLabel.setSelected(true);
        // Opens a single-choice dialog of the current family's unit names and preselects the one
        // whose name matches the label text; -1 leaves no row checked.
        _startUnitLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConvertorActivity.this);
                final Map<String, ConversionFamily.Unit> units = _currentConversionFamily.getUnits();
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ConvertorActivity.this, android.R.layout.select_dialog_singlechoice);
                int i = 0;
                int indexSelected = -1;
                // Dialog rows follow the map's iteration order, so row i is the i-th entry.
                for (Map.Entry<String, ConversionFamily.Unit> entry : units.entrySet()) {
                    ConversionFamily.Unit unit = entry.getValue();
                    String unitName = unit.getName();
                    arrayAdapter.add(unitName);
                    if (unitName.equals(_startUnitLabel.getText().toString())) {
                        indexSelected = i;
                    }
                    i++;
                }
                builder.setTitle("Unité");
                builder.setPositiveButton("OK", null);
                // The chosen row index is turned back into a key by walking the same map in the
                // same order, e.g. which = 2 stops on the third entry; picking a row converts at
                // once, and OK only closes the dialog.
                builder.setSingleChoiceItems(arrayAdapter, indexSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int i = 0;
                        for (Map.Entry<String, ConversionFamily.Unit> entry : units.entrySet()) {
                            if (which == i) {
                                startUnit = entry.getKey();
                                setStartUnit(startUnit);
                                convertStartValue();
                                break;
                            }
                            i++;
                        }
                    }
                });
                builder.show();
            }
        });
        _endUnitLabel.setSelected(true);
        // Same dialog as for the start unit, but a choice writes endUnit and compares against the
        // end label.
        _endUnitLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConvertorActivity.this);
                final Map<String, ConversionFamily.Unit> units = _currentConversionFamily.getUnits();
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ConvertorActivity.this, android.R.layout.select_dialog_singlechoice);
                int i = 0;
                int indexSelected = -1;
                for (Map.Entry<String, ConversionFamily.Unit> entry : units.entrySet()) {
                    ConversionFamily.Unit unit = entry.getValue();
                    String unitName = unit.getName();
                    arrayAdapter.add(unitName);
                    if (unitName.equals(_endUnitLabel.getText().toString())) {
                        indexSelected = i;
                    }
                    i++;
                }
                builder.setTitle("Unité");
                builder.setPositiveButton("OK", null);
                builder.setSingleChoiceItems(arrayAdapter, indexSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int i = 0;
                        for (Map.Entry<String, ConversionFamily.Unit> entry : units.entrySet()) {
                            if (which == i) {
                                endUnit = entry.getKey();
                                setEndUnit(endUnit);
                                convertStartValue();
                                break;
                            }
                            i++;
                        }
                    }
                });
                builder.show();
            }
        });

        ImageView switchUnits = ButterKnife.findById(this, R.id.switch_unit_button);
        // The tag records which of the two icons is showing, 0 or 1, so each tap flips the units
        // and the picture together.
        switchUnits.setTag(0);
        switchUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the units and moves the current result into the start field, then converts
                // again; e.g. 1 m to cm showing 100.0 becomes 100.0 cm to m, showing 1.0.
                String oldValue = startUnit;
                setStartUnit(endUnit);
                startTextView.setText(endTextView.getText());
                setEndUnit(oldValue);
                convertStartValue();

                ImageView iv = (ImageView) view;
                if (iv.getTag().equals(0)) {
                    iv.setImageResource(R.drawable.lefroid_convert_icon_2);
                    iv.setTag(1);
                } else {
                    iv.setImageResource(R.drawable.lefroid_convert_icon);
                    iv.setTag(0);
                }
            }
        });
        convertStartValue();
    }


    @OnItemClick(R.id.listView)
    public void unitCellClicked(AdapterView<?> a, View v, int i, long l) {
        // Switches to the tapped family and resets both units to its defaults, with the first and
        // second entries used when those are null. It then checks the row, converts the current
        // value again and toggles the list, which closes it when open.
        _currentConversionFamily = mListAdapter.getItem(i);
        setStartUnit(_currentConversionFamily.getStartUnit());
        setEndUnit(_currentConversionFamily.getEndUnit());
        listView.setItemChecked(i, true);
        selectPhysicalLabel.setText(_currentConversionFamily.getName());
        convertStartValue();
        showList(null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Shared by the digit, zero and dot keys: a lone "0" is replaced by a digit but kept
        // before a dot, so 0 then 5 gives "5" and 0 then . gives "0.".
        Action1<String> appendAction = new Action1<String>() {
            @Override
            public void call(String s) {
                Editable text = startTextView.getText();
                if (text.toString().startsWith("0") && text.length() == 1 && !s.equals(".")) {
                    text.replace(0, 1, "");
                }
                // A zero right after a leading minus is dropped when the next key arrives: "-05"
                // becomes "-5" before the new character is appended, while "-0." is left as it is.
                if (text.length() > 2 && text.toString().startsWith("-0") && text.charAt(2) != '.') {
                    text.replace(1, 2, "");
                }
                text.append(s);
                convertStartValue();
            }
        };
        _uiSubscriptions.add(keyboard.getNumberObservable().subscribe(appendAction));
        // The zero key is ignored when the field already holds exactly the emitted string, and
        // when the field has been unbound.
        _uiSubscriptions.add(keyboard.getZeroObservable().filter(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                if (startTextView == null) {
                    return false;
                }
                String currentText = startTextView.getText().toString();
                return !currentText.equals(s);
            }
        }).subscribe(appendAction));
        // The dot key passes only while the text does not already contain the emitted string,
        // which allows one decimal point.
        _uiSubscriptions.add(keyboard.getDotObservable().filter(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                String text = startTextView.getText().toString();
                return !text.contains(s);
            }
        }).subscribe(appendAction));

        // Passes while the text has no "-", which is then put at the front, or has it at the front,
        // where it is then removed.
        _uiSubscriptions.add(keyboard.getDashObservable().filter(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                String text = startTextView.getText().toString();
                return !text.contains("-") || text.startsWith("-");
            }
        }).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // Toggles the sign at the front: "12" becomes "-12" and "-12" becomes "12".
                Editable text = startTextView.getText();
                if (text.toString().startsWith(s)) {
                    text.delete(0, 1);
                } else {
                    text.insert(0, s);
                }
                convertStartValue();
            }
        }));
        _uiSubscriptions.add(keyboard.getDeleteObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // Deletes the last character, or the selected range when there is one; e.g. from
                // "-5" the 5 goes, the lone "-" left behind is cleared, and the empty field is
                // refilled with "0".
                Editable string = startTextView.getText();
                int start = string.length() - 1;
                int end = string.length();
                if (startTextView.hasSelection()) {
                    start = startTextView.getSelectionStart();
                    end = startTextView.getSelectionEnd();
                }

                // Skipped on an empty field, where the default range would start at -1.
                if (string.length() > 0) {
                    string.delete(start, end);
                }

                if (string.length() == 1 && string.toString().startsWith("-")) {
                    string.clear();
                }

                if (string.length() == 0) {
                    string.append("0");
                }

                convertStartValue();
            }
        }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        _uiSubscriptions.unsubscribe();
        // an unsubscribed composite rejects new subscriptions, so start a fresh one for the next onResume
        _uiSubscriptions = new CompositeSubscription();
    }

    /**
     * Selects and checks the first family, loads its default units, resets the value to "0" and
     * converts; the adapter must already hold the families.
     */
    public void initDefaultData() {
        // select the first family by default
        listView.setItemChecked(0, true);
        _currentConversionFamily = mListAdapter.getItem(0);
        setStartUnit(_currentConversionFamily.getStartUnit());
        setEndUnit(_currentConversionFamily.getEndUnit());
        startTextView.setText("0");
        selectPhysicalLabel.setText(_currentConversionFamily.getName());

        convertStartValue();
    }


    @OnClick(R.id.infos_navbar_back_button)
    public void pressBack(View v) {
        finish();
    }

    @OnClick(R.id.converter_selected_unit_container)
    public void showList(View v) {
        Animation animation = null;
        if (listIsShow) {
            animation = new TranslateAnimation(0, 0, 0, -listLayout.getHeight());
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @SuppressLint("NewApi")
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(listLayout.getWidth(), listLayout.getHeight());
                    layoutParams.setMargins(0, listLayout.getTop() - listLayout.getHeight(), 0, 0);
                    listLayout.setLayoutParams(layoutParams);
                    listIsShow = false;
                }
            });
        } else {

            animation = new TranslateAnimation(0, 0, 0, listLayout.getHeight());
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    listLayout.clearAnimation();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(listLayout.getWidth(), listLayout.getHeight());
                    layoutParams.setMargins(0, listLayout.getTop() + listLayout.getHeight(), 0, 0);
                    listLayout.setLayoutParams(layoutParams);
                    listIsShow = true;
                }
            });
        }
        listLayout.startAnimation(animation);
    }


    // Actions ===========================================
    public void setEndUnit(String key) {
        // Stores the key and shows the unit's display name; a null key falls back to the second
        // entry in map iteration order, e.g. for entries m, cm, mm it picks cm.
        Map<String, ConversionFamily.Unit> units = _currentConversionFamily.getUnits();
        if (key == null) {
            // set default to the second
            int counter = 0;
            for (Map.Entry<String, ConversionFamily.Unit> entry : units.entrySet()) {
                if (counter == 1) {
                    key = entry.getKey();
                    break;
                }
                counter++;
            }
        }
        ConversionFamily.Unit endUnit = units.get(key);
        String label = endUnit.getName();
        this.endUnit = key;
        _endUnitLabel.setText(label);
    }


    public void setStartUnit(String key) {
        // Works like setEndUnit, except that a null key falls back to the first entry in iteration
        // order.
        Map<String, ConversionFamily.Unit> units = _currentConversionFamily.getUnits();
        if (key == null) {
            // set default to the first
            for (Map.Entry<String, ConversionFamily.Unit> entry : units.entrySet()) {
                key = entry.getKey();
                break;
            }
        }
        ConversionFamily.Unit startUnit = units.get(key);
        String label = startUnit.getName();
        this.startUnit = key;
        _startUnitLabel.setText(label);
    }

    public void convertStartValue() {
        // Converts through an intermediate value. The input goes in place of {VALUE} or {value} in
        // the start unit's formulaTo, which exp4j evaluates; that result then goes the same way
        // into the end unit's formulaFrom. E.g. with input 2, a formulaTo of "{value}*100" gives
        // 200.0, and a formulaFrom of "{value}/1000" then gives 0.2.
        Map<String, ConversionFamily.Unit> units = _currentConversionFamily.getUnits();
        ConversionFamily.Unit baseConversion = units.get(startUnit);
        ConversionFamily.Unit endConversion = units.get(endUnit);

        String xString;
        // An empty field counts as 0.
        if (startTextView.getText().toString().equals("")) {
            xString = "0";
        } else {
            xString = startTextView.getText().toString();
        }

        // Parsing as a float first means the number is substituted in Float's text form, e.g. "2"
        // goes into the formula as "2.0".
        float x = Float.parseFloat(xString);

        // Cleared first, so a formula that fails to parse leaves no stale result.
        endTextView.setText("");
        try {
            String startFormula = baseConversion.getFormulaTo();
            startFormula = startFormula.replace("{VALUE}", String.valueOf(x));
            startFormula = startFormula.replace("{value}", String.valueOf(x));

            double intermediate = new ExpressionBuilder(startFormula).build().calculate();

            String endFormula = endConversion.getFormulaFrom();
            endFormula = endFormula.replace("{VALUE}", String.valueOf(intermediate));
            endFormula = endFormula.replace("{value}", String.valueOf(intermediate));

            // The final value is narrowed to float, so it is shown with float precision.
            float result = (float) new ExpressionBuilder(endFormula).build().calculate();

            endTextView.setText(String.valueOf(result));

        } catch (UnknownFunctionException e) {
            e.printStackTrace();
        } catch (UnparsableExpressionException e) {
            e.printStackTrace();
        }
    }
}
