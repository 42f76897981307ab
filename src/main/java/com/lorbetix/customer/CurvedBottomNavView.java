/*
 * Draws a white rounded bar with a soft shadow. When an item is active, it also dips the top edge
 * into a curved notch and paints a blue circle with a white halo above that notch. Callers set the
 * circle's horizontal center, vertical offset and scale through setActiveState, which triggers a
 * redraw. onDraw reads that shared state, rebuilds the single reused path in buildBarPath, then
 * paints the fill, the border and the circles in that order. All sizes are fixed
 * density-independent values converted through dp.
 */
package com.lorbetix.customer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CurvedBottomNavView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path barPath = new Path();

    /**
     * A value of -1 means no position yet; any value not above zero hides both the notch and the
     * circle in onDraw.
     */
    private float activeCenterX = -1f;
    private float activeCircleOffsetY = 0f;
    private float activeCircleScale = 1f;
    private boolean indicatorVisible = false;

    public CurvedBottomNavView(Context context) {
        super(context);
        init();
    }

    public CurvedBottomNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvedBottomNavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        // Software layer so the shadow layers are rendered
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(Color.WHITE);
        barPaint.setShadowLayer(dp(9f), 0f, dp(2f), 0x22000000);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1f));
        borderPaint.setColor(Color.rgb(232, 238, 247));

        haloPaint.setStyle(Paint.Style.FILL);
        haloPaint.setColor(Color.WHITE);
        haloPaint.setShadowLayer(dp(6f), 0f, dp(2f), 0x22000000);

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.rgb(23, 101, 232));
    }

    public void setIndicatorVisible(boolean visible) {
        // Skips the redraw when the state is unchanged.
        if (indicatorVisible == visible) return;
        indicatorVisible = visible;
        invalidate();
    }

    /**
     * A centerX of zero or less keeps the stored center, so callers can update only the offset and
     * scale. Visibility then follows from whether a positive center has ever been stored. The
     * scale is clamped to 0.9–1.1, so 1.3 becomes 1.1.
     */
    public void setActiveState(float centerX, float offsetY, float scale) {
        if (centerX > 0f) {
            activeCenterX = centerX;
        }
        activeCircleOffsetY = offsetY;
        activeCircleScale = Math.max(0.9f, Math.min(1.1f, scale));
        indicatorVisible = activeCenterX > 0f;
        invalidate();
    }

    public float getActiveCenterX() { return activeCenterX; }
    public float getActiveCircleOffsetY() { return activeCircleOffsetY; }
    public float getActiveCircleScale() { return activeCircleScale; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;

        float left = dp(1f);
        float right = w - dp(1f);
        float top = dp(28f);
        float bottom = h - dp(4f);
        float radius = dp(22f);
        float notchRadius = dp(28f);
        // The notch gets shallower as the circle moves away from its rest position
        float offsetFactor = Math.min(1f, Math.abs(activeCircleOffsetY) / Math.max(1f, dp(7f)));
        // The depth runs from 22dp at rest down to 19dp once the offset reaches 7dp. For example,
        // a 3.5dp offset gives a factor of 0.5 and a depth of 20.5dp.
        float notchDepth = dp(22f) - (dp(3f) * offsetFactor);
        // Keeps the notch 2dp clear of the straight edges. In a view 360dp wide, the center is
        // held between 31dp and 329dp.
        float centerX = clamp(activeCenterX, left + notchRadius + dp(2f), right - notchRadius - dp(2f));

        buildBarPath(left, right, top, bottom, radius, centerX, notchRadius, notchDepth, indicatorVisible && activeCenterX > 0f);
        canvas.drawPath(barPath, barPaint);
        canvas.drawPath(barPath, borderPaint);

        if (indicatorVisible && activeCenterX > 0f) {
            // At rest the circle's center sits 2dp above the bar top at 28dp, so the circle rides
            // in the notch; the offset moves it up or down.
            float cy = dp(26f) + activeCircleOffsetY;
            float scaledRadius = dp(22f) * activeCircleScale;
            // The halo is drawn first and 2.5dp larger, so only a white ring of it shows around
            // the filled circle.
            canvas.drawCircle(centerX, cy, scaledRadius + dp(2.5f), haloPaint);
            canvas.drawCircle(centerX, cy, scaledRadius, circlePaint);
        }
    }

    /**
     * The path starts just after the top-left corner and may detour through the notch. It then
     * runs clockwise around four corners, each a quadratic curve that uses the corner point as its
     * control, and closes.
     */
    private void buildBarPath(float left, float right, float top, float bottom,
                              float radius, float centerX, float notchRadius,
                              float notchDepth, boolean hasActiveItem) {
        // The path is a reused field, so it must be cleared or each frame's outline would pile up
        // on the last.
        barPath.reset();
        barPath.moveTo(left + radius, top);

        if (hasActiveItem) {
            // Dip the top edge down around the active item
            float notchLeft = centerX - notchRadius;
            float notchRight = centerX + notchRadius;
            float shoulder = dp(6f);
            float controlInset = dp(22f);

            barPath.lineTo(notchLeft, top);
            // Four mirrored cubics: a shoulder off the flat edge to top+8dp at centerX−22dp, a
            // descent to the lowest point at centerX, a matching ascent, and a shoulder back to
            // the flat edge.
            barPath.cubicTo(
                    notchLeft + shoulder, top,
                    centerX - controlInset - dp(2f), top + dp(3f),
                    centerX - controlInset, top + dp(8f)
            );
            barPath.cubicTo(
                    centerX - dp(19f), top + dp(17f),
                    centerX - dp(11f), top + notchDepth,
                    centerX, top + notchDepth
            );
            barPath.cubicTo(
                    centerX + dp(11f), top + notchDepth,
                    centerX + dp(19f), top + dp(17f),
                    centerX + controlInset, top + dp(8f)
            );
            barPath.cubicTo(
                    centerX + controlInset + dp(2f), top + dp(3f),
                    notchRight - shoulder, top,
                    notchRight, top
            );
        }

        barPath.lineTo(right - radius, top);
        barPath.quadTo(right, top, right, top + radius);
        barPath.lineTo(right, bottom - radius);
        barPath.quadTo(right, bottom, right - radius, bottom);
        barPath.lineTo(left + radius, bottom);
        barPath.quadTo(left, bottom, left, bottom - radius);
        barPath.lineTo(left, top + radius);
        barPath.quadTo(left, top, left + radius, top);
        barPath.close();
    }

    private float dp(float value) {
        // For example, 22dp at density 2 gives 44 pixels.
        return value * getResources().getDisplayMetrics().density;
    }

    private float clamp(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
