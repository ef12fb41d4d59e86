/*
 * Shows a list of strings as selectable rows in a RecyclerView, either as one text per row or as
 * up to four tab-separated cells laid out in shared-width columns. Column widths and the column
 * count are computed once from all rows when row 0 is first bound, unless mergeColumnWidths has
 * already supplied them. Each bound holder reads and updates the shared selectedPosition and
 * selectedView, so one row at a time shows its selection icon. A trailing ">>" on a row's last
 * non-empty cell is removed and shown as the expand label instead.
 */
package ru.alrivio.mobile.core.ui.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.build.AppResources;
import ru.alrivio.launcher.utils.ViewUtils;

public class ColumnListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each entry is either plain text or, when multiColumn is set, tab-separated cells; entries
     * may carry color tags that fromColorTagHtml converts for display.
     */
    public final ArrayList<String> rows;
    /**
     * Starting at 0 means the first row is shown as selected and reported to the listener as soon
     * as it is bound.
     */
    public int selectedPosition = 0;
    /**
     * Icon of the currently selected row, kept so the next click on another row can animate it
     * out.
     */
    public View selectedView;
    /**
     * Set by measureColumns to the largest cell count over all rows, capped at 4; holder columns
     * at or beyond it are hidden.
     */
    public int columnCount = 1;
    public boolean fullWidth = false;
    /**
     * One pixel width per holder column, shared by every row so the cells line up.
     */
    public int[] columnWidths = new int[]{0, 0, 0, 0};
    /**
     * Once true, binding row 0 no longer re-measures, so widths from mergeColumnWidths are not
     * reset.
     */
    public boolean widthsMeasured = false;
    public Activity activity;
    public final Animation selectAnimation;
    public final Animation deselectAnimation;
    public final Animation reselectAnimation;
    public boolean multiColumn;
    public OnItemSelectedListener itemSelectedListener;
    public OnReselectListener reselectListener;

    public ColumnListAdapter(ArrayList<String> rows, Activity activity, Animation selectAnimation, Animation deselectAnimation, Animation reselectAnimation, boolean multiColumn) {
        this.rows = rows;
        this.activity = activity;
        this.selectAnimation = selectAnimation;
        this.deselectAnimation = deselectAnimation;
        this.reselectAnimation = reselectAnimation;
        this.multiColumn = multiColumn;
    }

    /**
     * Takes the larger width per slot, e.g. current {100,0,0,0} merged with {80,50,0,0} gives
     * {100,50,0,0}, then rebinds all rows. The returned array is the adapter's own, so later
     * merges show up in it. The input needs at least four entries, and columnCount is left
     * unchanged.
     */
    public int[] mergeColumnWidths(final int[] incomingWidths) {
        for (int i = 0; i < 4; i++) if (incomingWidths[i] > columnWidths[i]) columnWidths[i] = incomingWidths[i];
        widthsMeasured = true;
        notifyDataSetChanged();
        return columnWidths;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(AppResources.Layouts.column_list_row, parent, false);
        ViewUtils.scaleViewToScreen(activity, itemView);
        return new RowViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder raw, int position) {
        bindRow((RowViewHolder) raw);
    }

    public void bindRow(final RowViewHolder holder) {
        // Measuring uses the first column's paint and resets all widths and the column count
        // before the loop below reads them.
        if (holder.getAdapterPosition() == 0 && !widthsMeasured) measureColumns(holder.columns[0]);
        for (int i = 0; i < 4; i++) {
            if (columnCount <= i) {
                holder.columns[i].setVisibility(View.GONE);
            } else {
                holder.columns[i].setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = holder.columns[i].getLayoutParams();
                params.width = columnWidths[i];
                holder.columns[i].setLayoutParams(params);
                // Cleared first so a recycled holder does not keep text from another row in cells
                // this row leaves empty.
                holder.columns[i].setText("");
            }
        }
        String rawRow = rows.get(holder.getAdapterPosition());
        // The label reported to listeners is only the first cell in multi-column mode, converted
        // from color tags to plain text.
        final String label = ViewUtils.fromColorTagHtml(multiColumn ? rawRow.split("\t", -1)[0] : rawRow).toString();
        holder.expandLabel.setVisibility(View.GONE);
        if (!multiColumn) {
            // The check runs on tag-stripped text so color tags around ">>" do not hide it; the
            // regex then drops ">>" and the whitespace around it.
            if (ViewUtils.stripColorTags(rawRow).trim().endsWith(">>")) {
                holder.columns[0].setText(ViewUtils.fromColorTagHtml(rawRow.replaceFirst("\\s*>>\\s*$", "")));
                holder.expandLabel.setVisibility(View.VISIBLE);
            } else holder.columns[0].setText(ViewUtils.fromColorTagHtml(rawRow));
        } else {
            // Without a limit, split drops trailing empty cells, so "a\tb\t\t" gives two cells;
            // cells past the fourth are ignored.
            final String[] splitRow = rawRow.split("\t");
            int visibleCount = Math.min(splitRow.length, 4);
            for (int i = 0; i < 4; i++) {
                if (visibleCount > i) holder.columns[i].setText(ViewUtils.fromColorTagHtml(splitRow[i]));
            }
            // Find the last non-empty column; a trailing ">>" there marks the row as expandable
            int lastIndex = visibleCount - 1;
            while ((lastIndex > 0) && ViewUtils.stripColorTags(splitRow[lastIndex]).trim().isEmpty()) lastIndex--;
            if ((lastIndex >= 0) && ViewUtils.stripColorTags(splitRow[lastIndex]).trim().endsWith(">>")) {
                holder.columns[lastIndex].setText(ViewUtils.fromColorTagHtml(splitRow[lastIndex].replaceFirst("\\s*>>\\s*$", "")));
                holder.expandLabel.setVisibility(View.VISIBLE);
            }
        }
        // The selected row reports itself to the listener each time it is bound, for example after
        // notifyDataSetChanged. Because there is no null check, the listener must be set before
        // this row is bound.
        if (selectedPosition == holder.getAdapterPosition()) {
            selectedView = holder.selectedIcon;
            holder.selectedIcon.setVisibility(View.VISIBLE);
            itemSelectedListener.onItemSelected(holder.getAdapterPosition(), label);
        } else holder.selectedIcon.setVisibility(View.GONE);
        ViewGroup.LayoutParams rowParams = holder.getRowView().getLayoutParams();
        // MATCH_PARENT stretches the row to the list width, while WRAP_CONTENT keeps it as wide as
        // its columns.
        rowParams.width = fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.getRowView().setLayoutParams(rowParams);
        holder.getRowView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, while label is the value captured when this
                // holder was bound.
                if (holder.getAdapterPosition() != selectedPosition) {
                    if (selectedView != null) {
                        selectedView.startAnimation(deselectAnimation);
                        selectedView.setVisibility(View.GONE);
                    }
                    selectedPosition = holder.getAdapterPosition();
                    selectedView = holder.selectedIcon;
                    selectedView.startAnimation(selectAnimation);
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                    itemSelectedListener.onItemSelected(holder.getAdapterPosition(), label);
                } else {
                    // Without a reselect listener, clicking the already selected row does nothing.
                    if (reselectListener != null) {
                        view.startAnimation(reselectAnimation);
                        reselectListener.onReselected();
                    }
                }
            }
        });
    }

    public void setFullWidth(boolean fullWidth) {
        // Rows are rebound only when the value actually changes.
        if (this.fullWidth != fullWidth) {
            this.fullWidth = fullWidth;
            notifyDataSetChanged();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setOnReselectListener(OnReselectListener reselectListener) {
        this.reselectListener = reselectListener;
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(int position, String value);
    }

    public interface OnReselectListener {
        public void onReselected();
    }

    /**
     * Each column width is the widest cell text, measured with refView's paint, plus 32 scaled
     * units of padding. For example, rows "ab\tc" and "x" give columnCount 2. In single-column
     * mode columnCount stays 1 and only the first width is set.
     */
    public void measureColumns(TextView refView) {
        columnWidths[0] = 0;
        columnWidths[1] = 0;
        columnWidths[2] = 0;
        columnWidths[3] = 0;
        columnCount = 1;
        for (int i = 0; i < rows.size(); i++) {
            String rawRow = rows.get(i);
            if (!multiColumn) {
                float measuredWidth = ViewUtils.measureTextWidth(ViewUtils.fromColorTagHtml(rawRow).toString(), refView.getPaint()) + ViewUtils.scaleDimension(activity, 32.0F);
                if (columnWidths[0] < measuredWidth) columnWidths[0] = (int) measuredWidth;
            } else {
                String[] splitRow = rawRow.split("\t");
                int visibleCount = Math.min(splitRow.length, 4);
                if (columnCount < visibleCount) columnCount = visibleCount;
                for (int column = 0; column < visibleCount; column++) {
                    float measuredWidth = ViewUtils.measureTextWidth(ViewUtils.fromColorTagHtml(splitRow[column]).toString(), refView.getPaint()) + ViewUtils.scaleDimension(activity, 32.0F);
                    if (columnWidths[column] < measuredWidth) columnWidths[column] = (int) measuredWidth;
                }
            }
        }
    }

    /**
     * The four column views and the icon are looked up once per holder, and the binder reuses them
     * by index.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {
        public ImageView selectedIcon;
        public TextView[] columns = new TextView[4];
        public TextView expandLabel;
        public final View rowView;

        public RowViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
            selectedIcon = (ImageView) itemView.findViewById(AppResources.Ids.selected_icon);
            columns[0] = (TextView) itemView.findViewById(AppResources.Ids.column_1);
            columns[1] = (TextView) itemView.findViewById(AppResources.Ids.column_2);
            columns[2] = (TextView) itemView.findViewById(AppResources.Ids.column_3);
            columns[3] = (TextView) itemView.findViewById(AppResources.Ids.column_4);
            expandLabel = (TextView) itemView.findViewById(AppResources.Ids.expand_label);
        }

        public View getRowView() {
            return rowView;
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the live rows list, so rows changed from outside appear only after a
        // notify call.
        return rows.size();
    }
}
