/*
 * ButterKnife binding for ActivityAuthorization0Start. The constructor finds each annotated view
 * by id under the given root and writes it into the activity's package-private fields, failing if
 * a view is missing or has the wrong type. unbind() clears those fields and drops the target, so a
 * second call throws.
 */
package com.sydalor.vendorbarcode.authorization;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sydalor.vendorbarcode.R;

public class ActivityAuthorization0Start_ViewBinding implements Unbinder {
    private ActivityAuthorization0Start target;

    public ActivityAuthorization0Start_ViewBinding(ActivityAuthorization0Start target) {
        // Uses the window's decor view as the search root, so any view in the content layout can
        // be found.
        this(target, target.getWindow().getDecorView());
    }

    public ActivityAuthorization0Start_ViewBinding(ActivityAuthorization0Start target, View source) {
        this.target = target;

        target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
        target.llData = Utils.findRequiredViewAsType(source, R.id.llData, "field 'llData'", LinearLayout.class);
        target.llFirm = Utils.findRequiredViewAsType(source, R.id.llFirm, "field 'llFirm'", LinearLayout.class);
        target.llPolitica = Utils.findRequiredViewAsType(source, R.id.llPolitica, "field 'llPolitica'", LinearLayout.class);
        target.llCallNext = Utils.findRequiredViewAsType(source, R.id.llCallNext, "field 'llCallNext'", LinearLayout.class);
        target.llVersion = Utils.findRequiredViewAsType(source, R.id.llVersion, "field 'llVersion'", LinearLayout.class);
        target.llBtnStart = Utils.findRequiredViewAsType(source, R.id.llBtnStart, "field 'llBtnStart'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ActivityAuthorization0Start target = this.target;
        // Clearing target first makes unbind usable once; a repeated call fails here instead of
        // touching a released activity.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llProgress = null;
        target.llData = null;
        target.llFirm = null;
        target.llPolitica = null;
        target.llCallNext = null;
        target.llVersion = null;
        target.llBtnStart = null;
    }
}
