/*
 * Draws a divider drawable under the RecyclerView's visible children, one child at a time. A child
 * is skipped when its view id is text2, text3 or text5, or when the child after it has id text3.
 * So no line is drawn above a text3 row either. Each divider spans the child's width less its
 * horizontal padding. It sits just under the child's bottom margin, as tall as the drawable's
 * intrinsic height.
 */
package com.welriria.apis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.content.res.AppCompatResources;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
  public final Drawable divider;

  public DividerDecoration(Context context) {
    divider = AppCompatResources.getDrawable(context, R.drawable.divider);
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent) {
    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      int id = child.getId();
      int id2 = 0;
      // The last child has no successor, so id2 stays 0 and only the child's own id decides
      // whether it is skipped.
      if (i < childCount - 1) id2 = parent.getChildAt(i + 1).getId();
      if (id == R.id.text2 || id == R.id.text3 || id == R.id.text5 || id2 == R.id.text3) continue;
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      final int left = child.getPaddingLeft();
      final int right = child.getWidth() - child.getPaddingRight();

      // Vertical bounds start at the child's bottom plus its bottom margin, so the divider sits in
      // the gap below the row rather than over it.
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }
}
