package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * A weak reference, so the manager does not keep a detached RecyclerView alive. It is null while
   * detached, and computeSpanCount then returns the requested count.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;
  protected int spanCount;

  /** Constructor that takes a context and span count */
  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /** {@inheritDoc} */
  @Override
  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);
    this.recyclerViewRef = new WeakReference<RecyclerView>(view);
    super.setSpanCount(computeSpanCount(this.spanCount));
  }

  /** {@inheritDoc} */
  @Override
  public void onDetachedFromWindow(RecyclerView view,
      RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * Compute the number of spans (columns) by looking at the
   * horizontal width available and how it compares to the
   * requested vertical height.
   *
   * @param initialSpanCount  The requested number of columns.
   * @return    spanCount       The number of columns to use.
   */
  protected final int computeSpanCount(int initialSpanCount)
  {
    RecyclerView view = recyclerViewRef.get();
    if (view == null)
    {
      return initialSpanCount;
    }
    // Each call made while the width is still 0 registers another listener. Each listener removes
    // itself after its first layout.
    if (view.getWidth() == 0)
    {
      // Width not known yet,
      // wait until the grid is measured before updating
      ViewTreeObserver vto = view.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(new SpanCountUpdater(view));
      return initialSpanCount;
    }
    
    Context context = view.getContext();
    if (!ScreenUtils.isLandscape(context))
    {
      // Otherwise keep the requested number of columns.
      return initialSpanCount;
    }
    
    int spanCount = initialSpanCount;
    // To maintain square thumbnails, compute number of columns
    // from the number of rows.
    int width = view.getWidth();
    // initialSpanCount must be at least 1, or this divides by zero.
    int requestedThumbHeight = ScreenUtils.getScreenHeight(context)
        / spanCount;
    int possibleThumbHeight = 0;
    int smallestHeightDiff = Integer.MAX_VALUE;
    int lastHeightDiff = Integer.MAX_VALUE;
    // Example: in landscape, a screen height of 1080 and 3 requested columns give a target of 360
    // px. With a width of 1920, 3 to 6 columns give heights 640, 480, 384 and 320, with
    // differences 280, 120, 24 and 40. The difference grows at 6, so 5 columns are used. A tie
    // keeps the smaller count.
    for (int i = 0; i < 9; ++i) // Try up to 8 extra columns.
    {
      possibleThumbHeight = width / (initialSpanCount + i);
      
      int heightDiff = requestedThumbHeight
          - possibleThumbHeight;
      heightDiff = Math.abs(heightDiff);
      if (heightDiff < smallestHeightDiff)
      {
        lastHeightDiff = heightDiff;
        smallestHeightDiff = heightDiff;
        spanCount = initialSpanCount + i;
      }
      else if (heightDiff > lastHeightDiff)
      {
        // The difference grows again; keep the best count found.
        break;
      }
    }

    return spanCount;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    // This keeps the requested count, and recomputations start from it. They apply their own
    // count through super.setSpanCount, so a widened landscape count is never kept here.
    this.spanCount = spanCount;
  }

  /**
   * Listens once for the global layout of the RecyclerView
   * and then updates the span count of its layout manager.
   */
  protected final class SpanCountUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
      private RecyclerView rv;

      public SpanCountUpdater(RecyclerView rv)
      {
          this.rv = rv;
      }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout()
    {
      // The listener removes itself before changing the span count, because setSpanCount requests
      // a new layout that would fire it again. removeOnGlobalLayoutListener exists only from
      // JELLY_BEAN onward.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        rv.getViewTreeObserver()
            .removeGlobalOnLayoutListener(this);
      }
      else
      {
        rv.getViewTreeObserver()
            .removeOnGlobalLayoutListener(this);
      }
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }

}
