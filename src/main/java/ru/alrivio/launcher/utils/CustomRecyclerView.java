/*
 * A RecyclerView whose touch handling can be turned off at run time. While enableScrolling is
 * false, both touch hooks return false without calling the superclass, so the list neither scrolls
 * nor consumes gestures. getScrollForRecycler exposes the current vertical scroll offset.
 */
package ru.alrivio.launcher.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {

    public boolean enableScrolling = true;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isScrollingEnabled() {
        return enableScrolling;
    }

    public int getScrollForRecycler() {
        return this.computeVerticalScrollOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        if(isScrollingEnabled()){
            return super.onInterceptTouchEvent(ev);
        }else{
            // Not intercepting leaves touch events with the child views instead of starting a
            // scroll.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isScrollingEnabled()){
            return super.onTouchEvent(ev);
        }else{
            return false;
        }
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }
}
