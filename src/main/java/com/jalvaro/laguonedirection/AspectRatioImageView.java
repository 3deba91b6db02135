package com.jalvaro.laguonedirection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView enforces aspect ratios on a view based on
 * requested LayoutParams and aspect ratios.
 * The width and height ratios are applied to the size of a chosen
 * parent view to allow arbitrary aspect ratios.
 * (Can also be useful in providing single padding value)
 */
public class AspectRatioImageView extends ImageView
{
  /**
   * The flags and ratios are read once at inflation and are final, so changing them means
   * inflating the view again.
   */
  private final boolean adjustHeight, adjustWidth;
  private final int parentViewId;
  private final double widthRatio, heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  public AspectRatioImageView(Context context, AttributeSet attrs,
                              int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray values = context.obtainStyledAttributes(attrs,
                                                       R.styleable.AspectRatioImageView,
                                                       defStyle, 0);
    // Adjust flags: 1 = height, 2 = width
    this.adjustHeight = (values.getInt(R.styleable.AspectRatioImageView_adjust,0) & 0x00000001) == 0x00000001;
    this.adjustWidth = (values.getInt(R.styleable.AspectRatioImageView_adjust,0) & 0x00000002) == 0x00000002;
    // -1 means no ancestor id was given; onMeasure then skips the ratio clamp.
    this.parentViewId = values.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
    // Both ratios default to 1.0. With both at 1.0 the ancestor search is skipped even when an id
    // is set.
    this.widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // Recycle only after every attribute has been read; the TypedArray must not be used
    // afterwards.
    values.recycle();
  }
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int sw = MeasureSpec.getSize(widthMeasureSpec);
    final int sh = MeasureSpec.getSize(heightMeasureSpec);
    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    final int verticalPadding = getPaddingTop() + getPaddingBottom();
    double ww = sw-horizontalPadding;
    double wh = sh-verticalPadding;
    // Enforces the maximum width and size ratios
    if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        // Walks up the ancestors and stops at the first one whose id matches. If none matches, the
        // walk ends at the window root, which is not a View, and the box is left unclamped.
        View parentView = (getParent() instanceof View)?((View)getParent()):null;
        while (parentView != null) {
            if (parentView.getId() == parentViewId) {
                final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                if (lp != null) {
                    // A positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
                    // they fall back to the ancestor's last measured size.
                    int mww = ((lp.width > 0)?(lp.width):(parentView.getMeasuredWidth()));
                    int mwh = ((lp.height > 0)?(lp.height):(parentView.getMeasuredHeight()));
                    // Example: ancestor 1000 px wide, widthRatio 0.5, 20 px of side padding gives
                    // a content cap of 480.
                    double mwx = mww*widthRatio - horizontalPadding;
                    double mwy = mwh*heightRatio - verticalPadding;
                    // The clamp only ever shrinks the box, and a cap of zero or less is ignored.
                    if (mwx > 0 && ww > mwx) ww = mwx;
                    if (mwy > 0 && wh > mwy) wh = mwy;
                }
                // The search ends at the first matching ancestor even when it has no LayoutParams.
                break;
            } else {
                ViewParent next = parentView.getParent();
                parentView = (next instanceof View)?((View)next):null;
            }
        }
    }
    final Drawable drawable = getDrawable();
    if (drawable != null) {
      // Fits the drawable inside the box and keeps its proportions. Example: 200x100 drawable in a
      // 300x300 box gives scale min(1.5, 3) = 1.5, so 300x150 plus padding.
      if (adjustHeight && adjustWidth) {
        final double dw = drawable.getIntrinsicWidth();
        final double dh = drawable.getIntrinsicHeight();
        // Check size
        if (dw > 0 && dh > 0) {
          // Scale Width and Height
          final double scale = Math.min(Math.abs(ww/dw), Math.abs(wh/dh));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw*scale + 0.5)+horizontalPadding, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int)(dh*scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        final double dw = drawable.getIntrinsicWidth();
        final double dh = drawable.getIntrinsicHeight();
        // Check size
        if (dw > 0) {
          // The height follows the width. Example: ww 300 with a 200x100 drawable gives 150. Only
          // dw is checked here.
          final int height = (int)(ww*dh/dw + 0.5);
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + verticalPadding,MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        final double dw = drawable.getIntrinsicWidth();
        final double dh = drawable.getIntrinsicHeight();
        // Check size
        if (dh > 0) {
          // The width follows the height, e.g. wh 150 with a 200x100 drawable gives 300. Only dh
          // is checked here.
          final int width = (int)(wh*dw/dh + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding,MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
