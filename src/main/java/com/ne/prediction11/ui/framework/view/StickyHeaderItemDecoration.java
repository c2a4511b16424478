/*
 * Works as a RecyclerView decoration in two passes: getItemOffsets reserves headerHeight above
 * each section-start row, and onDrawOver paints the headers into those gaps. A single off-screen
 * TextView is re-texted and translated for each header. The SectionCallback supplies which adapter
 * positions start a section and the title for each position. In sticky mode the first visible
 * row's title is drawn last at a pinned position, which an approaching section header moves
 * upward.
 */
package com.ne.prediction11.ui.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ne.prediction11.R;

/**
 * Draws a header of the given height above every row that starts a section. When sticky, the
 * header of the top row stays pinned at the top of the list until the next section's header
 * pushes it out.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

    private final int headerHeight;
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    /**
     * The same view serves every header; drawHeader changes its text before each draw, so the text
     * only holds during that call.
     */
    private final TextView headerView;

    public StickyHeaderItemDecoration(Context context, int headerHeight, boolean sticky, SectionCallback sectionCallback) {
        this.headerHeight = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;

        // 16dp of horizontal padding in pixels for this display, e.g. 32px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        headerView = new TextView(context);
        // TextView needs layout params once its text changes after the first layout.
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        headerView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        headerView.setPadding(padding, 0, padding, 0);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerView.setTypeface(headerView.getTypeface(), Typeface.BOLD);
        headerView.setSingleLine(true);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.black));
        headerView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_300));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Rows without an adapter position get no header space.
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        // With no rows there is nothing to draw, and a zero width would measure the header at
        // zero.
        if (parent.getChildCount() == 0 || parent.getWidth() == 0) {
            return;
        }
        layoutHeader(parent.getWidth());

        boolean topRowSeen = false;
        String topRowTitle = null;
        // Where the pinned header is drawn; the next section's header pushes it up.
        int pinnedTop = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // The header fills the gap reserved by getItemOffsets, directly above the row; e.g.
            // row top 300 and headerHeight 100 put it at 200.
            int headerTop = child.getTop() - headerHeight;
            if (sticky && !topRowSeen) {
                topRowSeen = true;
                topRowTitle = sectionCallback.getSectionHeaderName(position);
                // Clamped at 0 so the header stays at the list top once the top row has scrolled
                // up. The continue skips the in-loop draw, so a section-start top row gets its
                // header only through this pinned draw.
                pinnedTop = Math.max(0, headerTop);
                continue;
            }
            if (sectionCallback.isSection(position)) {
                // When the next section's header is within one header height of the pinned one,
                // the pinned header moves to sit just above it. E.g. headerHeight 100, pinnedTop 0
                // and a next headerTop of 60 give pinnedTop -40, so the old header slides off as
                // the new one rises.
                if (sticky && headerTop < pinnedTop + headerHeight) {
                    pinnedTop = Math.min(pinnedTop, headerTop - headerHeight);
                }
                // In non-sticky mode the first visible row also reaches this draw.
                drawHeader(canvas, sectionCallback.getSectionHeaderName(position), headerTop);
            }
        }
        // Drawn last so it stays above the rows and the other headers.
        if (sticky && topRowSeen) {
            drawHeader(canvas, topRowTitle, pinnedTop);
        }
    }

    private void layoutHeader(int width) {
        // The header is re-measured only when the list width or the header height changed. The
        // first call always measures, because a new view is 0 by 0.
        if (headerView.getWidth() != width || headerView.getHeight() != headerHeight) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY);
            headerView.measure(widthSpec, heightSpec);
            headerView.layout(0, 0, width, headerHeight);
        }
    }

    private void drawHeader(Canvas canvas, String title, int top) {
        headerView.setText(title);
        // setText may request a new layout; keep the fixed size.
        headerView.layout(0, 0, headerView.getWidth(), headerHeight);
        canvas.save();
        // save and restore undo the translation, so later headers and the rows keep their own
        // offsets.
        canvas.translate(0, top);
        headerView.draw(canvas);
        canvas.restore();
    }

    /**
     * Positions are adapter positions. In sticky mode getSectionHeaderName is also asked for a top
     * row that does not start a section, so it must give the title of that row's section.
     */
    public interface SectionCallback {
        boolean isSection(int position);

        String getSectionHeaderName(int position);
    }
}
