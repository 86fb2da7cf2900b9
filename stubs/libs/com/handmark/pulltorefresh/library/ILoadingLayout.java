/*
 * Stand-in for the Android-PullToRefresh library's ILoadingLayout: the texts of a pull label.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
