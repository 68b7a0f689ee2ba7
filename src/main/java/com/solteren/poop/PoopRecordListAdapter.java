/*
 * Backs a list view with PoopRecord objects in the order they were added. Each row shows the
 * record's time and memo, a colored dot, a shape image and a row of stars for the amount. Shape
 * images are resolved once, in the constructor, from the poop_shape array.
 */
package com.solteren.poop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PoopRecordListAdapter extends BaseAdapter {

    private List<PoopRecord> mItems;
    private LayoutInflater mInflater;
    private int[] mShapes;

    public PoopRecordListAdapter(Context context){

        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<PoopRecord>();

        TypedArray tArr = context.getResources().obtainTypedArray(R.array.poop_shape);
        mShapes = new int[tArr.length()];

        for (int i = 0; i < mShapes.length; i++){
            // Entries that are not resource references fall back to pp_unknown.
            mShapes[i] = tArr.getResourceId(i, R.drawable.pp_unknown);
        }

        tArr.recycle();
    }

    @Override
    public int getCount() {

        return mItems.size();
    }

    @Override
    public Object getItem(int position) {

        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Returns the record's db_id, so the id a list reports for a row is the database row id.
        return mItems.get(position).getDb_id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.poop_item, null, false);
        TextView tv_time = (TextView)view.findViewById(R.id.textView_time);
        TextView tv_memo = (TextView)view.findViewById(R.id.textView_memo);
        TextView tv_amount = (TextView)view.findViewById(R.id.textView_amount);
        ImageView iv_color = (ImageView)view.findViewById(R.id.imageView_color);
        ImageView iv_shape = (ImageView)view.findViewById(R.id.imageView_shape);

        tv_time.setText(mItems.get(position).getTime());
        tv_memo.setText(mItems.get(position).getMemo());

        int color = mItems.get(position).getColor();
	    // Converts 18 dp to pixels for the screen density; at a density of 2.0 the dot is 36 px
	    // square.
	    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, view.getResources().getDisplayMetrics());

        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.setIntrinsicHeight(size);
        sd.setIntrinsicWidth(size);
        sd.getPaint().setColor(color);
        iv_color.setImageDrawable(sd);

        int shape = mItems.get(position).getShape();
        // The stored shape is used as an index into mShapes, so it must lie within the poop_shape
        // array.
        iv_shape.setImageResource(mShapes[shape]);


        String str_amount = "";
        // Adds one filled star per unit of amount: 3 gives three stars, and 0 leaves the view
        // empty.
        for(int i = 0; i < mItems.get(position).getAmount(); i++){
            str_amount += "\u2605";
        }
        tv_amount.setText(str_amount);

        return view;
    }

    /**
     * Neither add nor clear calls notifyDataSetChanged, so the caller must call it after changing
     * the items.
     */
    public void add(PoopRecord pr){

        mItems.add(pr);
    }

    public void clear(){

        mItems.clear();
    }

}
