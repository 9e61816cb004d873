package app.ui.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/** Finds a view by id among the descendants of a binding's root. */
public final class ViewFinder {
  private ViewFinder() {
  }

  @Nullable
  public static View findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
