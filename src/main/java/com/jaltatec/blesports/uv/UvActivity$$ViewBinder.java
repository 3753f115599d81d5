/*
 * Looks up four views by id in the given source and casts them into the matching fields of
 * UvActivity; unbind sets those fields back to null. The quoted field names go into the error
 * ButterKnife raises when a required view is missing.
 */
package com.jaltatec.blesports.uv;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jaltatec.blesports.R;

public class UvActivity$$ViewBinder<T extends UvActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.uv_value, "field 'uvTv'");
    target.uvTv = finder.castView(view, R.id.uv_value, "field 'uvTv'");
    view = finder.findRequiredView(source, R.id.hurt_time_value, "field 'sunburnTimeTv'");
    target.sunburnTimeTv = finder.castView(view, R.id.hurt_time_value, "field 'sunburnTimeTv'");
    view = finder.findRequiredView(source, R.id.uv_suggestion, "field 'suggestionTv'");
    target.suggestionTv = finder.castView(view, R.id.uv_suggestion, "field 'suggestionTv'");
    view = finder.findRequiredView(source, R.id.uv_view, "field 'uvView'");
    target.uvView = finder.castView(view, R.id.uv_view, "field 'uvView'");
  }

  @Override public void unbind(T target) {
    target.uvTv = null;
    target.sunburnTimeTv = null;
    target.suggestionTv = null;
    target.uvView = null;
  }
}
