/*
 * Maps each adapter position and its item to a view type and a layout id.
 */
package com.brivofen.playtime.thumb.baseadapter;

public interface MultiItemTypeSupport<T>
{
    int getItemViewType(int position, T t);

    int getLayoutId(int position, T t);

    int getViewTypeCount();

}
