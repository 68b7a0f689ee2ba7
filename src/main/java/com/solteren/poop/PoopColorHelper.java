/*
 * Builds a lookup from ARGB color to display name out of the color_map resource. Each entry of
 * that resource is itself a typed array with the name at index 0 and the color at index 1.
 * getInstance builds a new helper on each call, so the resources are read again every time.
 */
package com.solteren.poop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;

public class PoopColorHelper {

    private SparseArray<String> mColorMap;

    private PoopColorHelper(Context context) {

        mColorMap = new SparseArray<>();

        TypedArray array = context.getResources().obtainTypedArray(R.array.color_map);

        for (int i = 0; i < array.length(); i++) {

            int arrId = array.getResourceId(i, 0);
            TypedArray arr = context.getResources().obtainTypedArray(arrId);
            mColorMap.put(arr.getColor(1, 0), arr.getString(0));
            arr.recycle();
        }

        array.recycle();
    }

    public String getPoopColorName(Context src, int poopColor) {

        return mColorMap.get(poopColor);
    }

    /**
     * SparseArray keeps its keys in ascending order, so index-based access follows numeric color
     * order, not the order of the resource entries.
     */
    public int getColorAt(int index) {
        return mColorMap.keyAt(index);
    }

    public String getColorNameAt(int index) {
        return mColorMap.valueAt(index);
    }

    public int getSize() {

        return mColorMap.size();
    }

    public static PoopColorHelper getInstance(Context context) {
        return new PoopColorHelper(context);
    }

}
