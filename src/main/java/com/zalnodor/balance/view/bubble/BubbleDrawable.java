/*
 * Draws a speech-bubble shape: a white rounded rectangle with a light grey antialiased outline
 * and, once an anchor is set, a small triangular arrow that pokes out of one edge toward that
 * point. The shape is built once into a cached Path whenever the bounds or anchor change
 * (onBoundsChange and setAnchor both go through updatePath), and draw only replays that path. The
 * inset shrinks the body so the arrow tip can reach the outer bounds edge. getOutline exposes the
 * inset body as a rounded rect so the view system can cast a shadow for it.
 */
package com.zalnodor.balance.view.bubble;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.zalnodor.balance.ResourceIds;

@SuppressWarnings("SuspiciousNameCombination")
public final class BubbleDrawable extends Drawable {
    /**
     * Shared by draw, getAlpha and setAlpha; alpha changes go through both paints so fill and
     * border fade together.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * Rebuilt by updatePath; draw never recomputes geometry.
     */
    private final Path path;
    private final RectF bounds;
    private final Rect outlineRect = new Rect();
    private final float cornerRadius;
    private final float arrowScale;
    /**
     * Arrow position relative to the inset body's left/top, reused on every rebuild to avoid
     * allocation.
     */
    private final Point arrowPoint = new Point();
    /**
     * 0 = right, 1 = left, 2 = bottom, 3 = top, as drawn in buildArrowPath.
     */
    private int arrowSide;
    private int arrowSize;
    private int inset;
    private Point anchor;

    /**
     * Defaults apply when the theme lacks the attribute: corner radius 4 px, stroke width 2 px,
     * arrow scale 1.4.
     */
    public BubbleDrawable(final Context context) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(null, ResourceIds.Styleable.bubbleAttrs, 0, 0);
        cornerRadius = ta.getDimensionPixelSize(4, 4);
        final int strokeWidth = ta.getDimensionPixelSize(10, 2);
        arrowScale = ta.getFloat(2, 1.4f);
        ta.recycle();

        bounds = new RectF();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(0xffd2d2d2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        path = new Path();
    }

    // returns true if arrow is used, false otherwise (point is out of bounds)
    private static boolean clampArrowPoint(final int left, final int top, final int right,
                                           final int bottom, final float clampMaxX, final float clampMaxY,
                                           final float clampMinY, final float clampMinX, final Point out,
                                           final Point anchor, final int arrowSide, final int arrowSize) {
        // For left/right arrows only y is checked and adjusted, for top/bottom only x, so the
        // arrow slides along its edge. Example for a bottom arrow with left 8, right 92, corner
        // radius 4 (clampMaxX 88) and arrowSize 5: anchor x 80 gives 80+8+5 = 93 > 88, so x
        // becomes 88-5-8 = 75 and the arrow base spans 78..88, clear of the corner curve.
        out.set(anchor.x, anchor.y);
        boolean valid = true;
        if (arrowSide == 1 || arrowSide == 0) {
            if (out.y < top || out.y > bottom) {
                valid = false;
            } else {
                if (out.y + top + arrowSize > clampMaxY) {
                    out.y = (int) (clampMaxY - arrowSize - top);
                } else if (out.y + top - arrowSize < clampMinY) {
                    out.y = (int) (clampMinY + arrowSize - top);
                }
            }
        } else {
            if (out.x < left || out.x > right) {
                valid = false;
            } else {
                if (out.x + left + arrowSize > clampMaxX) {
                    out.x = (int) (clampMaxX - arrowSize - left);
                } else if (out.x + left - arrowSize < clampMinX) {
                    out.x = (int) (clampMinX + arrowSize - left);
                }
            }
        }

        return valid;
    }

    /**
     * Pins the point inside the inset rectangle on both axes.
     */
    private static void clampPoint(final int left, final int top, final int right,
                                   final int bottom, final Point p) {
        if (p.y < top) {
            p.y = top;
        } else if (p.y > bottom) {
            p.y = bottom;
        }
        if (p.x < left) {
            p.x = left;
        }
        if (p.x > right) {
            p.x = right;
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // Fill first, then stroke, so the border is painted over the fill's edge.
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }
        if (strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }
    }

    // the arrow is always placed on the bottom side with an 8 px inset
    public void setAnchor(int side, int arrowSize, @Nullable final Point anchor) {
        // Skips rebuilding when the anchor is unchanged; the side and arrowSize arguments are not
        // used.
        if (this.arrowSide == 2 && this.inset == 8 && (this.anchor == null ? anchor == null : this.anchor.equals(anchor))) {
            return;
        }
        this.arrowSide = 2;
        this.inset = 8;
        // With the default scale 1.4 this is (int) 5.71 = 5 px, the half-width of the arrow base.
        this.arrowSize = (int) (8.0f / arrowScale);
        this.anchor = new Point(anchor);

        // With empty bounds the path is built later by onBoundsChange instead.
        if (!getBounds().isEmpty()) {
            updatePath(getBounds());
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return fillPaint.getAlpha();
    }

    @Override
    public void setAlpha(final int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Translucent because the inset margin and antialiased edges leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @TargetApi(21)
    @Override
    public void getOutline(Outline outline) {
        // The outline covers only the inset body; the arrow is not part of it.
        copyBounds(outlineRect);
        outlineRect.inset(inset, inset);
        outline.setRoundRect(outlineRect, cornerRadius);
        // A fully transparent outline drops the shadow while the bubble itself is partly
        // transparent.
        if (getAlpha() < 255) {
            outline.setAlpha(0);
        }
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    private void updatePath(final Rect bounds) {
        // Body rectangle shrunk by the inset; the gap is where the arrow tip is drawn.
        final int left = bounds.left + inset;
        final int top = bounds.top + inset;
        final int right = bounds.right - inset;
        final int bottom = bounds.bottom - inset;

        // Arrow bases must stay between these limits so they never overlap a rounded corner.
        final float clampMaxX = right - cornerRadius;
        final float clampMaxY = bottom - cornerRadius;

        final float clampMinY = top + cornerRadius;
        final float clampMinX = left + cornerRadius;

        if (anchor != null) {
            buildArrowPath(bounds, left, top, right, bottom, clampMaxX, clampMaxY, clampMinY, clampMinX);
        } else { //rounded rect
            this.bounds.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    private void buildArrowPath(final Rect bounds, final int left, final int top, final int right, final int bottom,
                                final float clampMaxX, final float clampMaxY, final float clampMinY, final float clampMinX) {
        // arrowValid is false when the anchor lies outside the body's span along the arrow's edge;
        // the path is then a plain rounded rectangle.
        final boolean arrowValid = clampArrowPoint(left, top, right, bottom, clampMaxX, clampMaxY, clampMinY, clampMinX,
                arrowPoint, anchor, arrowSide, arrowSize);
        clampPoint(left, top, right, bottom, arrowPoint);
        path.reset();
        //start with top left corner
        path.moveTo(left + cornerRadius, top);
        // Each edge inserts a triangle whose tip lies on the outer bounds edge while its base sits
        // on the inset edge.
        if (arrowValid && arrowSide == 3) { //arrow top part
            path.lineTo(arrowPoint.x + left - arrowSize, top);
            path.lineTo(arrowPoint.x + left, bounds.top);
            path.lineTo(arrowPoint.x + left + arrowSize, top);
        }
        path.lineTo(right - cornerRadius, top);
        // Corners are quadratic curves with the sharp corner as control point, approximating the
        // radius.
        path.quadTo(right, top, right, top + cornerRadius);
        if (arrowValid && arrowSide == 0) { //arrow right part
            path.lineTo(right, arrowPoint.y + top - arrowSize);
            path.lineTo(bounds.right, arrowPoint.y + top);
            path.lineTo(right, arrowPoint.y + top + arrowSize);
        }
        path.lineTo(right, bottom - cornerRadius);
        path.quadTo(right, bottom, right - cornerRadius, bottom);
        if (arrowValid && arrowSide == 2) { //arrow bottom part
            path.lineTo(arrowPoint.x + left + arrowSize, bottom);
            path.lineTo(arrowPoint.x + left, bounds.bottom);
            path.lineTo(arrowPoint.x + left - arrowSize, bottom);
        }
        path.lineTo(left + cornerRadius, bottom);
        path.quadTo(left, bottom, left, bottom - cornerRadius);
        if (arrowValid && arrowSide == 1) { //arrow left part
            path.lineTo(left, arrowPoint.y + top + arrowSize);
            path.lineTo(bounds.left, arrowPoint.y + top);
            path.lineTo(left, arrowPoint.y + top - arrowSize);
        }
        path.lineTo(left, top + cornerRadius);
        // Closes back at the starting point, completing a clockwise outline.
        path.quadTo(left, top, left + cornerRadius, top);
    }
}
