/*
 * Fills the activity's four bound view fields by looking each one up by id under a root view, and
 * sets them back to null on unbind. ButterKnife.bind(activity) uses the one-argument constructor,
 * which passes the window's decor view as the root. A view that is missing or of another type
 * makes the lookup throw, with the field description in its message.
 */
package com.sydalor.vendorbarcode.authorization;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sydalor.vendorbarcode.R;

public class ActivityAuthorization1Code_ViewBinding implements Unbinder {
  private ActivityAuthorization1Code target;

  public ActivityAuthorization1Code_ViewBinding(ActivityAuthorization1Code target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityAuthorization1Code_ViewBinding(ActivityAuthorization1Code target, View source) {
    this.target = target;

    target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    target.llData = Utils.findRequiredViewAsType(source, R.id.llData, "field 'llData'", LinearLayout.class);
    target.etCode = Utils.findRequiredViewAsType(source, R.id.etCode, "field 'etCode'", EditText.class);
    target.llBtnNext = Utils.findRequiredViewAsType(source, R.id.llBtnNext, "field 'llBtnNext'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ActivityAuthorization1Code target = this.target;
    // unbind can run only once: target is set to null here, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llProgress = null;
    target.llData = null;
    target.etCode = null;
    target.llBtnNext = null;
  }
}
