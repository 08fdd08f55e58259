/*
 * Adapts a list of balance products to balance_row views, putting each product's big text and
 * small text into two TextViews. The list can be replaced through setItemList.
 */
package com.selnevo.factorysun.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.classes.ProductDynamic;

import java.util.List;

/** A row per balance product: its Big and Small texts */
public class PurchaseBalanceAdapter extends BaseAdapter {

    /**
     * Swapped out through setItemList.
     */
    private List<ProductDynamic> itemList;
    private final Context context;

    public PurchaseBalanceAdapter(List<ProductDynamic> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    /**
     * Only replaces the reference, so the caller has to call notifyDataSetChanged after the swap.
     */
    public void setItemList(List<ProductDynamic> itemList) {
        this.itemList = itemList;
    }

    public int getCount() {
        return itemList.size();
    }

    public ProductDynamic getItem(int position) {
        return itemList.get(position);
    }

    /**
     * The position doubles as the ID.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row gets both texts overwritten.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.balance_row, parent, false);
        }
        ProductDynamic product = itemList.get(position);
        ((TextView) view.findViewById(R.id.tvBig)).setText(product.getBig());
        ((TextView) view.findViewById(R.id.tvSmall)).setText(product.getSmall());
        return view;
    }
}
