/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions while it is being
 * measured. The constructor reads the styled attributes once. They choose which dimension to
 * derive and name an optional ancestor view whose size, scaled by the two ratios, caps the space
 * available. onMeasure trims padding and that cap from the incoming specs. It then does one of
 * three things: keeps one spec and computes the other as EXACTLY, scales both to fit, or falls
 * back to ImageView's own measuring when nothing applies or the drawable has no usable size.
 */
package com.Torrato.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int referenceViewId;
    private final double   widthRatio;
    private final double   heightRatio;
    private final boolean  adjustWidth;
    private final boolean  adjustHeight;
    
    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (
                final Context context,
                final AttributeSet attrs,
                final int defStyle)
    {
        super(context, attrs, defStyle);
        
        TypedArray attributes = context.obtainStyledAttributes(
                        attrs,
                        R.styleable.AspectRatioImageView,
                        defStyle,
                        0);
        int adjustDirections = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // The adjust attribute is a bit set, and the flags below are tested in onMeasure: 1 keeps
        // the width spec and derives the height, 2 does the reverse, 3 scales both, and the
        // default 0 passes straight through.
        adjustWidth = (adjustDirections & 0x01) == 0x01;
        adjustHeight = (adjustDirections & 0x02) == 0x02;
        // View.NO_ID means there is no reference view, and onMeasure then skips the ancestor cap.
        referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor cap
        // even if a reference view is set.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);   
        // Every attribute is copied into final fields before the TypedArray is recycled, because
        // it must not be read after recycle.
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure (
                    final int  origWidthMeasureSpec,
                    final int  origHeightMeasureSpec)
    {
        // Padding is taken off so every computation works on the content area, and it is added
        // back when an exact spec is rebuilt.
        final int  widthExcess =   this.getPaddingLeft()
                                 + this.getPaddingRight();
        final int  heightExcess =   this.getPaddingTop()
                                  + this.getPaddingBottom();
        double   origAvailableWidth =
                            MeasureSpec.getSize(origWidthMeasureSpec) - widthExcess;
        double   origAvailableHeight =
                            MeasureSpec.getSize(origHeightMeasureSpec) - heightExcess;
        double   useWidth;
        double   useHeight;
    
        // The cap applies only when a reference id is set and at least one ratio differs from 1.0.
        if (   ( referenceViewId != View.NO_ID )
            && (   ( widthRatio != 1.0 )
                || ( heightRatio != 1.0 ) ) )
        {
            // Walk up the ancestors looking for the reference view
            View  referenceView = null;
            ViewParent  parent = this.getParent();
            
            // The walk stops at the first ancestor with a matching id, or when a parent is no
            // longer a View (the view root); if nothing matches, no cap is applied.
            while ( parent instanceof View )
            {
                View  view = (View)parent;
                
                if ( view.getId() == referenceViewId )
                {
                    referenceView = view;
                    break;
                }
                parent = view.getParent();
            }
            
            if ( referenceView != null )
            {
                ViewGroup.LayoutParams  lp = referenceView.getLayoutParams();
                
                if ( lp != null )
                {
                    double  widthLimit;
                    double  heightLimit;
                    
                    // A fixed pixel size in the layout params wins; MATCH_PARENT and WRAP_CONTENT
                    // are negative and fall back to the view's last measured size. Example:
                    // lp.width 400, widthRatio 0.5, horizontal padding 20 gives a limit of 180.
                    widthLimit = (   ( lp.width > 0 )
                                   ? lp.width
                                   : referenceView.getMeasuredWidth() )
                                 * widthRatio;
                    widthLimit -= widthExcess;
                    heightLimit = (   ( lp.height > 0 )
                                    ? lp.height
                                    : referenceView.getMeasuredHeight() )
                                  * heightRatio;
                    heightLimit -= heightExcess;
                    // The cap can only shrink the available size, and a limit that is zero or
                    // negative is ignored.
                    if (    ( widthLimit > 0 )
                         && ( origAvailableWidth > widthLimit  ) )
                        origAvailableWidth = widthLimit;
                    if (    ( heightLimit > 0 )
                         && ( origAvailableHeight > heightLimit ) )
                        origAvailableHeight = heightLimit;
                }
            }
        }
        
        Drawable  drawable = this.getDrawable();
        
        // The original specs are passed on here, so any ancestor cap computed above has no effect
        // without a drawable.
        if ( drawable == null )
        {
            super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
            return;
        }
        
        if ( ( adjustWidth ) && ( adjustHeight ) )  // ignore ratio measurements
        {
            double  drawableWidth = drawable.getIntrinsicWidth();
            double  drawableHeight = drawable.getIntrinsicHeight();
            
            // Drawables with no intrinsic size report -1, so there is no proportion to keep.
            if (    ( drawableWidth <= 0 )
                 || ( drawableHeight <= 0 ) )
            {
                super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                return;
            }
            
            // A single factor keeps the drawable's proportions and fits both bounds. Example:
            // available 300x400 and drawable 100x50 give min(3, 8) = 3, so the result is 300x150.
            // Math.abs keeps the factor from going negative when padding exceeds the spec size.
            double  multiplier = Math.min(
                                    Math.abs(origAvailableWidth/drawableWidth),
                                    Math.abs(origAvailableHeight/drawableHeight) );
            
            useWidth = drawableWidth*multiplier;
            useHeight = drawableHeight*multiplier;
        }
        else if ( adjustWidth )  // Keep the width specification, derive the height from the drawable
        {
            double  drawableWidth = drawable.getIntrinsicWidth();
            
            if ( drawableWidth <= 0 )
            {
                super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                return;
            }
            
            // Example: available width 200 and drawable 100x50 give a height of 100. The width
            // spec is passed unchanged, so a cap on the width only shapes the derived height.
            useHeight = origAvailableWidth*drawable.getIntrinsicHeight()/drawableWidth;
            super.onMeasure(
                    origWidthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int)(useHeight + 0.5) + heightExcess,
                                            MeasureSpec.EXACTLY));
            return;
        }
        else if ( adjustHeight )  // Keep the height specification, derive the width from the drawable
        {
            double  drawableHeight = drawable.getIntrinsicHeight();
            
            if ( drawableHeight <= 0 )
            {
                super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                return;
            }
            
            // Mirror of the branch above: the width follows the available height, rounded half up,
            // with padding added back.
            useWidth = origAvailableHeight*drawable.getIntrinsicWidth()/drawableHeight;
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)(useWidth + 0.5) + widthExcess,
                                            MeasureSpec.EXACTLY),
                    origHeightMeasureSpec);
            return;
        }
        else
        {
            //  No width or height adjustments.  Pass-through
            super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
            return;
        }
        
        // Only the branch that adjusts both dimensions reaches this point, because every other
        // branch returns.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int)(useWidth + 0.5) + widthExcess,
                                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)(useHeight + 0.5) + heightExcess,
                                        MeasureSpec.EXACTLY));
    }
    
}
