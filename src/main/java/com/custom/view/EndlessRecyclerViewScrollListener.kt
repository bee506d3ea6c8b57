/*
 * Scroll listener that asks a subclass for the next page when the list nears its end. On each
 * scroll it reads the last visible position from the layout manager it was built with and compares
 * the item count with the count seen at the last load. It calls onLoadMore once per page and
 * blocks further calls until the item count grows. A drop in the item count resets paging to the
 * starting page.
 */
package com.custom.view

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener {
    private var visibleThreshold = 20
    private var currentPage = 1
    private var previousTotalItemCount = 0

    private var loading = false
    private var startingPageIndex = 0

    private lateinit var  layoutManager: RecyclerView.LayoutManager

    constructor(layoutManager: LinearLayoutManager) {
        this.layoutManager = layoutManager
    }

    constructor(layoutManager: GridLayoutManager) {
        this.layoutManager = layoutManager
        // For grids the threshold is multiplied by the span count, so 3 columns give 60.
        visibleThreshold *= layoutManager.spanCount
    }

    constructor(layoutManager: StaggeredGridLayoutManager) {
        this.layoutManager = layoutManager
        visibleThreshold *= layoutManager.spanCount
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    /**
     * Returns the largest of the per-span last positions, so [7, 9, 8] gives 9; an empty array
     * gives 0.
     */
    fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            }else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        var lastVisibleItemPosition = 0
        val totalItemCount = layoutManager.itemCount
        if (layoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = (layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null)
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions)
        } else if (layoutManager is LinearLayoutManager) {
            lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        } else if (layoutManager is GridLayoutManager) {
            lastVisibleItemPosition = (layoutManager as GridLayoutManager).findLastVisibleItemPosition()
        }

        // The count shrank, for example because the data was cleared, so paging restarts at
        // startingPageIndex; with an empty list, loading stays set until items arrive.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex
            this.previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                this.loading = true
            }
        }

        // A pending load counts as finished once the item count has grown, and the new count
        // becomes the baseline.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // Fires when the last visible position is within one item of the end: with 40 items,
        // position 39 gives 41 > 40, so the page goes from 1 to 2 and onLoadMore(2, 40) runs.
        if (!loading && lastVisibleItemPosition + 2 > totalItemCount) {
            currentPage++
            onLoadMore(currentPage, totalItemCount)
            // Set after the call so later scroll events do not request the same page again before
            // the count grows.
            loading = true
        }
    }
}
