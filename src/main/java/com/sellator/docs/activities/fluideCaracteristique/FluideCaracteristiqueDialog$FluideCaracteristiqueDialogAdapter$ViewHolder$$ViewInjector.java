/*
 * Finds the fluid-name text view inside one list row and stores it in that row's holder; reset
 * nulls it again.
 */
package com.sellator.docs.activities.fluideCaracteristique;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellator.docs.R;

@SuppressWarnings("unused")
public class FluideCaracteristiqueDialog$FluideCaracteristiqueDialogAdapter$ViewHolder$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final FluideCaracteristiqueDialog.FluideCaracteristiqueDialogAdapter.ViewHolder target, Object source) {
    View view;
    // The lookup is required, so a row layout without list_item_fluid_name fails here rather than
    // later in bindFluid.
    view = finder.findRequiredView(source, R.id.list_item_fluid_name, "field '_name'");
    target._name = (TextView) view;
  }

  public static void reset(FluideCaracteristiqueDialog.FluideCaracteristiqueDialogAdapter.ViewHolder target) {
    target._name = null;
  }
}
