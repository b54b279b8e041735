/*
 * Positions every item on a grid of fixed-ratio cells, where each item may cover several columns
 * and rows. onLayoutChildren derives the cell size from the padded width, asks place for each
 * item's rectangle, then measures and lays out all items with exact sizes in one pass. place takes
 * items in adapter order and puts each at the lowest row, and within that row the leftmost column,
 * where its whole span is free, marking cells in a growing list of boolean rows.
 */
package ph.privivex.nce.moods.view.custom;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out items on a grid of square-ish cells where each item may span several columns and rows,
 * e.g. a large first picture with small ones beside and below it. Items fill the first free place,
 * row by row. The grid is as tall as its items; the parent scrolls.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

	public interface GridSpanLookup {
		SpanInfo getSpanInfo(int position);
	}

	public static class SpanInfo {
		public final int columnSpan;
		public final int rowSpan;

		public SpanInfo(int columnSpan, int rowSpan) {
			this.columnSpan = columnSpan;
			this.rowSpan = rowSpan;
		}
	}

	private final GridSpanLookup spanLookup;
	private final int columns;
	private final float cellAspectRatio;

	/**
	 * cellAspectRatio is the cell width divided by its height.
	 */
	public SpannedGridLayoutManager(GridSpanLookup spanLookup, int columns, float cellAspectRatio) {
		this.spanLookup = spanLookup;
		this.columns = columns;
		this.cellAspectRatio = cellAspectRatio;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean isAutoMeasureEnabled() {
		return true;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		detachAndScrapAttachedViews(recycler);
		int itemCount = state.getItemCount();
		if (itemCount == 0) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int cellWidth = width / columns;
		// Example: a padded width of 300 with 3 columns and ratio 1.5 gives cells of 100 by 66,
		// because the integer division and the cast drop the fractions.
		int cellHeight = (int) (cellWidth / cellAspectRatio);

		List<boolean[]> taken = new ArrayList<>();
		SparseArray<int[]> cells = place(itemCount, taken);
		for (int position = 0; position < itemCount; position++) {
			int[] cell = cells.get(position);
			View view = recycler.getViewForPosition(position);
			addView(view);
			// With those cells, an item spanning 2 columns and 2 rows is measured at exactly 200
			// by 132.
			int itemWidth = cellWidth * cell[2];
			int itemHeight = cellHeight * cell[3];
			view.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY));
			int left = getPaddingLeft() + cellWidth * cell[0];
			int top = getPaddingTop() + cellHeight * cell[1];
			layoutDecorated(view, left, top, left + itemWidth, top + itemHeight);
		}
	}

	/**
	 * For every position: first column, first row, column span, row span.
	 */
	private SparseArray<int[]> place(int itemCount, List<boolean[]> taken) {
		SparseArray<int[]> cells = new SparseArray<>();
		for (int position = 0; position < itemCount; position++) {
			SpanInfo info = spanLookup != null ? spanLookup.getSpanInfo(position) : null;
			// The column span is clamped to 1..columns so it fits at column 0 of an empty row,
			// while the row span is only raised to at least 1. A null lookup or a null SpanInfo
			// gives a single cell.
			int columnSpan = info != null ? Math.max(1, Math.min(columns, info.columnSpan)) : 1;
			int rowSpan = info != null ? Math.max(1, info.rowSpan) : 1;
			// This loop has no bound. It ends because row() adds empty rows on demand, and an
			// empty row always fits the clamped span at column 0.
			for (int row = 0; ; row++) {
				int column = freeColumn(taken, row, columnSpan, rowSpan);
				if (column >= 0) {
					for (int r = row; r < row + rowSpan; r++) {
						for (int c = column; c < column + columnSpan; c++) {
							row(taken, r)[c] = true;
						}
					}
					cells.put(position, new int[]{column, row, columnSpan, rowSpan});
					break;
				}
			}
		}
		return cells;
	}

	private int freeColumn(List<boolean[]> taken, int row, int columnSpan, int rowSpan) {
		// Tries columns from left to right and returns the first whose span stays inside the grid
		// with every covered cell in the covered rows free, or -1 if none does.
		for (int column = 0; column + columnSpan <= columns; column++) {
			boolean free = true;
			for (int r = row; r < row + rowSpan && free; r++) {
				for (int c = column; c < column + columnSpan; c++) {
					if (row(taken, r)[c]) {
						free = false;
						break;
					}
				}
			}
			if (free) {
				return column;
			}
		}
		return -1;
	}

	private boolean[] row(List<boolean[]> taken, int row) {
		// Appends empty rows until the requested index exists, so callers never read past the end
		// of the list.
		while (taken.size() <= row) {
			taken.add(new boolean[columns]);
		}
		return taken.get(row);
	}
}
