/*
 * Adapts a list of reader products to product_row views, showing the name, your price and the full
 * price. The two prices get a space and the currency string appended.
 */
package com.selnevo.factorysun.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.classes.ProductSlashMinute;

import java.util.List;

/** A row per reader product: its name, your price and the full price */
public class ProductSlashMinuteListAdapter extends BaseAdapter {

    /**
     * Swapped out through setItemList.
     */
    private List<ProductSlashMinute> itemList;
    private final Context context;

    public ProductSlashMinuteListAdapter(List<ProductSlashMinute> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    /**
     * Only replaces the reference, so the caller has to call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setItemList(List<ProductSlashMinute> itemList) {
        this.itemList = itemList;
    }

    public int getCount() {
        return itemList.size();
    }

    public ProductSlashMinute getItem(int position) {
        return itemList.get(position);
    }

    /**
     * The position doubles as the ID, so IDs stay stable only while the list does.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused and only its texts are overwritten.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.product_row, parent, false);
        }
        ProductSlashMinute product = itemList.get(position);
        // For example, yourPrice "96" is shown as "96 " followed by the currency resource.
        String currency = " " + context.getString(R.string.currency);
        ((TextView) view.findViewById(R.id.tvName)).setText(product.getName());
        ((TextView) view.findViewById(R.id.tvYourPrice)).setText(product.getYourPrice() + currency);
        ((TextView) view.findViewById(R.id.tvFullPrice)).setText(product.getFullPrice() + currency);
        return view;
    }
}
