/*
 * Arranges child views in rows that wrap. onMeasure and onLayout each run the same row-breaking
 * rule over the children in order and skip GONE children. onLayout therefore depends on the
 * measured sizes that the preceding measure pass stored. Both horizontalSpacing and
 * verticalSpacing are in pixels and appear only between items, never after the last one.
 */
package app.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A ViewGroup that lays out its children in horizontal rows that wrap onto additional rows when the parent width
 * has been exhausted. Each row's height is determined by the tallest child in it, and children are vertically
 * centered within their row. When centered, each row is indented so the row is centered in the available parent
 * width. **/
public final class FlowLayout extends ViewGroup {

    public final int horizontalSpacing;
    public final int verticalSpacing;
    public final boolean centered;

    public FlowLayout(Context context, int horizontalSpacing, int verticalSpacing, boolean centered) {
        super(context);
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.centered = centered;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size, minus horizontal padding, is used as the wrap limit whatever the spec
        // mode is.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0, rowHeight = 0, totalWidth = 0, totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // Each child may be at most as wide as the row, and its height is left unconstrained.
            child.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
            // The rowWidth > 0 check means a child wider than the limit sits alone on a row rather
            // than leaving an empty row. Example: with limit 100, spacing 10 and widths 60 then
            // 50, rowWidth becomes 70, and 70 + 50 > 100, so the second child wraps.
            if (rowWidth > 0 && rowWidth + width > widthSize) {
                // Move child to a new row.
                totalHeight += rowHeight + verticalSpacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += width + horizontalSpacing;
            // The trailing spacing is excluded, so the widest row is measured edge to edge.
            totalWidth = Math.max(totalWidth, rowWidth - horizontalSpacing);
            rowHeight = Math.max(rowHeight, height);
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            totalWidth += getPaddingLeft() + getPaddingRight();
        }
        // The last row's height is added here because the loop adds a row's height only when the
        // next row starts.
        setMeasuredDimension(totalWidth, totalHeight + rowHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int containerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int i = 0;
        while (i < getChildCount()) {
            // Scans j forward from i to the end of the row, using the same break rule as
            // onMeasure.
            int rowWidth = 0, rowHeight = 0, j = i;
            while (j < getChildCount()) {
                final View child = getChildAt(j);
                if (child.getVisibility() == View.GONE) {
                    j++;
                    continue;
                }
                final int width = child.getMeasuredWidth();
                if (rowWidth > 0 && rowWidth + width > containerWidth) {
                    break;
                }
                rowWidth += width + horizontalSpacing;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                j++;
            }
            // Drops the trailing spacing and clamps at 0 for a row made only of GONE children.
            rowWidth = Math.max(0, rowWidth - horizontalSpacing);
            // Example: containerWidth 100 and rowWidth 70 give an indent of paddingLeft + 15.
            final int indent = getPaddingLeft() + (centered ? (containerWidth - rowWidth) / 2 : 0);
            int left = indent;
            for (int k = i; k < j; k++) {
                final View child = getChildAt(k);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                // Centres a shorter child vertically within the row's tallest height.
                final int offset = (rowHeight - child.getMeasuredHeight()) / 2;
                child.layout(left, top + offset, left + child.getMeasuredWidth(), top + offset + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + horizontalSpacing;
            }
            i = j;
            top += rowHeight + verticalSpacing;
        }
    }
}
