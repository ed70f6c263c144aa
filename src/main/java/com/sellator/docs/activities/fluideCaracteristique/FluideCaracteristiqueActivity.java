/*
 * Shows a fluid's pressure–temperature table as a horizontally scrolled scale and keeps a
 * temperature field and a pressure field in step with the scroll position. onCreate loads the
 * fluid list and the pressure unit map from JSON, picks the saved or default fluid, then posts
 * work to the scroll view so that positioning happens after onCreate returns. Scrolling maps the x
 * offset linearly onto the fluid's temperature range and interpolates pressure from the table.
 * Typing on the custom keypad edits whichever field has focus; closing the keypad parses that
 * field, clamps it and scrolls the scale to match. The unit index, the fluid and the keypad flag
 * are shared fields read across the class, and the unit map must be loaded before any notation
 * lookup.
 */
package com.sellator.docs.activities.fluideCaracteristique;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.gson.Gson;
import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.components.CustomScrollView;
import com.sellator.docs.components.CustomScrollViewListener;
import com.sellator.docs.model.Conversion;
import com.sellator.docs.model.FluidCharacteristics;
import com.sellator.docs.view.KeyboardView;
import com.sellator.docs.view.ScaleImageView;

import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own listener for scale scrolling, for the fluid chosen in the picker dialog, and for
 * that dialog's dismissal, which re-enables the picker button.
 */
public class FluideCaracteristiqueActivity extends FragmentActivity implements CustomScrollViewListener,
                                                                               FluideCaracteristiqueDialog.FluideCaracteristiqueDialogListener,
                                                                               DialogInterface.OnDismissListener {

    /**
     * Compared ignoring case to choose the initial fluid when no fluid is saved in preferences.
     */
    private static final String DEFAULT_FLUID_NAME = "MELANGE";
    private static final String CELSIUS = "\u00b0C";
    private static final String FAHRENHEIT = "\u00b0F";
    /**
     * The fluid is stored as its full Gson JSON, table rows included; the unit is stored as its
     * index in the unit map.
     */
    private static final String PREF_KEY_LAST_FLUID = "fluide";
    private static final String PREF_KEY_LAST_UNIT_INDEX = "unitIndex";
    /**
     * Instance-state keys that carry the bare temperature text and the unit index across activity
     * recreation.
     */
    private static final String STATE_KEY_CURRENT_TEMP = "stateCurrentTemp";
    private static final String STATE_KEY_CURRENT_UNIT = "stateCurrentUnit";

    /**
     * These two indexes are positions in the pressure unit map, matched by counting entries in
     * getSelectedUnitNotation and its copies.
     */
    private static final int UNIT_INDEX_BAR = 7;
    private static final int UNIT_INDEX_PSI = 6;

    @InjectView(R.id.current_temp_field) EditText currentTempField;
    @InjectView(R.id.current_pressure_field) EditText currentPressureField;
    /**
     * Takes focus whenever the keypad closes, so that neither value field keeps focus.
     */
    @InjectView(R.id.dummy_text_field) EditText dummyTextField;
    @InjectView(R.id.scaleImage_layout) ViewGroup _scaleImagelayout;
    @InjectView(R.id.scaleImage) ScaleImageView _scaleImage;
    @InjectView(R.id.fluid_keyboard) KeyboardView _keyboardView;
    @InjectView(R.id.scrollView_scale) CustomScrollView _scaleScrollView;
    /**
     * These views exist only in some layouts. Portrait code uses the top content view and the
     * select button; landscape code uses the selected-fluid label.
     */
    @Optional @InjectView(R.id.top_content_layout) View _topContentView;
    @Optional @InjectView(R.id.select_fluide_button) Button selectFluidButton;
    @Optional @InjectView(R.id.bar_unit_label) TextView _barUnitLabel;
    @Optional @InjectView(R.id.psi_unit_label) TextView _psiUnitLabel;
    @Optional @InjectView(R.id.selected_fluid_text) TextView _selectedFluidText;

    /**
     * The US locale keeps "." as the decimal separator, which matches Float.parseFloat and the
     * keypad's dot key.
     */
    private NumberFormat _numberFormatter;
    /**
     * Table temperatures are in Celsius. When this equals FAHRENHEIT, the range ends are shown as
     * F = C × 1.8 + 32 and are converted back before any table lookup.
     */
    private String selectedTempUnit = CELSIUS;
    private FluidCharacteristics.Fluid selectedLiquide;
    /**
     * Pressure units keyed by id. selectedUnit and the UNIT_INDEX constants count positions in
     * this map's iteration order, so that order decides which unit an index means.
     */
    private Map<String, Conversion.ConversionFamily.Unit> units;
    /**
     * Only fluids with at least one table row. The picker dialog returns indexes into this list.
     */
    private List<FluidCharacteristics.Fluid> liquides;
    /**
     * Changed only by toggleKeyboard. Many handlers close the keypad through it before doing their
     * own work.
     */
    private boolean keyboardIsShow = false;
    /**
     * When true, pressures computed from temperature get one atmosphere added, and typed pressures
     * have one bar removed before lookup.
     */
    private boolean isAbsolutePressure = false;
    /**
     * An index into the iteration order of units. It is compared as an int, so it must be set, as
     * setInitialUnit does in onCreate, before any lookup unboxes it.
     */
    private Integer selectedUnit;
    private boolean _isPortraitOrientation = true;
    /**
     * Holds the keypad subscriptions made in onResume. onPause clears them, so each resume
     * subscribes exactly once.
     */
    private CompositeSubscription _uiSubscriptions = new CompositeSubscription();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fluide_caracteristique);

        ButterKnife.inject(this);

        _numberFormatter = NumberFormat.getInstance(Locale.US);
        // Two fraction digits and no grouping, so 1234.567 shows as "1234.57" and can be parsed
        // back with Float.parseFloat.
        _numberFormatter.setMaximumFractionDigits(2);
        _numberFormatter.setGroupingUsed(false);

        // Any orientation other than landscape, including undefined, counts as portrait.
        _isPortraitOrientation = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        // Focus starts on the hidden field, so neither value field begins with focus.
        dummyTextField.requestFocus();
        // Input for these fields comes from the custom keypad, which subscribeKeyboard wires to
        // edit the field's Editable directly.
        currentTempField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        currentTempField.setTextIsSelectable(true);
        // A tap with the keypad closed empties the field and opens the keypad. Scroll reporting is
        // paused around toggleKeyboard so that a scroll caused by the layout change does not
        // rewrite the fields through onScrollChanged. With the keypad already open, a tap simply
        // clears the field for new input.
        currentTempField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!keyboardIsShow) {
                    _scaleScrollView.setScrollListenerState(false);
                    currentTempField.setText("");
                    toggleKeyboard();
                    _scaleScrollView.setScrollListenerState(true);
                } else {
                    currentTempField.setText("");
                }
            }
        });
        // Gaining focus while the keypad is closed opens it, as a tap does. With the keypad open,
        // the field is cleared and, when focus leaves it, refilled with its formatted value. If
        // focus went to the pressure field, that field is emptied instead so the user can type
        // into it.
        currentTempField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!keyboardIsShow) {
                    _scaleScrollView.setScrollListenerState(false);
                    currentTempField.setText("");
                    toggleKeyboard();
                    _scaleScrollView.setScrollListenerState(true);
                } else {
                    // Drops the unit suffix, so "12.5 °C" becomes "12.5". Text without a digit,
                    // such as "" or a lone "-" or ".", counts as 0.
                    String[] textArray = currentTempField.getText().toString().split(" ");
                    currentTempField.setText("");

                    float tempValue;
                    if (textArray[0].matches(".*\\d.*")) {
                        tempValue = Float.parseFloat(textArray[0]);
                    } else {
                        tempValue = 0;
                    }

                    if (!hasFocus) {
                        if (currentPressureField.hasFocus()) {
                            currentPressureField.setText("");
                        } else {
                            currentTempField.setText(formatTemperature(tempValue));
                        }
                    }
                }
            }
        });

        currentPressureField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        currentPressureField.setTextIsSelectable(true);
        currentPressureField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!keyboardIsShow) {
                    _scaleScrollView.setScrollListenerState(false);
                    currentPressureField.setText("");
                    toggleKeyboard();
                    _scaleScrollView.setScrollListenerState(true);
                } else {
                    currentPressureField.setText("");
                }
            }
        });
        // Mirrors the temperature field's focus handling, with the roles of the two fields
        // swapped.
        currentPressureField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!keyboardIsShow) {
                    _scaleScrollView.setScrollListenerState(false);
                    currentPressureField.setText("");
                    toggleKeyboard();
                    _scaleScrollView.setScrollListenerState(true);
                } else {
                    // Parsed the same way as the temperature field: the text before the first
                    // space, or 0 when it holds no digit.
                    String[] textArray = currentPressureField.getText().toString().split(" ");
                    currentPressureField.setText("");

                    float pressureValue;
                    if (textArray[0].matches(".*\\d.*")) {
                        pressureValue = Float.parseFloat(textArray[0]);
                    } else {
                        pressureValue = 0;
                    }

                    if (!hasFocus) {
                        if (currentTempField.hasFocus()) {
                            currentTempField.setText("");
                        } else {
                            currentPressureField.setText(formatPressure(pressureValue));
                        }
                    }
                }
            }
        });

        // Order matters. The fluid and the unit map must exist before setInitialUnit and
        // initScrollView, because both index into units with selectedUnit.
        loadDataModel();
        loadUnits();
        setInitialUnit();
        initScrollView();
        // From here on, scroll changes drive both value fields through onScrollChanged.
        _scaleScrollView.setScrollViewListener(this);

        // Tapping the scale area closes the keypad, which also commits the field being edited.
        _scaleImagelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (keyboardIsShow) {
                    toggleKeyboard();
                }
            }
        });

        // Deferred to the scroll view's message queue so it runs after onCreate returns, when the
        // widths used to compute scroll positions can be measured.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_CURRENT_UNIT)) {
            final int currentUnit = savedInstanceState.getInt(STATE_KEY_CURRENT_UNIT);
            _scaleScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Restores the unit used before recreation. In portrait the toggle is updated
                    // to show it, and the scale is given that unit's notation through the same
                    // index walk that initScrollView uses.
                    setSelectedUnit(currentUnit);
                    if (_isPortraitOrientation) {
                        changeButton();
                    }
                    scrollScaleImageForCurrentValue(true);
                    int i = 0;
                    for (Conversion.ConversionFamily.Unit unit : units.values()) {
                        if (i == selectedUnit) {
                            _scaleImage.setUnits(units, unit.getNotation(), selectedTempUnit);
                            _scaleImage.setFluid(selectedLiquide);
                            break;
                        }
                        i++;
                    }
                    // Closes the keypad if focus events opened it while the screen was being
                    // restored; closing also commits the focused field.
                    if (keyboardIsShow) {
                        toggleKeyboard();
                    }
                }
            });
        }

        // The saved temperature is bare numeric text (see onSaveInstanceState).
        // scrollScaleImageForCurrentValue may replace it with a clamped bare number, so
        // Float.parseFloat can read the field again afterwards.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_CURRENT_TEMP)) {
            final String currentTemp = savedInstanceState.getString(STATE_KEY_CURRENT_TEMP);
            _scaleScrollView.post(new Runnable() {
                @Override
                public void run() {
                    currentTempField.setText(currentTemp);
                    scrollScaleImageForCurrentValue(true);
                    currentTempField.setText(formatTemperature(Float.parseFloat(currentTempField.getText().toString())));
                    if (keyboardIsShow) {
                        toggleKeyboard();
                    }
                }
            });
        } else {
            // With nothing saved, the screen starts at the middle of the fluid's temperature
            // range. A table from -40 to 60 gives 10.0, which the scale is scrolled to and which
            // is then shown as "10 °C".
            _scaleScrollView.post(new Runnable() {
                @Override
                public void run() {
                    Float tmin = getTMinWithCurrentUnit();
                    Float tmax = getTMaxWithCurrentUnit();
                    
                    float tmid = (tmin + tmax) / 2;
                    currentTempField.setText(Float.toString(tmid));

                    scrollScaleImageForCurrentValue(true);
                    currentTempField.setText(formatTemperature(Float.parseFloat(currentTempField.getText().toString())));
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps only digits, dots and minus signs, so "12.5 °C" is saved as "12.5". Empty text is
        // saved as "0".
        String currentTemp = currentTempField.getText().toString().replaceAll("[^\\d.-]", "");
        if (TextUtils.isEmpty(currentTemp)) {
            currentTemp = "0";
        }
        int currentUnit = selectedUnit;
        outState.putString(STATE_KEY_CURRENT_TEMP, currentTemp);
        outState.putInt(STATE_KEY_CURRENT_UNIT, currentUnit);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the value field that holds focus, or null when neither does, for example after the
     * keypad has moved focus to the dummy field.
     */
    private EditText getCurrentEditingText() {
        return getCurrentFocus() == currentTempField ? currentTempField :
                getCurrentFocus() == currentPressureField ? currentPressureField :
                        null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscribeKeyboard();
    }

    /**
     * Connects each keypad stream to edits on the focused field. A digit replaces a leading 0
     * unless the text starts with "0.", so "0" followed by 5 gives "5", while "0.5" followed by 3
     * gives "0.53". Called from onResume and undone by onPause, so calls stay paired.
     */
    public void subscribeKeyboard() {
        Action1<String> appendAction = new Action1<String>() {
            @Override
            public void call(String s) {
                if (getCurrentEditingText() != null) {
                    Editable text = getCurrentEditingText().getText();
                    if(text.toString().startsWith("0") && !text.toString().startsWith("0.")) {
                        text.replace(0, 1, s);
                    } else {
                        text.append(s);
                    }
                }
            }
        };
        _uiSubscriptions.add(_keyboardView.getNumberObservable().subscribe(appendAction));

        // A zero is dropped when the text already starts with "0", so "0" never becomes "00",
        // while "12" becomes "120". Otherwise appendAction applies as for any digit.
        _uiSubscriptions.add(_keyboardView.getZeroObservable()
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        Boolean canAppend = false;
                        if (getCurrentEditingText() == null) {
                            canAppend = false;
                        } else {
                            String currentText = getCurrentEditingText().getText().toString();
                            canAppend = !currentText.startsWith(s);
                        }
                        return canAppend;
                    }
                })
                .subscribe(appendAction));

        _uiSubscriptions.add(_keyboardView.getDotObservable()
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // Only one decimal point per field, and none while no field has focus.
                        return getCurrentEditingText() != null && !getCurrentEditingText().getText().toString().contains(s);
                    }
                })
                .subscribe(appendAction));

        _uiSubscriptions.add(_keyboardView.getDashObservable()
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // Only one minus sign, and it is always at the front, where a second
                        // press removes it. Nothing passes while no field has focus.
                        if (getCurrentEditingText() == null) {
                            return false;
                        }
                        String text = getCurrentEditingText().getText().toString();
                        return !text.contains(s) || text.startsWith(s);
                    }
                }).subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // The filter above passes only when a field has focus. A dash press
                        // toggles the sign at the front: "12" becomes "-12" and "-12" becomes
                        // "12".
                        Editable text = getCurrentEditingText().getText();
                        if (text.toString().startsWith(s)) {
                            text.delete(0, 1);
                        } else {
                            text.insert(0, s);
                        }
                    }
                }));

        // Deletes the selection, or the last character when there is none. A lone "-" left behind
        // is cleared, and an emptied field shows "0". Example: "-5" loses the "5", the lone "-" is
        // cleared, and the field ends as "0".
        _uiSubscriptions.add(_keyboardView.getDeleteObservable()
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if (getCurrentEditingText() != null) {
                            Editable editable = getCurrentEditingText().getText();
                            // For empty text start is -1, but the length check below skips the
                            // delete in that case.
                            int start = editable.length() - 1;
                            int end = editable.length();
                            if (getCurrentEditingText().hasSelection()) {
                                start = getCurrentEditingText().getSelectionStart();
                                end = getCurrentEditingText().getSelectionEnd();
                            }
                            if (editable.length() > 0) {
                                editable.delete(start, end);
                            }
                            if (editable.length() == 1 && editable.toString().startsWith("-")) {
                                editable.clear();
                            }
                            if (editable.length() == 0) {
                                editable.append("0");
                            }
                        }
                    }
                }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The composite is cleared rather than unsubscribed, which keeps it usable for the new
        // subscriptions made on the next onResume.
        _uiSubscriptions.clear();
        // Closing the keypad here also commits and reformats the field being edited.
        if (keyboardIsShow) {
            toggleKeyboard();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Any scroll closes the keypad first, then both fields are rewritten from the new
        // position.
        if (keyboardIsShow) {
            toggleKeyboard();
        }
        getCurrentScroll(scrollView, x);
    }

    /**
     * Maps the scroll offset linearly onto the fluid's temperature range. Example: a range of -40
     * to 60 and a 1200 px scale in a 400 px view give xMax 800, so x 400 is 50% and yields 10.
     * Pressure is interpolated from the Celsius value, so a Fahrenheit result is converted back
     * first.
     */
    public void getCurrentScroll(CustomScrollView scrollView, int x) {
        Float tmin = getTMinWithCurrentUnit();
        Float tmax = getTMaxWithCurrentUnit();

        float xMax = _scaleImage.getWidth() - scrollView.getWidth();
        float percent = x / (xMax / 100);

        // Only the upper end is capped, so scrolling past the end shows the maximum temperature.
        if (percent > 100) {
            percent = 100;
        }
        Float result = (float) (tmin + percent * ((tmax-tmin)/100.0));
        float celsius;
        if (selectedTempUnit.equals(FAHRENHEIT)) {
            celsius = (result - 32) / 1.8f;
        } else {
            celsius = result;
        }
        currentTempField.setText(_numberFormatter.format(result) + " " + selectedTempUnit);

        float interpolatedPressure = getInterpolatedPressureFromTemperature(celsius, isAbsolutePressure);
        String formattedPressure = formatPressure(interpolatedPressure);
        currentPressureField.setText(formattedPressure);
    }

    @Override
    public void onBackPressed() {
        // Back closes the keypad first, and finishes the activity only when the keypad is already
        // closed.
        if (keyboardIsShow) {
            toggleKeyboard();
        } else {
            finish();
        }
    }

    /**
     * Syncs the bar/psi toggle and its labels with selectedUnit, where a selected toggle means
     * bar. Any index other than UNIT_INDEX_BAR shows psi. It uses portrait-only views, so callers
     * guard it with _isPortraitOrientation.
     */
    public void changeButton() {
        View v = findViewById(R.id.fluid_toggle_button);

        if (selectedUnit == UNIT_INDEX_BAR) {    // Bar
            v.setSelected(true);
            _barUnitLabel.setTextColor(Color.WHITE);
            _psiUnitLabel.setTextColor(getResources().getColor(R.color.kb_light_gray_bg));
        } else { // psi
            v.setSelected(false);
            _psiUnitLabel.setTextColor(Color.WHITE);
            _barUnitLabel.setTextColor(getResources().getColor(R.color.kb_light_gray_bg));
        }
    }

    /**
     * Flips between psi and bar. The toggle's selected state gives the current unit, bar when
     * selected. The scale is redrawn in the new unit, and the pressure field is converted from the
     * old unit to the new one with convertPressure and relabelled.
     */
    @Optional
    @OnClick(R.id.fluid_toggle_button)
    public void onSelectUnitButtonClicked(View v) {
        if (v.isSelected()) {
            v.setSelected(false);
            _psiUnitLabel.setTextColor(Color.WHITE);
            _barUnitLabel.setTextColor(getResources().getColor(R.color.kb_light_gray_bg));

            setSelectedUnit(UNIT_INDEX_PSI);
            initScrollView();

            String val = currentPressureField.getText().toString();
            // The number before the unit, or the whole text when a clamp left a bare number.
            val = val.split(" ")[0];
            float currentPressure = Float.valueOf(val);
            try {
                String unitNotation = getSelectedUnitNotation();
                // The previous unit is found by its fixed index, and the new one by the updated
                // selectedUnit.
                currentPressure = convertPressure(currentPressure, getUnitForInteger(UNIT_INDEX_BAR), unitNotation, false);
                currentPressureField.setText(_numberFormatter.format(currentPressure) + " " + unitNotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // The same steps in the other direction, from psi to bar.
            v.setSelected(true);
            _barUnitLabel.setTextColor(Color.WHITE);
            _psiUnitLabel.setTextColor(getResources().getColor(R.color.kb_light_gray_bg));

            setSelectedUnit(UNIT_INDEX_BAR);
            initScrollView();

            String val = currentPressureField.getText().toString();
            val = val.split(" ")[0];
            float currentPressure =  Float.valueOf(val);
            try {
                String unitNotation = getSelectedUnitNotation();
                currentPressure = convertPressure(currentPressure, getUnitForInteger(UNIT_INDEX_PSI), unitNotation, false);
                currentPressureField.setText(_numberFormatter.format(currentPressure) + " " + unitNotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @OnClick(R.id.infos_navbar_back_button)
    public void navBackPressed(View sender) {
        if (keyboardIsShow) {
            toggleKeyboard();
        } else {
            finish();
        }
    }

    /**
     * Reads the fluid table, preferring a fluides.json file under LPApplication.leFroidDir over
     * the bundled raw resource. Fluids with no table rows are dropped. The initial fluid is the
     * one saved in preferences, otherwise the one named DEFAULT_FLUID_NAME, otherwise the first
     * remaining fluid.
     */
    public void loadDataModel() {
        Gson gson = new Gson();
        Reader r = null;
        try {
            r = new FileReader(LPApplication.leFroidDir + File.separator + "fluides.json");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The bundled resource is opened only when the file could not be.
        if (r == null) {
            try {
                r = new InputStreamReader(getResources().openRawResource(R.raw.fluides_caracteristiques), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        FluidCharacteristics fluidCharacteristics = gson.fromJson(r, FluidCharacteristics.class);
        Closeables.closeQuietly(r);
        liquides = fluidCharacteristics.getFluids();

        List<FluidCharacteristics.Fluid> tempDatas = fluidCharacteristics.getFluids();
        // Guava's filter returns a lazy view, so the result is copied into a new list once.
        liquides = Lists.newArrayList(Iterables.filter(tempDatas, new Predicate<FluidCharacteristics.Fluid>() {
            @Override
            public boolean apply(FluidCharacteristics.Fluid input) {
                return input.getValues().size() > 0;
            }
        }));

        String jsonString = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_KEY_LAST_FLUID, null);

        FluidCharacteristics.Fluid fluid;
        if (jsonString == null) {
            // Use default fluid if none saved
            int defaultIndex = Iterables.indexOf(liquides, new Predicate<FluidCharacteristics.Fluid>() {
                @Override
                public boolean apply(FluidCharacteristics.Fluid input) {
                    return input.getName().equalsIgnoreCase(DEFAULT_FLUID_NAME);
                }
            });
            if (defaultIndex > -1) {
                fluid = liquides.get(defaultIndex);
            } else {
                // With no default match, the first fluid is used. An empty list throws
                // IndexOutOfBoundsException here.
                fluid = liquides.get(0);
            }
        } else {
            // The saved fluid is rebuilt from its JSON, so it is a separate object from the
            // entries in liquides and carries the table as it stood when it was saved.
            fluid = gson.fromJson(jsonString, FluidCharacteristics.Fluid.class);
        }

        setSelectedLiquide(fluid);
    }

    /**
     * Loads the conversion families the same way, file first and bundled resource second, and
     * keeps only the units of the family named "Pression", ignoring case. If no such family
     * exists, units keeps its previous value, which is null on first load.
     */
    public void loadUnits() {
        Gson gson = new Gson();
        Reader r = null;
        try {
            r = new FileReader(LPApplication.leFroidDir + File.separator + "converter.json");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (r == null) {
            try {
                r = new InputStreamReader(getResources().openRawResource(R.raw.convertisseur), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Conversion c = gson.fromJson(r, Conversion.class);
        Closeables.closeQuietly(r);
        List<Conversion.ConversionFamily> families =  c.getFamilies();
        int familyIndex = Iterables.indexOf(families, new Predicate<Conversion.ConversionFamily>() {
            @Override
            public boolean apply(Conversion.ConversionFamily input) {
                return input.getName().equalsIgnoreCase("Pression");
            }
        });
        if (familyIndex > -1) {
            units = families.get(familyIndex).getUnits();
        }
    }

    /**
     * Starts in psi on every creation. A saved instance state may switch the unit later in
     * onCreate.
     */
    public void setInitialUnit() {
        setSelectedUnit(UNIT_INDEX_PSI);
    }

    /**
     * Pads the scale by half the screen width on each side, so that each end of the scale can be
     * scrolled to the middle of the screen. It then gives the scale the unit map, the notation at
     * selectedUnit and the current fluid so that it redraws.
     */
    public void initScrollView() {
        Display display = getWindowManager().getDefaultDisplay();
        int _padding;

        // Display.getSize needs API 13; older versions fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            _padding = size.x / 2;
        } else {
            _padding = display.getWidth() / 2;
        }

        _scaleImage.setPadding(_padding, 0, _padding, 0);

        // Walks the map to position selectedUnit, the same index walk that getSelectedUnitNotation
        // performs.
        int i = 0;
        for (Conversion.ConversionFamily.Unit unit : units.values()) {
            if (i == selectedUnit) {
                _scaleImage.setUnits(units, unit.getNotation(), selectedTempUnit);
                _scaleImage.setFluid(selectedLiquide);
                break;
            }
            i++;
        }
    }

    /**
     * The last table row's temperature, shown in Fahrenheit when selected: 60 °C becomes 140 °F. A
     * table with no rows gives 0. This relies on rows rising in temperature, as the interpolations
     * do.
     */
    public Float getTMaxWithCurrentUnit() {
        Float tmax;
        Iterable<FluidCharacteristics.FluidValue> vals = selectedLiquide.getValues();
        FluidCharacteristics.FluidValue lastValue = Iterables.getLast(vals, null);
        if(lastValue == null) {
            tmax = 0.0f;
        } else {
            tmax =  lastValue.getTemperature();
            if (selectedTempUnit.equals(FAHRENHEIT)) {
                tmax = (tmax*1.8f) + 32f;
            }
        }
        return tmax;
    }

    /**
     * The first row's temperature, converted the same way as in getTMaxWithCurrentUnit.
     */
    public Float getTMinWithCurrentUnit() {
        Iterable<FluidCharacteristics.FluidValue> vals = selectedLiquide.getValues();
        FluidCharacteristics.FluidValue firstValue = Iterables.getFirst(vals, null);
        Float tmin;
        if(firstValue == null) {
            tmin = 0.0f;
        } else {
            tmin = firstValue.getTemperature();
            if (selectedTempUnit.equals(FAHRENHEIT)) {
                tmin = (tmin*1.8f) + 32f;
            }
        }
        return tmin;
    }

    /**
     * Disables the button while the picker dialog is open, which blocks a second dialog from a
     * quick second tap. onDismiss re-enables it.
     */
    @Optional
    @OnClick(R.id.select_fluide_button)
    public void selectLiquideButtonPressed(View v) {
        selectFluidButton.setEnabled(false);
        DialogFragment df = FluideCaracteristiqueDialog.newInstance(liquides, selectedLiquide);
        df.show(getSupportFragmentManager(), FluideCaracteristiqueDialog.class.getName());
    }

    /**
     * Called by the dialog with an index into liquides. It selects and saves that fluid, redraws
     * the scale, scrolls, then dismisses the dialog found by the tag used in
     * selectLiquideButtonPressed.
     */
    @Override
    public void updateFluidAtIndex(int selectedIndex) {

        setSelectedLiquide(liquides.get(selectedIndex));

        initScrollView();

        System.out.println("Scale width " + _scaleScrollView.getWidth() +"");
        // Scrolls to half the scroll view's width minus 58 pixels. The scroll listener stays on,
        // so onScrollChanged refills both fields for the new fluid.
        _scaleScrollView.scrollTo(_scaleScrollView.getWidth()/2 - 58, (int) _scaleScrollView.getY());
        DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FluideCaracteristiqueDialog.class.getName());
        if (df!=null) {
            df.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (selectFluidButton != null) {
            selectFluidButton.setEnabled(true);
        }
    }

    /**
     * Moves the scale to match a typed value and fills in the other field. A temperature is
     * clamped to the table range and mapped to an offset: with a range of -40 to 60 and xMax 800,
     * the value 10 lands at 50 × 8 = 400 px. A pressure is clamped, turned into a temperature by
     * interpolation, and then scrolled to. Scroll reporting is off around scrollTo so the move
     * does not overwrite the fields through onScrollChanged.
     */
    @SuppressLint("NewApi")
    public void scrollScaleImageForCurrentValue(boolean isTemp) {
        if (isTemp) {
            // Does nothing for an empty field or a lone minus sign.
            if (    currentTempField.getText().length() == 0 ||
                    currentTempField.getText().toString().equals("-")) {
                return;
            }
            Float tmin = getTMinWithCurrentUnit();
            Float tmax = getTMaxWithCurrentUnit();

            // Strips the unit suffix, so "12.5 °C" leaves "12.5".
            String text = currentTempField.getText().toString().replaceAll("[^\\d.-]", "");

            Float currentValue = Float.parseFloat(text);

            if (currentValue != null) {

                // Clamped values are written back as bare numbers; callers reformat the field
                // afterwards.
                if (currentValue < tmin) {
                    currentValue = tmin;
                    currentTempField.setText(Float.toString(currentValue));
                }
                if (currentValue > tmax) {
                    currentValue = tmax;
                    currentTempField.setText(Float.toString(currentValue));
                }

                int xMax = _scaleImage.getWidth() - _scaleScrollView.getWidth();

                Float xPos = (currentValue - tmin) / ((tmax - tmin) / 100) * (xMax / 100f);

                _scaleScrollView.setScrollListenerState(false);
                _scaleScrollView.scrollTo(xPos.intValue(), (int) _scaleScrollView.getY());

                // The pressure lookup works in Celsius, so a Fahrenheit value is converted back
                // first.
                if (selectedTempUnit.equals(FAHRENHEIT)) {
                    currentValue = (currentValue - 32) / 1.8f;
                }

                float interpolatedPressure = getInterpolatedPressureFromTemperature(currentValue, isAbsolutePressure);
                String formattedPressure = formatPressure(interpolatedPressure);
                currentPressureField.setText(formattedPressure);
                _scaleScrollView.setScrollListenerState(true);
            }
        } else { // FOR PRESSION
            if (    currentPressureField.getText().length() == 0 ||
                    currentPressureField.getText().toString().equals("-")) {
                return;
            }
            Float tmin = getTMinWithCurrentUnit();
            Float tmax = getTMaxWithCurrentUnit();

            // Takes the number before the first space with stray characters removed. Empty text or
            // a lone "." counts as 0.
            String text = currentPressureField.getText().toString().split(" ")[0].replaceAll("[^\\d.-]", "");
            float currentPressure;
            if (text.length() > 0 && !text.equals(".")) {
                currentPressure = Float.parseFloat(text);
            } else {
                currentPressure = 0f;
            }

            Iterable<FluidCharacteristics.FluidValue> vals = selectedLiquide.getValues();
            FluidCharacteristics.FluidValue firstValue = Iterables.getFirst(vals, null);
            FluidCharacteristics.FluidValue lastValue =  Iterables.getLast(vals, null);

            // Clamping applies only when the key at position selectedUnit is "69", checked against
            // the rows' bar values, or "70", checked against their psi values. Pressures in other
            // units are not clamped.
            int i = 0;
            for (String idKey : units.keySet()) {
                if (i == selectedUnit) {
                    if (idKey.equalsIgnoreCase("69")) {
                        if (currentPressure < firstValue.getPressureInBar()) {
                            currentPressure = firstValue.getPressureInBar();
                            currentPressureField.setText(Float.toString(currentPressure));
                        } else if (currentPressure > lastValue.getPressureInBar()) {
                            currentPressure = lastValue.getPressureInBar();
                            currentPressureField.setText(Float.toString(currentPressure));
                        }
                    } else if (idKey.equalsIgnoreCase("70")) {
                        if (currentPressure < firstValue.getPressureInPsi()) {
                            currentPressure = firstValue.getPressureInPsi();
                            currentPressureField.setText(Float.toString(currentPressure));
                        } else if (currentPressure > lastValue.getPressureInPsi()) {
                            currentPressure = lastValue.getPressureInPsi();
                            currentPressureField.setText(Float.toString(currentPressure));
                        }
                    }
                    break;
                }
                i++;
            }

            // A pressure outside the table gives NaN, and nothing is scrolled.
            Float currentValue =  getInterpolatedTemperatureFromPressure(currentPressure);

            if (currentValue != null && !currentValue.isNaN()) {

                // A temperature outside the table range leaves the scale where it is.
                if (currentValue < tmin || currentValue > tmax) {
                    return;
                }

                int xMax = _scaleImage.getWidth() - _scaleScrollView.getWidth();
                Float xPos = (currentValue - tmin) / ((tmax - tmin) / 100) * (xMax / 100f);

                _scaleScrollView.setScrollListenerState(false);
                _scaleScrollView.scrollTo(xPos.intValue(), (int) _scaleScrollView.getY());

                if (selectedTempUnit.equals(FAHRENHEIT)) {
                    currentValue = (currentValue-32)/1.8f;
                }

                currentTempField.setText(formatTemperature(currentValue));
                _scaleScrollView.setScrollListenerState(true);
            }
        }
    }

    /**
     * Stores the unit index and persists it under PREF_KEY_LAST_UNIT_INDEX. apply writes to disk
     * asynchronously.
     */
    public void setSelectedUnit(Integer selectedUnit) {
        this.selectedUnit = selectedUnit;
        PreferenceManager.getDefaultSharedPreferences(FluideCaracteristiqueActivity.this).edit().putInt(PREF_KEY_LAST_UNIT_INDEX, selectedUnit).apply();
    }

    /**
     * Shows the fluid name on the portrait button or the landscape label, then saves the whole
     * fluid, table included, as JSON so that loadDataModel can restore it on the next creation.
     */
    public void setSelectedLiquide(FluidCharacteristics.Fluid selectedLiquide) {
        this.selectedLiquide = selectedLiquide;
        if (_isPortraitOrientation) {
            selectFluidButton.setText(selectedLiquide.getName());
        } else {
            _selectedFluidText.setText(selectedLiquide.getName());
        }

        Gson gson = new Gson();
        String jsonRepresentation = gson.toJson(selectedLiquide);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_KEY_LAST_FLUID, jsonRepresentation).apply();
    }

    /**
     * Uses the orientation recorded at creation, not newConfig. In landscape it hides the menu of
     * a framework fragment with id liquide_listView, if there is one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!_isPortraitOrientation){
            if(getFragmentManager().findFragmentById(R.id.liquide_listView) != null) {
                getFragmentManager().findFragmentById(R.id.liquide_listView).setMenuVisibility(false);
            }
        }
    }

    /**
     * Opening the keypad hides the top content in portrait and shows the keypad. Closing does the
     * reverse, then commits the field: its text is stripped to a number, defaulting to 0,
     * reformatted with its unit and used to reposition the scale. The flag flips last, so the
     * focus listeners fired by dummyTextField.requestFocus still see the keypad as open and
     * reformat the field that lost focus instead of reopening the keypad.
     */
    public void toggleKeyboard() {
        if(!keyboardIsShow) {
            if (_isPortraitOrientation){
                _topContentView.setVisibility(View.GONE);
            }
            _keyboardView.setVisibility(View.VISIBLE);
        } else {
            if (_isPortraitOrientation){
                _topContentView.setVisibility(View.VISIBLE);
            }

            _keyboardView.setVisibility(View.GONE);

            if (currentTempField.hasFocus()) {
                String text = currentTempField.getText().toString().replaceAll("[^\\d.-]", "");
                // Text without a digit, such as a lone "-" or ".", counts as 0.
                if (!text.matches(".*\\d.*")) {
                    text = "0";
                }
                float currentTemp = Float.parseFloat(text);
                currentTempField.setText(formatTemperature(currentTemp));
                scrollScaleImageForCurrentValue(true);
            } else {
                String text = currentPressureField.getText().toString().replaceAll("[^\\d.-]", "");
                if (!text.matches(".*\\d.*")) {
                    text = "0";
                }
                float currentPressure = Float.parseFloat(text);
                currentPressureField.setText(formatPressure(currentPressure));
                scrollScaleImageForCurrentValue(false);
            }

            dummyTextField.requestFocus();
        }
        keyboardIsShow = !keyboardIsShow;
    }

    /**
     * Interpolates gauge bar from the table, then converts it to the selected unit, adding one
     * atmosphere when absolutePressure is true. A failed conversion gives 0.
     */
    private float getInterpolatedPressureFromTemperature(float temp, boolean absolutePressure) {
        float pressure = interpolateBarGFromTemperature(temp);
        try {
            String unitNotation = getSelectedUnitNotation();
            pressure = convertPressure(pressure, "bar", unitNotation, absolutePressure);
        } catch (Exception e) {
            e.printStackTrace();
            pressure = 0;
        }
        return pressure;
    }

    /**
     * Reads the rows at the whole degrees around temp and interpolates between them. For -4.3 it
     * reads the rows at -5 and -4 and goes 70% of the way from the first. Rows are matched by
     * exact temperature, so a missing whole-degree row contributes 0.
     */
    private float interpolateBarGFromTemperature(float temp) {
        float pressureBarGGetT = 0.0f;
        try {
            float pressureBarGFloor = getBarGFromTemperature((float) Math.floor(temp));
            float pressureBarGCeil = getBarGFromTemperature((float) Math.floor(temp) + 1);

            pressureBarGGetT = pressureBarGFloor + (pressureBarGCeil - pressureBarGFloor)
                    * (temp - (float) Math.floor(temp));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pressureBarGGetT;
    }

    /**
     * Returns the bar value of the first row whose temperature equals temp exactly, or 0 if none
     * does. An exception while reading any row stops the search.
     */
    private float getBarGFromTemperature(float temp) throws JSONException {

        float barG = 0.0f;
        List<FluidCharacteristics.FluidValue> values = selectedLiquide.getValues();
        for (FluidCharacteristics.FluidValue value : values) {
            try {
                if (value.getTemperature() != temp) {
                    continue;
                }
                barG = value.getPressureInBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        return barG;
    }

    /**
     * Converts through an intermediate value. The source unit's formulaTo, with {VALUE} or {value}
     * replaced by the number, gives the intermediate value, and the destination's formulaFrom
     * turns that into the target. Notations match ignoring case; if two units share a notation,
     * the later one wins. With useAbsParam, one atmosphere in the destination unit is added
     * through a recursive call. Expression errors give 0.
     */
    private float convertPressure(float pressure, String notationSource,
                                  String notationDestination, boolean useAbsParam) throws JSONException {

        Conversion.ConversionFamily.Unit uSource = null, uDestination = null;
        for (Conversion.ConversionFamily.Unit unit : units.values()) {
            String notation = unit.getNotation();
            if (notation.equalsIgnoreCase(notationSource)) {
                uSource = unit;
            }

            if (notation.equalsIgnoreCase(notationDestination)) {
                uDestination = unit;
            }
        }

        try {
            String formula = uSource.getFormulaTo();
            formula = formula.replace("{VALUE}", String.valueOf(pressure));
            formula = formula.replace("{value}", String.valueOf(pressure));

            double result = new ExpressionBuilder(formula).build().calculate();

            formula = uDestination.getFormulaFrom();
            formula = formula.replace("{VALUE}", String.valueOf(result));
            formula = formula.replace("{value}", String.valueOf(result));

            result = new ExpressionBuilder(formula).build().calculate();
            float finalResult = (float) result;

            if (useAbsParam) {
                finalResult += convertPressure(1f, "atm", notationDestination, false);
            }

            return finalResult;
        } catch (UnknownFunctionException e) {
            e.printStackTrace();
        } catch (UnparsableExpressionException e) {
            e.printStackTrace();
        }

        return 0.0f;
    }

    /**
     * Appends the selected notation after a space, as in "2.5 bar". Parsers elsewhere split on
     * that space to undo it.
     */
    public String formatPressure(float pressure) {
        return _numberFormatter.format(pressure) + " " + getSelectedUnitNotation();
    }

    public String formatTemperature(float temperature) {
        return _numberFormatter.format(temperature) + " " + selectedTempUnit;
    }

    /**
     * Reverses the pressure path. Absolute input first has one bar in the selected unit
     * subtracted, the result is converted to bar, and the table is searched for a Celsius
     * temperature.
     */
    public float getInterpolatedTemperatureFromPressure(float pressure) {
        float result;
        try {
            float pressureBarG;
            if (isAbsolutePressure) {
                pressureBarG = absolutePressureToGauge(pressure);
            } else {
                pressureBarG = pressure;
            }

            pressureBarG = convertPressure(pressureBarG, getSelectedUnitNotation(), "bar", false);
            result =  interpolateTempCelsiusForBarGPressure(pressureBarG);
        } catch (JSONException e) {
            e.printStackTrace();
            result = Float.NEGATIVE_INFINITY;
        }
        return result;
    }

    /**
     * Scans rows in order. tempSub ends at the last row with pressure at or below the target, and
     * tempSup at the first row at or above it, where the scan stops. Rows must rise in pressure
     * for this bracketing to hold.
     */
    public float interpolateTempCelsiusForBarGPressure(float pressure) throws JSONException {

        float tempSup = Float.POSITIVE_INFINITY, tempSub = Float.NEGATIVE_INFINITY,
                closestPressureSup = Float.POSITIVE_INFINITY, closestPressureInf = Float.NEGATIVE_INFINITY;

        List<FluidCharacteristics.FluidValue> values = selectedLiquide.getValues();
        for (FluidCharacteristics.FluidValue value : values) {
            if (value.getPressureInBar() <= pressure) {
                tempSub = value.getTemperature();
                closestPressureInf = value.getPressureInBar();
            }
            if (value.getPressureInBar() >= pressure) {
                tempSup = value.getTemperature();
                closestPressureSup = value.getPressureInBar();
                break;
            }
        }

        // Linear interpolation between the two bracketing rows. Example: rows (2 bar, -10 °C) and
        // (3 bar, 0 °C) with pressure 2.5 give -10 + 10 / 1 * 0.5 = -5 °C. When the pressure
        // equals a row exactly, both bounds are that row and its temperature is the result. When
        // it lies outside the table, one bound stays infinite and the result is NaN, which the
        // caller checks with isNaN.
        float interpolatedTemp = closestPressureSup == closestPressureInf ? tempSub : tempSub + (tempSup - tempSub)
                / (closestPressureSup - closestPressureInf) * (pressure - closestPressureInf);

        return interpolatedTemp;
    }

    /**
     * Subtracts one bar, expressed in the selected unit.
     */
    public float absolutePressureToGauge(float pressure) throws JSONException {
        float bar = convertPressure(1.0f, "bar", getSelectedUnitNotation(), false);
        return pressure - bar;
    }

    /**
     * The notation at position selectedUnit in the unit map's iteration order. An index past the
     * end gives an empty string.
     */
    public String getSelectedUnitNotation() {
        String selectedUnitNotation = "";
        int i = 0;
        for (Conversion.ConversionFamily.Unit unit : units.values()) {
            if (i == selectedUnit) {
                selectedUnitNotation = unit.getNotation();
                break;
            }
            i++;
        }
        return selectedUnitNotation;
    }

    /**
     * The same walk as getSelectedUnitNotation, for a given position. It returns the notation, not
     * the Unit.
     */
    public String getUnitForInteger(int unitPos){
        String retStr = "";
        int i = 0;
        for (Conversion.ConversionFamily.Unit unit : units.values()) {
            if (i == unitPos) {
                retStr = unit.getNotation();
                break;
            }
            i++;
        }
        return retStr;
    }
}
