/*
 * Stand-in for the Android-PullToRefresh library's PullToRefreshBase: a vertical LinearLayout
 * holding a scrollable view; pulling it down at its start or up at its end past a threshold
 * starts a refresh and calls the OnRefreshListener2.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Pull distance in px past which letting go starts a refresh. */
    private static final int THRESHOLD = 60;
    private static final int SLOP = 8;
    private static final int NONE = 0, START = 1, END = 2;

    /** The labels shown at the start (pull down) and at the end (pull up). */
    final Label startLabel;
    final Label endLabel;
    private T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    private float downY;
    private int pulling = NONE;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        startLabel = new Label(context, "下拉刷新", "放开刷新", "正在刷新...");
        endLabel = new Label(context, "上拉加载更多", "放开加载更多", "正在载入...");
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the scrollable view and places startLabel.view and endLabel.view in it. */
    abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the view can't scroll further towards its start. */
    abstract boolean isReadyForPullStart();

    /** Whether the view can't scroll further towards its end. */
    abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.DISABLED : mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
        pulling = NONE;
        startLabel.show(Label.PULL, 0);
        endLabel.show(Label.PULL, 0);
    }

    public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence pullLabel) {
                set(Label.PULL, pullLabel);
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                set(Label.REFRESHING, refreshingLabel);
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                set(Label.RELEASE, releaseLabel);
            }

            private void set(int state, CharSequence text) {
                if (includeStart) {
                    startLabel.setText(state, text);
                }
                if (includeEnd) {
                    endLabel.setText(state, text);
                }
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing || !isEnabled()) {
            pulling = NONE;
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = NONE;
                // Claim the gesture even when no child wants it, so the moves that follow arrive.
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulling == NONE && startPulling(ev)) {
                    // The children lose the gesture (no click, no scroll) once the pull starts.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling != NONE) {
                    float distance = pullDistance(ev);
                    label(pulling).show(distance >= THRESHOLD ? Label.RELEASE : Label.PULL, distance);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling == NONE) {
                    startPulling(ev);
                }
                if (pulling != NONE) {
                    int which = pulling;
                    float distance = pullDistance(ev);
                    pulling = NONE;
                    if (distance >= THRESHOLD) {
                        startRefreshing(which);
                    } else {
                        label(which).show(Label.PULL, 0);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pulling != NONE) {
                    label(pulling).show(Label.PULL, 0);
                    pulling = NONE;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Decides from the drag direction whether a pull starts; the mode and the scroll position allow it or not. */
    private boolean startPulling(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (dy > SLOP && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && isReadyForPullStart()) {
            pulling = START;
        } else if (dy < -SLOP && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && isReadyForPullEnd()) {
            pulling = END;
        }
        return pulling != NONE;
    }

    private float pullDistance(MotionEvent ev) {
        float dy = ev.getY() - downY;
        return pulling == END ? -dy : dy;
    }

    private Label label(int which) {
        return which == END ? endLabel : startLabel;
    }

    private void startRefreshing(int which) {
        refreshing = true;
        label(which).show(Label.REFRESHING, 0);
        if (onRefreshListener != null) {
            if (which == START) {
                onRefreshListener.onPullDownToRefresh(this);
            } else {
                onRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /** A label row: its TextView and its three texts. */
    static class Label {
        static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

        final TextView view;
        private final CharSequence[] texts;
        private final int padding;
        private int state = PULL;

        Label(Context context, CharSequence pull, CharSequence release, CharSequence refreshing) {
            texts = new CharSequence[]{pull, release, refreshing};
            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setTextColor(0xff888888);
            view.setPadding(padding, padding, padding, padding);
            view.setText(pull);
        }

        void setText(int forState, CharSequence text) {
            texts[forState] = text;
            if (state == forState) {
                view.setText(text);
            }
        }

        /** Shows the state's text; the row grows by half the pull distance while pulled. */
        void show(int newState, float distance) {
            state = newState;
            view.setText(texts[newState]);
            int extra = (int) Math.max(0, distance / 2);
            view.setPadding(padding, padding + extra, padding, padding + extra);
        }
    }
}
