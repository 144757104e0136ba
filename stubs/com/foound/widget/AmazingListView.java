/*
 * Stand-in for com.foound.widget.AmazingListView (not served by any registry).
 * Own code written from its caller (ExampleAmazingListFragment), not the original library: a ListView
 * that keeps a pinned header view drawn over its top; when the header is a TextView and the adapter a
 * SectionIndexer, the header shows the section of the first visible row.
 */
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

public class AmazingListView extends ListView {

	private View pinnedHeader;
	private ListAdapter adapter;

	public AmazingListView(Context context) {
		super(context);
		init();
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				updatePinnedHeader();
			}
		});
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updatePinnedHeader();
	}

	/** Writes the first visible row's section into the header, then measures and lays the header out. */
	private void updatePinnedHeader() {
		if (pinnedHeader == null) {
			return;
		}
		if (pinnedHeader instanceof TextView && adapter instanceof SectionIndexer && adapter.getCount() > 0) {
			SectionIndexer indexer = (SectionIndexer) adapter;
			Object[] sections = indexer.getSections();
			String text = String.valueOf(sections[indexer.getSectionForPosition(getFirstVisiblePosition())]);
			TextView header = (TextView) pinnedHeader;
			if (!text.contentEquals(header.getText())) {
				header.setText(text);
			}
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = pinnedHeader.getLayoutParams();
		int heightSpec = (lp != null && lp.height > 0)
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightSpec);
		pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeader != null && getChildCount() > 0) {
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			pinnedHeader.draw(canvas);
			canvas.restore();
		}
	}
}
