/*
 * Draws header text above up to two adapter positions of a RecyclerView, using one inflated
 * TextView that is never added to the view tree. getItemOffsets measures and lays out that view by
 * hand and reserves its height above each header item. onDraw then reuses that measured height,
 * sets the matching text and paints the view into the gap. setHeaders picks the positions and
 * texts.
 */
package chat.group.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.two3four.R;

public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private TextView headerView;
    private int firstHeaderPosition;
    private String firstHeaderText;
    /**
     * Defaults to -1, below every valid adapter position, so only firstHeaderPosition applies
     * until setHeaders is called.
     */
    private int secondHeaderPosition = -1;
    private String secondHeaderText = "";


    public StickyHeaderItemDecoration(Context context) {
        headerView = (TextView) LayoutInflater.from(context).inflate(R.layout.row_status_header, null);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == firstHeaderPosition || parent.getChildAdapterPosition(view) == secondHeaderPosition) {
            measureAndLayout(headerView, parent);
            outRect.set(0, headerView.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        // Only attached children are scanned, so a header whose item is off screen isn't drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == firstHeaderPosition || parent.getChildAdapterPosition(child) == secondHeaderPosition) {
                if (parent.getChildAdapterPosition(child) == firstHeaderPosition){
                    headerView.setText(firstHeaderText);
                }
                // If both positions are equal, this check runs second and the second text is
                // drawn.
                if (parent.getChildAdapterPosition(child) == secondHeaderPosition){
                    headerView.setText(secondHeaderText);
                }


                canvas.save();
                int headerHeight = headerView.getMeasuredHeight();
                // For example, a child top of 200 and a header height of 48 draws from y 152; save
                // and restore keep this shift out of later drawing.
                canvas.translate(0, child.getTop() - headerHeight);
                headerView.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * The header has no parent, so it gets match-parent width and wrap-content height and is
     * measured against the screen: a 1080-pixel screen with 16 pixels of padding on each side
     * gives an exact width of 1048.
     */
    protected void measureAndLayout(View header, ViewGroup parent) {
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        DisplayMetrics displayMetrics = parent.getContext().getResources().getDisplayMetrics();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.EXACTLY);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop()+ parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidth, childHeight);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    public void setHeaders(int firstHeaderPosition, int secondHeaderPosition, String firstHeaderText, String secondHeaderText) {
        this.firstHeaderPosition = firstHeaderPosition;
        this.secondHeaderPosition = secondHeaderPosition;

        this.firstHeaderText = firstHeaderText;
        this.secondHeaderText = secondHeaderText;
    }
}
