/*
 * Binds the activity's view fields and click handlers by looking views up through a finder over a
 * source, and reset clears those fields again. inject looks up seven required views, which the
 * finder insists on, and five optional ones that may be absent from a layout variant. Each view is
 * cast to the type of its field. Click listeners are attached to the fluid button and the unit
 * toggle only when those views are found, and to the back button unconditionally.
 */
package com.sellator.docs.activities.fluideCaracteristique;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellator.docs.R;

public class FluideCaracteristiqueActivity$$ViewInjector {
	/**
	 * Each cast is checked only at runtime: a view that has the right id but a different class
	 * throws ClassCastException here, before any later field is bound.
	 */
	public static void inject(ButterKnife.Finder finder, final FluideCaracteristiqueActivity target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.current_temp_field, "field 'currentTempField'");
		target.currentTempField = (android.widget.EditText) view;
		view = finder.findRequiredView(source, R.id.current_pressure_field, "field 'currentPressureField'");
		target.currentPressureField = (android.widget.EditText) view;
		view = finder.findRequiredView(source, R.id.dummy_text_field, "field 'dummyTextField'");
		target.dummyTextField = (android.widget.EditText) view;
		view = finder.findRequiredView(source, R.id.scaleImage_layout, "field '_scaleImagelayout'");
		target._scaleImagelayout = (android.view.ViewGroup) view;
		view = finder.findRequiredView(source, R.id.scaleImage, "field '_scaleImage'");
		target._scaleImage = (com.sellator.docs.view.ScaleImageView) view;
		view = finder.findRequiredView(source, R.id.fluid_keyboard, "field '_keyboardView'");
		target._keyboardView = (com.sellator.docs.view.KeyboardView) view;
		view = finder.findRequiredView(source, R.id.scrollView_scale, "field '_scaleScrollView'");
		target._scaleScrollView = (com.sellator.docs.components.CustomScrollView) view;
		view = finder.findOptionalView(source, R.id.top_content_layout);
		target._topContentView = view;
		view = finder.findOptionalView(source, R.id.select_fluide_button);
		target.selectFluidButton = (android.widget.Button) view;
		// The fluid button gets a listener only when that optional view exists. The debouncing
		// base class suppresses rapid repeat clicks before forwarding to the activity.
		if (view != null) {
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View p0) {
					target.selectLiquideButtonPressed(p0);
				}
			});
		}
		view = finder.findOptionalView(source, R.id.bar_unit_label);
		target._barUnitLabel = (android.widget.TextView) view;
		view = finder.findOptionalView(source, R.id.psi_unit_label);
		target._psiUnitLabel = (android.widget.TextView) view;
		view = finder.findOptionalView(source, R.id.selected_fluid_text);
		target._selectedFluidText = (android.widget.TextView) view;
		// The toggle button is fetched only to attach its listener. No field holds it, so the
		// activity finds it again by id when it needs it.
		view = finder.findOptionalView(source, R.id.fluid_toggle_button);
		if (view != null) {
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View p0) {
					target.onSelectUnitButtonClicked(p0);
				}
			});
		}
		// The back button is required, so a layout that lacks it fails here instead of leaving a
		// button that does nothing.
		view = finder.findRequiredView(source, R.id.infos_navbar_back_button, "method 'navBackPressed'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
				View p0
			) {
				target.navBackPressed(p0);
			}
		});
	}

	/**
	 * Only the field references are cleared. The click listeners attached in inject stay on their
	 * views.
	 */
	public static void reset(FluideCaracteristiqueActivity target) {
		target.currentTempField = null;
		target.currentPressureField = null;
		target.dummyTextField = null;
		target._scaleImagelayout = null;
		target._scaleImage = null;
		target._keyboardView = null;
		target._scaleScrollView = null;
		target._topContentView = null;
		target.selectFluidButton = null;
		target._barUnitLabel = null;
		target._psiUnitLabel = null;
		target._selectedFluidText = null;
	}
}
