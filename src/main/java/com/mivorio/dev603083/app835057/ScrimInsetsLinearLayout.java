/*
 * Draws one drawable from the insetForeground attribute as strips over the system window insets,
 * on top of the children of a LinearLayout. fitSystemWindows stores a copy of the insets and
 * enables drawing only when a drawable is set. draw paints the four edge strips after the
 * children. The drawable's callback follows the view's attachment to its window.
 */
package com.mivorio.dev603083.app835057;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout that draws a scrim over system insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
    {
    /**
     * Stays null until fitSystemWindows runs, and draw skips the scrim while it is null.
     */
    private Rect systemInsets;
    private Drawable statusBarBackground;
    private OnInsetsCallback insetsCallback;
    /**
     * One Rect reused for each strip, so no object is created per frame.
     */
    private Rect scratchRect = new Rect();


    public interface OnInsetsCallback
        {
        }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        initAttributes(context, attrs, 0);
        }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
        }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
        {
        // This reuses the ScrimInsetsFrameLayout styleable, so both layouts take the same XML
        // attribute.
        final TypedArray attributes = context.obtainStyledAttributes(
            attrs, R.styleable.ScrimInsetsFrameLayout, defStyle,
            0);

        if (attributes == null)
            {
            return;
            }

        // Null when the attribute is absent, which keeps drawing off in fitSystemWindows.
        statusBarBackground = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        attributes.recycle();

        // Drawing is off until insets are known.
        setWillNotDraw(true);
        }

    @Override
    protected boolean fitSystemWindows(Rect insets)
        {
        // Kept as a copy, not as a reference to the caller's Rect.
        systemInsets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);

        ViewCompat.postInvalidateOnAnimation(this);

        // True consumes the insets, so the children receive none.
        return true;
        }

    @Override
    public void draw(Canvas canvas)
        {
        // The strips are drawn after the children so they cover them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (systemInsets != null && statusBarBackground != null)
            {
            // Draw top scrim
            final int saveCount = canvas.save();
            // Offsetting by the scroll position pins the strips to the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            scratchRect.set(0, 0, width, systemInsets.top);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            // Draw bottom scrim
            scratchRect.set(0, height - systemInsets.bottom, width, height);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            // Draw left scrim
            scratchRect.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            // Left and right strips cover only the height between the top and bottom strips, so no
            // corner is painted twice.
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            // Draw right scrim
            scratchRect.set(width - systemInsets.right, systemInsets.top, width,
                height - systemInsets.bottom);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            // Restores the canvas from before the translate.
            canvas.restoreToCount(saveCount);
            }
        }

    @Override
    protected void onAttachedToWindow()
        {
        super.onAttachedToWindow();

        if (statusBarBackground != null)
            {
            // Lets an animated drawable invalidate this view; the callback is cleared on detach so
            // the drawable does not keep the view.
            statusBarBackground.setCallback(this);
            }
        }

    @Override
    protected void onDetachedFromWindow()
        {
        super.onDetachedFromWindow();

        if (statusBarBackground != null)
            {
            statusBarBackground.setCallback(null);
            }
        }

    public void setOnInsetsCallback(final OnInsetsCallback callback)
        {
        this.insetsCallback = callback;
        }
    }
