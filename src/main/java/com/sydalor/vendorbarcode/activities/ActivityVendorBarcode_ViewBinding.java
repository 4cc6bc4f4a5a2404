/*
 * Binds the views of ActivityVendorBarcode. The constructor looks up each view by id under a root
 * view and stores it in the matching activity field, and unbind clears those same fields again.
 * The stored target also serves as the "still bound" flag.
 */
package com.sydalor.vendorbarcode.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sydalor.vendorbarcode.R;

public class ActivityVendorBarcode_ViewBinding implements Unbinder {
  private ActivityVendorBarcode target;

  /**
   * Uses the window's decor view as the lookup root, so the activity's layout must already be set
   * or the required lookups below fail.
   */
  public ActivityVendorBarcode_ViewBinding(ActivityVendorBarcode target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityVendorBarcode_ViewBinding(ActivityVendorBarcode target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the given class, and the
    // quoted text names the field in that error.
    target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    target.llData = Utils.findRequiredViewAsType(source, R.id.llData, "field 'llData'", LinearLayout.class);
    target.llAllEt = Utils.findRequiredViewAsType(source, R.id.llAllEt, "field 'llAllEt'", LinearLayout.class);
    target.etVendor = Utils.findRequiredViewAsType(source, R.id.etVendor, "field 'etVendor'", EditText.class);
    target.llBtnSearchVendor = Utils.findRequiredViewAsType(source, R.id.llBtnSearchVendor, "field 'llBtnSearchVendor'", LinearLayout.class);
    target.llEtBarcode = Utils.findRequiredViewAsType(source, R.id.llEtBarcode, "field 'llEtBarcode'", LinearLayout.class);
    target.etBarcode = Utils.findRequiredViewAsType(source, R.id.etBarcode, "field 'etBarcode'", EditText.class);
    target.llBtnSearchBarcode = Utils.findRequiredViewAsType(source, R.id.llBtnSearchBarcode, "field 'llBtnSearchBarcode'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ActivityVendorBarcode target = this.target;
    // A null target means unbind already ran, so a second call throws instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llProgress = null;
    target.llData = null;
    target.llAllEt = null;
    target.etVendor = null;
    target.llBtnSearchVendor = null;
    target.llEtBarcode = null;
    target.etBarcode = null;
    target.llBtnSearchBarcode = null;
  }
}
