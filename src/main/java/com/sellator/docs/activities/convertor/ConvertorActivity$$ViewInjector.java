/*
 * Connects ConvertorActivity's view fields and click handlers to the views of its layout. inject
 * looks up each view by id through the given finder and source, casts it to the field's type and
 * stores it. It also attaches listeners that forward list item clicks to unitCellClicked, and taps
 * on the back button and the selected-unit container to pressBack and showList. reset drops the
 * stored view references again.
 */
package com.sellator.docs.activities.convertor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellator.docs.R;
import com.sellator.docs.view.KeyboardView;

// Generated code from Butter Knife. Do not modify!
public class ConvertorActivity$$ViewInjector {
  /**
   * The description strings name the field or method that needed each view, so a failed lookup
   * reports which binding it was for.
   */
  public static void inject(ButterKnife.Finder finder, final ConvertorActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.startTextView, "field 'startTextView'");
    target.startTextView = (EditText) view;
    view = finder.findRequiredView(source, R.id.endTextView, "field 'endTextView'");
    target.endTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.select_physical_label, "field 'selectPhysicalLabel'");
    target.selectPhysicalLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.StartUnit, "field '_startUnitLabel'");
    target._startUnitLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.EndUnit, "field '_endUnitLabel'");
    target._endUnitLabel = (TextView) view;
    // This one view backs both a field and a handler, so it is stored and also given an item-click
    // listener that passes all four arguments on unchanged.
    view = finder.findRequiredView(source, R.id.listView, "field 'listView' and method 'unitCellClicked'");
    target.listView = (ListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.unitCellClicked(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.listLayout, "field 'listLayout'");
    target.listLayout = view;
    view = finder.findRequiredView(source, R.id.converter_keyboard, "field 'keyboard'");
    target.keyboard = (KeyboardView) view;
    view = finder.findRequiredView(source, R.id.infos_navbar_back_button, "method 'pressBack'");
    // Clicks go through Butter Knife's debouncing listener, so taps that arrive in quick
    // succession run pressBack only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.pressBack(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.converter_selected_unit_container, "method 'showList'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showList(p0);
        }
      });
  }

  /**
   * Only the field references are cleared; the click listeners set in inject stay attached to
   * their views.
   */
  public static void reset(ConvertorActivity target) {
    target.startTextView = null;
    target.endTextView = null;
    target.selectPhysicalLabel = null;
    target._startUnitLabel = null;
    target._endUnitLabel = null;
    target.listView = null;
    target.listLayout = null;
    target.keyboard = null;
  }
}
