/*
 * Binds the dialog's list view and progress bar from a root view and forwards list item clicks to
 * the dialog's onItemClick. Inject must run before either field is used, and reset nulls both
 * fields again.
 */
package com.sellator.docs.activities.fluideBSD;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.sellator.docs.R;

public class FluidesBSDDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.sellator.docs.activities.fluideBSD.FluidesBSDDialog target, Object source) {
    View view;
    // The description string names the field and method that depend on this view, and is used in
    // the error raised when no view has this id.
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
          target.onItemClick(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.technic_progress_bar, "field '_progressBar'");
    target._progressBar = (ProgressBar) view;
  }

  public static void reset(com.sellator.docs.activities.fluideBSD.FluidesBSDDialog target) {
    target._listView = null;
    target._progressBar = null;
  }
}
