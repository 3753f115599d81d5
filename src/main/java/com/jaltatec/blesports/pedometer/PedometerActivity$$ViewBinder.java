/*
 * Copies the layout views that PedometerActivity declares with @Bind into its fields, and clears
 * those fields again on unbind. bind works on the layout the activity has already set, because it
 * looks the views up by id.
 */
package com.jaltatec.blesports.pedometer;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jaltatec.blesports.R;

public class PedometerActivity$$ViewBinder<T extends com.jaltatec.blesports.pedometer.PedometerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails rather than returning null when the id is missing, and the quoted
    // field name goes into that error message. castView then checks the view against the field's
    // type, which is TextView here and ProgressBar for the last field.
    view = finder.findRequiredView(source, R.id.tv_total_step_num, "field 'todayStepsTv'");
    target.todayStepsTv = finder.<TextView>castView(view, R.id.tv_total_step_num, "field 'todayStepsTv'");
    view = finder.findRequiredView(source, R.id.tv_total_time_num, "field 'todayTimesTv'");
    target.todayTimesTv = finder.<TextView>castView(view, R.id.tv_total_time_num, "field 'todayTimesTv'");
    view = finder.findRequiredView(source, R.id.tv_total_distance_num, "field 'todayDistanceTv'");
    target.todayDistanceTv = finder.<TextView>castView(view, R.id.tv_total_distance_num, "field 'todayDistanceTv'");
    view = finder.findRequiredView(source, R.id.tv_total_kcal_num, "field 'todayKcalTv'");
    target.todayKcalTv = finder.<TextView>castView(view, R.id.tv_total_kcal_num, "field 'todayKcalTv'");
    view = finder.findRequiredView(source, R.id.tv_today_target, "field 'todayTargeTv'");
    target.todayTargeTv = finder.<TextView>castView(view, R.id.tv_today_target, "field 'todayTargeTv'");
    view = finder.findRequiredView(source, R.id.tv_percent_text, "field 'todayPercentTv'");
    target.todayPercentTv = finder.<TextView>castView(view, R.id.tv_percent_text, "field 'todayPercentTv'");
    view = finder.findRequiredView(source, R.id.tv_percent, "field 'todayProgress'");
    target.todayProgress = finder.<ProgressBar>castView(view, R.id.tv_percent, "field 'todayProgress'");
  }

  /**
   * Sets the same seven fields back to null so that views from the detached layout are no longer
   * referenced.
   */
  @Override public void unbind(T target) {
    target.todayStepsTv = null;
    target.todayTimesTv = null;
    target.todayDistanceTv = null;
    target.todayKcalTv = null;
    target.todayTargeTv = null;
    target.todayPercentTv = null;
    target.todayProgress = null;
  }
}
