/*
 * Draws a vertical A–Z plus "#" index strip and, while it is touched, scrolls an attached ListView
 * to the section under the finger. onDraw sets the row height (13dp) and draws each label at the
 * bottom of its row. Touch handling turns the finger's y position into a row index with that same
 * height. It then looks the letter up in the adapter's SectionIndexer, which is resolved on the
 * first touch and cached. setListView must be called first, or touches do nothing.
 */
package com.valrelio.hh.education.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.renvafen.utils.DensityUtils;

/**
 * A-Z的一个侧边栏，包含滑动到对应位置
 */
public class ListViewSidebar extends View {

    private Paint paint;
    private String[] letters;//A-Z的字符串数组
    /**
     * Only set in onDraw, so touches depend on the view having been drawn at least once.
     */
    private float letterHeight;
    private ListView listView;
    /**
     * Cached after the first successful lookup; setListView does not clear it, so swapping the
     * list or its adapter later keeps the old indexer.
     */
    private SectionIndexer sectionIndexer = null;
    private Context context;

    public ListViewSidebar(Context context) {
        this(context, null);
    }

    public ListViewSidebar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListViewSidebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaint();
    }

    private void setHeaderTextAndScroll(MotionEvent event) {
        if (listView == null) {
            return;
        }
        // For example, at 13dp with a 2x density the rows are 26 px tall, so a touch at y = 65
        // gives 65/26 = 2.5, which becomes index 2 and the letter "C".
        String text = letters[getLetterIndex(event.getY())];
        ListAdapter listAdapter = listView.getAdapter();
        if (sectionIndexer == null) {
            if (listAdapter instanceof HeaderViewListAdapter) {
                // Sits outside the try block, so if the wrapped adapter is not a SectionIndexer,
                // the ClassCastException propagates out of the touch handler.
                sectionIndexer = (SectionIndexer) ((HeaderViewListAdapter) listAdapter)
                        .getWrappedAdapter();
            } else if (listAdapter instanceof SectionIndexer) {
                sectionIndexer = (SectionIndexer) listAdapter;
            } else {
                throw new RuntimeException("ListView sets adapter does not implement SectionIndexer interface");
            }
        }
        try {
            String[] sections = (String[]) sectionIndexer.getSections();
            // Scans from the end, so if a letter appears in several sections, the last matching
            // section wins. Letters with no section leave the list where it is.
            for (int i = sections.length - 1; i > -1; i--) {
                if (sections[i].equals(text)) {
                    listView.setSelection(sectionIndexer.getPositionForSection(i));
                    break;
                }
            }
        } catch (Exception e) {
            // A getSections result that is not a String[], or any error from the indexer, is
            // printed here and the touch is still treated as handled.
            e.printStackTrace();
        }
    }

    private int getLetterIndex(float y) {
        // Truncation maps the half-open row [i*h, (i+1)*h) to index i. Touches above the strip
        // clamp to "A", and touches below it clamp to "#".
        int index = (int) (y / letterHeight);
        if (index < 0) {
            index = 0;
        }
        if (index > letters.length - 1) {
            index = letters.length - 1;
        }
        return index;
    }


    private void initPaint() {
        letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z", "#"};
        paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(0xff333333);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DensityUtils.dp2px(12));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float widthCenter = getWidth() / 2;
        letterHeight = DensityUtils.dp2px(13);
        for (int i = letters.length - 1; i > -1; i--) {
            // The baseline sits at the bottom of row i, which matches the row boundaries used by
            // getLetterIndex.
            final float y = letterHeight * (i + 1);
            canvas.drawText(letters[i], widthCenter, y, paint);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width, height;
        // The default height uses 14dp per label while rows are drawn 13dp apart. For the 27
        // labels the default height is 378dp.
        height = DensityUtils.dp2px(14) * letters.length;
        width = DensityUtils.dp2px(50);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        // When neither dimension is AT_MOST, the size already set by super.onMeasure is kept.
        if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(width, height);
        } else if (wMode == MeasureSpec.AT_MOST) {
            //宽度取默认值,高度取父容器值
            setMeasuredDimension(width, hSize);
        } else if (hMode == MeasureSpec.AT_MOST) {
            //高度取默认值,宽度取父容器值
            setMeasuredDimension(wSize, height);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for DOWN keeps the following MOVE events coming to this view, so
                // dragging keeps scrolling the list.
                setHeaderTextAndScroll(event);
                break;
            case MotionEvent.ACTION_UP:
                // Resets the background to transparent when the gesture ends or is cancelled.
                setBackgroundColor(0);
                break;
            case MotionEvent.ACTION_MOVE:
                setHeaderTextAndScroll(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(0);
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

}
