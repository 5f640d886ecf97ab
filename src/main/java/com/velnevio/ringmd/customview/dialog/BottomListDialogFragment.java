/*
 * Shows a bottom sheet listing the strings given to newInstance and reports the tapped row's index
 * to a listener before closing itself. The strings travel through the fragment arguments and are
 * read back in onViewCreated, where the inflated root is wired to an adapter that reads the shared
 * mItems array. The listener is set through setListener and cleared in onDetach. A tap while no
 * listener is set does nothing, and the sheet stays open.
 */
package com.velnevio.ringmd.customview.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.velnevio.ringmd.evideodoc.R;

public class BottomListDialogFragment extends BottomSheetDialogFragment {

    private BottomDialogSelectedItemListener mListener;

    private static final String ARG_ITEM = "items";

    private String[] mItems;

    /**
     * The items go into the arguments bundle so the fragment can be recreated with them, but the
     * listener is not stored there and has to be set again on a recreated instance.
     */
    public static BottomListDialogFragment newInstance(String[] optionsItems) {
        final BottomListDialogFragment fragment = new BottomListDialogFragment();
        final Bundle args = new Bundle();
        args.putStringArray(ARG_ITEM, optionsItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root of this layout is cast to RecyclerView in onViewCreated, so the layout's top
        // element must be a RecyclerView.
        return inflater.inflate(R.layout.fragment_bottom_list_dialog, container, false);
    }

    @Override
    public void onDetach() {
        // Once detached, the fragment keeps no reference to the listener, and taps are ignored
        // until setListener is called again.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This assumes the arguments exist, as they do for instances built by newInstance.
        mItems = getArguments().getStringArray(ARG_ITEM);
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new BottomAdapter());
    }

    public void setListener(BottomDialogSelectedItemListener listener) {
        this.mListener = listener;
    }

    public interface BottomDialogSelectedItemListener{
        void onBottomClicked(int item);
    }

    private class BottomAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.text.setText(mItems[position]);
            // The else branch is needed because holders are recycled: a holder that last showed
            // the final row can be rebound to a middle row and must show its divider again. With
            // three items, only position 2 hides it.
            if(position == getItemCount()-1) holder.divider.setVisibility(View.GONE);
            else holder.divider.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // A null array, such as one passed as null to newInstance, gives an empty list.
            return mItems != null ? mItems.length : 0;
        }

    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        final TextView text;
        View divider;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_bottom_list_dialog_item, parent, false));
            text = itemView.findViewById(R.id.text);
            divider = itemView.findViewById(R.id.divider);

            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mListener) {
                        // Notify the listener that an item has been selected.
                        mListener.onBottomClicked(getAdapterPosition());
                        // The sheet closes only after the listener has received the position.
                        dismiss();
                    }
                }
            });
        }
    }
}
