/*
 * Binds the dialog's list view and progress bar from the given source and routes list row clicks
 * to the dialog's onItemClick. reset clears both fields. Each findRequiredView call carries a
 * description naming the field, and the method where there is one, that needs the view.
 */
package com.sellator.docs.activities.fluideCaracteristique;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.sellator.docs.R;

@SuppressWarnings("unused")
public class FluideCaracteristiqueDialog$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final FluideCaracteristiqueDialog target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.liquide_listView, "field '_listView' and method 'onItemClick'");
    target._listView = (ListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // All four click arguments pass through unchanged, so the position the dialog receives
          // is the adapter position of the tapped row.
          target.onItemClick(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.technic_progress_bar, "field '_progressBar'");
    target._progressBar = (ProgressBar) view;
  }

  public static void reset(FluideCaracteristiqueDialog target) {
    target._listView = null;
    target._progressBar = null;
  }
}
