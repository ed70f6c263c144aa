/*
 * Finds the fluid name text view inside one list row and stores it on that row's holder; reset
 * sets the field back to null so the holder keeps no view.
 */
package com.sellator.docs.activities.fluideBSD;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellator.docs.R;

public class FluidesBSDDialog$FluideBSDDialogAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.sellator.docs.activities.fluideBSD.FluidesBSDDialog.FluideBSDDialogAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_item_fluid_name, "field '_name'");
    target._name = (TextView) view;
  }

  public static void reset(com.sellator.docs.activities.fluideBSD.FluidesBSDDialog.FluideBSDDialogAdapter.ViewHolder target) {
    target._name = null;
  }
}
