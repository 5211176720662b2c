/*
 * A RecyclerView that gives up its adapter each time it is detached from a window. The three
 * constructors only pass their arguments to RecyclerView.
 */
package com.mivorio.dev378700.app444886;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
	    super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
	    super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        // The normal detach handling runs first. Passing true to swapAdapter also removes and
        // recycles the views it currently shows.
        super.onDetachedFromWindow();

	    // Drop the adapter once the view is detached from the window.
	    swapAdapter(null, true);
    }
}
