/*
 * Draws a scale graphic with six temperature labels above it, six matching pressure labels below
 * it, and unit names at the four corners. setFluid stores a table of temperatures with bar values
 * and takes the range ends from it; setUnits stores the unit map and pressure unit and sets the
 * corner texts; both request a new layout. onMeasure rebuilds every label's text, measures all
 * children and sets unitPadding, which onLayout then uses to place the labels and image, so layout
 * relies on a prior measure pass. Each pressure is interpolated linearly between whole-degree
 * table entries and converted from bar through formula strings evaluated with exp4j.
 */
package com.sellator.docs.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.sellator.docs.R;
import com.sellator.docs.model.Conversion;
import com.sellator.docs.model.FluidCharacteristics;

import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScaleImageView extends ViewGroup {

    /**
     * Labels per row; also the number of ticks over the range, with the first at the minimum and
     * the last at the maximum.
     */
    private static final int NUM_OF_SEGMENTS = 6;

    /**
     * Percent of the temperature range between neighbouring labels; with six labels, 0, 20, ...,
     * 100 percent cover the range exactly.
     */
    private static final int UNITS_PER_SEGMENT = 20;

    /**
     * Corner labels: commonInit puts the first two on top for the temperature unit and the other
     * two at the bottom for the pressure unit.
     */
    private static final int MAX_UNIT_VIEWS = 4;

    /**
     * Two rows of NUM_OF_SEGMENTS; commonInit puts the first six in the top row and the rest in
     * the bottom row.
     */
    private static final int MAX_SEGMENT_TEXT_VIEWS = 12;

    private Map<String, Conversion.ConversionFamily.Unit> allUnits;

    private ImageView imageView;

    /**
     * Height of a corner label, set in onMeasure; reserves a band above and below the image for
     * the corner labels.
     */
    private int unitPadding;

    private int textPadding;

    private List<TextView> topUnitTextViews = new ArrayList<>();

    private List<TextView> bottomUnitTextViews = new ArrayList<>();

    private List<TextView> topTextViews = new ArrayList<>();

    private List<TextView> bottomTextViews = new ArrayList<>();

    /**
     * Notation looked up case-insensitively in allUnits on each conversion; if it is null or
     * matches nothing, every pressure shows 0.
     */
    private String pressureUnit;

    /**
     * When true, one bar in the target unit is added to each converted pressure.
     */
    private boolean isAbsolute = false;

    /**
     * Temperature of the first fluid value; 0 when the fluid has no values.
     */
    private float minTemp;

    /**
     * Temperature of the last fluid value; 0 when the fluid has no values.
     */
    private float maxTemp;

    private NumberFormat _numFormat;

    private List<FluidCharacteristics.FluidValue> fluidValues;

    public ScaleImageView(Context context) {
        super(context);

        commonInit();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        commonInit();
    }

    private void commonInit() {
        // Labels centred on the first and last ticks stick out past the content edges into the
        // padding; turning off clipping to padding keeps them whole.
        setClipToPadding(false);

        // The US locale keeps '.' as the decimal separator; with grouping off and at most two
        // fraction digits, 1234.567 prints as 1234.57.
        _numFormat = NumberFormat.getInstance(Locale.US);
        _numFormat.setGroupingUsed(false);
        _numFormat.setMaximumFractionDigits(2);

        Resources r = getResources();

        textPadding = r.getDimensionPixelSize(R.dimen.scale_image_text_padding);

        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.scale_bg);
        // Added first, so it is child 0 and every label added after it is drawn over it.
        this.addView(imageView);


        for (int i = 0; i < MAX_UNIT_VIEWS; i++) {
            TextView tv = new TextView(getContext());
            tv.setTextSize(r.getInteger(R.integer.scale_text_size));
            tv.setMaxLines(1);

            if (i < 2) {
                tv.setTextColor(r.getColor(R.color.blue_menu_bttn));
                topUnitTextViews.add(tv);
            } else {
                tv.setTextColor(r.getColor(R.color.blue_text_menu_bttn));
                bottomUnitTextViews.add(tv);
            }
            addView(tv);
        }

        for (int i = 0; i < MAX_SEGMENT_TEXT_VIEWS; i++) {
            TextView tv = new TextView(getContext());
            tv.setTextSize(r.getInteger(R.integer.scale_text_size));
            tv.setMaxLines(1);

            if (i < NUM_OF_SEGMENTS) {
                tv.setTextColor(r.getColor(R.color.blue_menu_bttn));
                topTextViews.add(tv);
            } else {
                tv.setTextColor(r.getColor(R.color.blue_text_menu_bttn));
                bottomTextViews.add(tv);
            }
            addView(tv);
        }
    }

    /**
     * tUnit only labels the top corners; pUnit labels the bottom corners and is also the target of
     * every pressure conversion.
     */
    public void setUnits(Map<String, Conversion.ConversionFamily.Unit> allUnits,
                         String pUnit, String tUnit) {
        this.allUnits = allUnits;

        this.pressureUnit = pUnit;

        for (TextView tv : topUnitTextViews) {
            tv.setText(tUnit);
        }

        for (TextView tv : bottomUnitTextViews) {
            tv.setText(pUnit);
        }

        requestLayout();
    }

    public void setFluid(FluidCharacteristics.Fluid fluid) {
        fluidValues = fluid.getValues();

        FluidCharacteristics.FluidValue value = Iterables.getFirst(fluidValues, null);
        // Iterables.getFirst and getLast return null on an empty list, which makes both ends 0 and
        // gives every top label the same temperature.
        minTemp = value != null ? value.getTemperature().floatValue() : 0f;

        value = Iterables.getLast(fluidValues, null);
        maxTemp = value != null ? value.getTemperature().floatValue() : 0f;

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured without limits so each takes its natural size; this view's size
        // then follows the image alone, not the incoming specs.
        int mUnspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < NUM_OF_SEGMENTS; i++) {
            TextView topLabel = topTextViews.get(i);
            TextView bottomLabel = bottomTextViews.get(i);

            // Example: minTemp -40 and maxTemp 60 give a range of 100, so the labels read -40,
            // -20, 0, 20, 40, 60.
            float tTempCelsius = minTemp + (i * UNITS_PER_SEGMENT) * ((maxTemp-minTemp) / 100f);
            topLabel.setText(_numFormat.format(tTempCelsius));

            float pTemp = getInterpolatedPressureFromTemperature(tTempCelsius, isAbsolute);
            bottomLabel.setText(_numFormat.format(pTemp));
        }

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.measure(mUnspecified, mUnspecified);
        }

        // The first corner label's height is taken as the height of both corner bands.
        View paddingView = topUnitTextViews.get(0);
        unitPadding = paddingView.getMeasuredHeight();

        int measuredWidth = imageView.getMeasuredWidth() + (getPaddingLeft() + getPaddingRight());
        // Two unitPadding bands: one for the top corner labels and one for the bottom.
        int measuredHeight = imageView.getMeasuredHeight() + (getPaddingTop() + getPaddingBottom()) + unitPadding*2;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are placed in this view's own coordinates, and on every pass: new label text
        // changes their measured widths even when this view's bounds stay the same.
        layoutUnitTextViews(0, 0, r - l, b - t);

        layoutTextViews(0, 0, r - l, b - t);

        layoutImageView();
    }

    /**
     * Pins each corner label to a padded corner, measuring right and bottom edges back from r and
     * b.
     */
    private void layoutUnitTextViews(int l, int t, int r, int b) {
        int x;
        int y;
        int width;
        int height;

        TextView tv = topUnitTextViews.get(0);
        x = getPaddingLeft();
        y = getPaddingTop();
        width = x + tv.getMeasuredWidth();
        height = y + tv.getMeasuredHeight();
        tv.layout(x, y, width, height);

        tv = topUnitTextViews.get(1);
        // y is kept from the top-left label, so both top labels share a top edge.
        x = (r - getPaddingRight()) - tv.getMeasuredWidth();
        width = x + tv.getMeasuredWidth();
        height = y + tv.getMeasuredHeight();
        tv.layout(x, y, width, height);

        tv = bottomUnitTextViews.get(0);
        x = getPaddingLeft();
        y = (b - getPaddingBottom()) - tv.getMeasuredHeight();
        width = x + tv.getMeasuredWidth();
        height = y + tv.getMeasuredHeight();
        tv.layout(x, y, width, height);

        tv = bottomUnitTextViews.get(1);
        x = (r - getPaddingRight()) - tv.getMeasuredWidth();
        y = (b - getPaddingBottom()) - tv.getMeasuredHeight();
        width = x + tv.getMeasuredWidth();
        height = y + tv.getMeasuredHeight();
        tv.layout(x, y, width, height);
    }

    private void layoutTextViews(int l, int t, int r, int b) {
        l = l + getPaddingLeft();
        // Each row's centre line sits a text padding inside its unit band; labels are centred on
        // that line, so half of each label's height lies on the band side.
        t = t + getPaddingTop() + unitPadding + textPadding;
        r = r - getPaddingRight();
        b = b - getPaddingBottom() - unitPadding - textPadding;

        // Six labels span five gaps: with 500 px between l and r the centres fall at 0, 100, ...,
        // 500 px from l, so the first and last sit on the content edges.
        float widthPerSection = ((r - l) / 5f);
        for (int i = 0; i < NUM_OF_SEGMENTS; i++) {
            TextView topLabel = topTextViews.get(i);
            TextView bottomLabel = bottomTextViews.get(i);

            Point topCenter = new Point(l + Math.round(i * widthPerSection), t);
            Point bottomCenter = new Point(l + Math.round(i * widthPerSection), b);

            Rect topRect = getRectFromCenterPoint(topCenter,
                    topLabel.getMeasuredWidth(), topLabel.getMeasuredHeight());
            Rect bottomRect = getRectFromCenterPoint(bottomCenter,
                    bottomLabel.getMeasuredWidth(), bottomLabel.getMeasuredHeight());

            topLabel.layout(topRect.left, topRect.top, topRect.right, topRect.bottom);
            bottomLabel.layout(bottomRect.left, bottomRect.top, bottomRect.right, bottomRect.bottom);
        }
    }

    private void layoutImageView() {
        int x = getPaddingLeft();
        // Sits right below the top unit band; onMeasure made the view tall enough for the bottom
        // band to fit under it.
        int y = getPaddingTop() + unitPadding;
        int width = x + imageView.getMeasuredWidth();
        int height = y + imageView.getMeasuredHeight();

        imageView.layout(x, y, width, height);
    }

    private Rect getRectFromCenterPoint(Point p, int width, int height) {
        int x = p.x;
        int y = p.y;

        // Halves are rounded, so an odd size grows by one: width 15 gives halfWidth 8 and a 16 px
        // rect.
        int halfWidth = Math.round(width / 2f);
        int halfHeight = Math.round(height / 2f);

        return new Rect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }

    private float getInterpolatedPressureFromTemperature(float temp, boolean absolutePressure) {
        float pressure = interpolateBarGFromTemperature(temp);

        return convertPressure(pressure,"bar", pressureUnit, absolutePressure);
    }

    /**
     * Interpolates between the whole degrees around temp: for 12.5, with 12 at 4.0 bar and 13 at
     * 4.4 bar, it returns 4.0 + 0.5 × 0.4 = 4.2. A whole degree missing from the table counts as 0
     * bar.
     */
    private float interpolateBarGFromTemperature(float temp) {
        final float pressureSub = getBarGFromTemperature((float) Math.floor(temp));

        final float pressureSup = getBarGFromTemperature((float) Math.floor(temp) + 1);

        final float tempFraction = (temp - (float) Math.floor(temp));
        final float pressureDiff = pressureSup - pressureSub;

        return pressureSub + (tempFraction * pressureDiff);
    }

    /**
     * Returns the pressure of the first value whose temperature equals temp exactly as a float; no
     * match, or any exception while scanning, gives 0.
     */
    private float getBarGFromTemperature(float temp) {
        float pressure = 0;

        try {
            Iterator<FluidCharacteristics.FluidValue> iterator = fluidValues.iterator();
            while (iterator.hasNext()) {
                FluidCharacteristics.FluidValue value = iterator.next();
                if (value.getTemperature().floatValue() == temp) {
                    pressure = value.getPressureInBar();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pressure;
    }

    private float convertPressure(float pressure, String fromUnitNotation, String toUnitNotation,
                                 boolean isAbsolute) {
        // Every unit is scanned; when several match one notation, the last one scanned wins.
        Conversion.ConversionFamily.Unit fromUnit = null;
        Conversion.ConversionFamily.Unit toUnit = null;
        try {
            for (Conversion.ConversionFamily.Unit unit : allUnits.values()) {
                String notation = unit.getNotation();
                if (notation.equalsIgnoreCase(fromUnitNotation)) {
                    fromUnit = unit;
                }

                if (notation.equalsIgnoreCase(toUnitNotation)) {
                    toUnit = unit;
                }
            }

            // Two steps: the source unit's formulaTo turns the bar value into an intermediate
            // value, then the target unit's formulaFrom turns that into the target unit. Each
            // formula marks its input with {VALUE} or {value}, replaced by the number's text
            // before parsing.
            String fromFormula = fromUnit.getFormulaTo();
            fromFormula = fromFormula.replace("{VALUE}", String.valueOf(pressure));
            fromFormula = fromFormula.replace("{value}", String.valueOf(pressure));
            double intermediate = new ExpressionBuilder(fromFormula).build().calculate();

            String toFormula = toUnit.getFormulaFrom();
            toFormula = toFormula.replace("{VALUE}", String.valueOf(intermediate));
            toFormula = toFormula.replace("{value}", String.valueOf(intermediate));
            float result = (float) new ExpressionBuilder(toFormula).build().calculate();

            if (isAbsolute) {
                // Adds one bar expressed in the target unit; passing false stops the recursion
                // after one level.
                result += convertPressure(1f, "bar", toUnitNotation, false);
            }

            return result;
        } catch (UnknownFunctionException|UnparsableExpressionException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // missing units or formulas fall through to 0
        }

        // Also reached when a formula fails to parse or uses an unknown function.
        return 0;
    }
}
