package com.VALLELIA.JennieSoloMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView extension that can be scaled based on its width, height, or both.
 * When scaling, width and height ratios relative to an ancestor view can be specified to limit the available size.
 * If only one axis is scaled, the other axis will conform to the drawable's aspect ratio.
 * If scaling by both axes, the image will be best-fit (without stretching) based on both axes.
 */
public class AspectRatioImageView extends ImageView {
    //======================================= PROPERTIES ===========================================

    private final boolean measureByWidth;
    private final boolean measureByHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Default constructor
     * @param context The context
     * @param attrs The attributes to use
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor
     * @param context The context
     * @param attrs The attributes to use
     * @param defStyle The base style
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0 of the scale flags enables width scaling and bit 1 height scaling, so a value of 3
        // sets both and selects the best-fit path in onMeasure.
        measureByWidth = (styleAttrs.getInt(0, 0) & 1) == 1;
        measureByHeight = (styleAttrs.getInt(0, 0) & 2) == 2;
        // The -1 default marks "no ancestor given"; onMeasure skips the ancestor search entirely
        // when it sees it.
        relativeToId = styleAttrs.getResourceId(2, -1);
        // Attribute indices follow the order of the styleable array, not the order of the fields,
        // so width ratio is index 3 and height ratio index 1.
        widthRatio = styleAttrs.getFloat(3, 1.0f);
        heightRatio = styleAttrs.getFloat(1, 1.0f);
        styleAttrs.recycle();
    }

    //========================================== BEHAVIOR ==========================================
    /**
     * Measures the view.<p>
     * This will determine the final size of the View within its parent based on width, height, or aspect ratio characteristics.<br/>
     * Without a drawable, the default measuring is used.
     * @param widthMeasureSpec The measure specification for the width
     * @param heightMeasureSpec The measure specification for the height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // Padding is taken off here so the scale math works on content size only; it is added back
        // when the final spec is built.
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If we're supposed to match the width/height of another resource, then let's see if we need to shrink based on that resource.
        // We only do this calculation if a relative resource was given and at least one of the ratios isn't 1f.
        if (relativeToId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D)) {
            ViewParent parent = this.getParent();
            // The climb stops at the first parent that is not a View, such as the view root.
            while (parent instanceof View) {
                View relativeToView = (View) parent;
                if (relativeToView.getId() == relativeToId) {
                    ViewGroup.LayoutParams params = relativeToView.getLayoutParams();
                    if (params != null) {
                        double relativeToWidth = -1d;
                        double relativeToHeight = -1d;
                        // An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the measured size is used instead. Example: params.width
                        // 400, widthRatio 0.5, padding 20 gives a 180 limit.
                        relativeToWidth = (params.width > 0 ? params.width : relativeToView.getMeasuredWidth()) * widthRatio;
                        relativeToHeight = (params.height > 0 ? params.height : relativeToView.getMeasuredHeight()) * heightRatio;
                        relativeToWidth -= paddingWidth;
                        relativeToHeight -= paddingHeight;

                        // The ancestor only ever shrinks the space; a zero or negative limit, for
                        // example from an unmeasured ancestor, is ignored.
                        if (relativeToWidth > 0 && viewWidth > relativeToWidth) viewWidth = relativeToWidth;
                        if (relativeToHeight > 0 && viewHeight > relativeToHeight) viewHeight = relativeToHeight;
                        break;
                    }
                    // The search stops at the first ancestor with a matching id even when it has
                    // no layout params, so no further ancestor is tried.
                    break;
                }
                parent = relativeToView.getParent();
            }
        }

        Drawable d = this.getDrawable();
        double drawableWidth = 0d;
        double drawableHeight = 0d;

        if (d != null) {
            if (measureByWidth && measureByHeight) {
                drawableWidth = d.getIntrinsicWidth();
                drawableHeight = d.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller axis scale keeps the whole drawable inside both limits without
                    // stretching. Example: view 300x300, drawable 100x200 gives min(3, 1.5) = 1.5,
                    // so 150x300.
                    double scaleFactor = Math.min(Math.abs(viewWidth / drawableWidth), Math.abs(viewHeight / drawableHeight));
                    double calcWidth = (drawableWidth * scaleFactor);
                    double calcHeight = (drawableHeight * scaleFactor);

                    // Adding 0.5 before truncating rounds to the nearest pixel for non-negative
                    // sizes.
                    widthSize = (int) (calcWidth + 0.5D) + paddingWidth;
                    heightSize = (int) (calcHeight + 0.5D) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return;
                }
                // If we either do not have a valid width (i.e. 0) or height (i.e. 0), we cannot do this auto-sizing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (measureByWidth) {
                drawableWidth = d.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    drawableHeight = d.getIntrinsicHeight();
                    // Height follows the drawable's aspect ratio from the available width.
                    // Example: width 300, drawable 100x50 gives 150 plus padding. A non-positive
                    // intrinsic height yields a non-positive size.
                    heightSize = (int) (0.5D + (viewWidth * drawableHeight / drawableWidth)) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return;
                }
                // If we do not have a valid width (i.e. 0), we cannot do this auto-sizing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (measureByHeight) {
                drawableHeight = d.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    drawableWidth = d.getIntrinsicWidth();
                    // Width follows the drawable's aspect ratio from the available height; the
                    // incoming height spec is passed through unchanged.
                    widthSize = (int) (0.5D + (viewHeight * drawableWidth / drawableHeight)) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                // If we do not have a valid height (i.e. 0), we cannot do this auto-sizing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Reached when neither scale flag is set, so default ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
