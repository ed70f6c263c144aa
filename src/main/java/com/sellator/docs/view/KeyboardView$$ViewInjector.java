/*
 * Binds KeyboardView's annotated fields to its child views: inject looks up each id in source
 * through the ButterKnife Finder and assigns the result, and reset sets those same fields back to
 * null.
 */
package com.sellator.docs.view;

import android.view.View;

import butterknife.ButterKnife;

import com.sellator.docs.R;

public class KeyboardView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.sellator.docs.view.KeyboardView target, Object source) {
    View view;
    // findRequiredView fails if the id is absent, and the quoted text names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.kb_bttn_0, "field 'zeroButton'");
    target.zeroButton = view;
    view = finder.findRequiredView(source, R.id.kb_bttn_dot, "field 'dotButton'");
    target.dotButton = view;
    view = finder.findRequiredView(source, R.id.kb_bttn_dash, "field 'dashButton'");
    target.dashButton = view;
    view = finder.findRequiredView(source, R.id.kb_bttn_delete, "field 'deleteButton'");
    target.deleteButton = view;
    // Digits 1 to 9 are gathered in the listed order into one list; zero is bound separately as
    // its own field.
    target._numberButtons = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.kb_bttn_1, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_2, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_3, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_4, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_5, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_6, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_7, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_8, "_numberButtons"),
        finder.<View>findRequiredView(source, R.id.kb_bttn_9, "_numberButtons"));
  }

  /**
   * Clears all five bound fields, so the view no longer holds references to its buttons.
   */
  public static void reset(com.sellator.docs.view.KeyboardView target) {
    target.zeroButton = null;
    target.dotButton = null;
    target.dashButton = null;
    target.deleteButton = null;
    target._numberButtons = null;
  }
}
