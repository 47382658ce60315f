/*
 * Lists sub-account ids as strings, one row per id, each with a remove icon. getView reuses rows
 * through a holder kept in the view's tag and binds the text from getItem. Tapping the icon passes
 * the id to the OnSubAccountRemoveListener. setItems replaces the list and refreshes twice: once
 * at once and once on the next message.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavo.smartlife.R;

import java.util.List;

public class SubAccountListAdapter extends BaseAdapter {

    public interface OnSubAccountRemoveListener{
        public void onRemove(String accountId);
    }

    Context context = null;
    List<String> items = null;
    /**
     * Must be set before any remove icon is tapped.
     */
    OnSubAccountRemoveListener listener  = null;

    public SubAccountListAdapter(Context context, List<String> items) {
        this.context  = context;
        this.items = items;
    }

    public void setListener(OnSubAccountRemoveListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items;
        // Told at once, so no layout pass sees the new count unannounced. new Handler() binds to
        // the calling thread's Looper, so setItems must run on a Looper thread. The refresh runs
        // again after the current message.
        notifyDataSetChanged();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the account id string, which getView casts back to String.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position , View view, ViewGroup parent) {
        View rootView = null;
        SubAccountViewHolder holder = null;

        try{
            if(view != null){
                rootView = view;
                // A reused row brings back the holder stored in its tag when it was inflated.
                holder = (SubAccountViewHolder) view.getTag();
            } else {
                rootView = LayoutInflater.from(context).inflate(R.layout.inflater_gateway_child, null);
                holder = new SubAccountViewHolder();
                holder.subAccountName = (TextView) rootView.findViewById(R.id.sub_account);
                holder.removeButton  = (ImageView) rootView.findViewById(R.id.remove_sub_account);
                rootView.setTag(holder);
            }

            holder.subAccountName.setText((String)getItem(position));
            // Rebound on every call so a reused row removes the id at its current position; the id
            // is looked up at tap time from the list held then.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemove((String) getItem(position));
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If inflation or binding throws, this returns whatever rootView holds at that point,
            // which can be null.
            return rootView;
        }
    }

    private class SubAccountViewHolder{
        TextView subAccountName;
        ImageView removeButton;
    }
}
