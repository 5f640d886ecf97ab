/*
 * Lists documents, each row with a name and a send button that passes the bound document to an
 * OnFileSelectedListener. The list may be null, which shows no rows, and addDocuments creates it
 * on demand. Neither setDocuments nor addDocuments notifies observers, so callers must refresh the
 * view themselves.
 */
package com.velnevio.ringmd.screens.conversation.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.conversation.DocumentListFragment;

import java.util.ArrayList;
import java.util.List;

public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.DocumentViewHolder> {

    private List<Document> documents;
    private DocumentListFragment.OnFileSelectedListener listener;

    public DocumentListAdapter(List<Document> documents, DocumentListFragment.OnFileSelectedListener listener) {
        this.documents = documents;
        this.listener = listener;
    }

    /**
     * Replaces the list reference without notifying observers.
     */
    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }

    public DocumentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_listdocuments, parent, false);

        return new DocumentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return documents != null ? documents.size() : 0;
    }

    public void onBindViewHolder(DocumentViewHolder holder, final int position) {
        // Stored on the holder so a later click sends whatever document the holder is bound to at
        // that moment.
        holder.document = documents.get(position);
        holder.nameText.setText(documents.get(position).getDisplayName());
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, clicks are ignored.
                if ( listener != null )
                    listener.onFileSelected(holder.document);
            }
        });
    }

    public class DocumentViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public Button sendButton;
        public Document document;

        public DocumentViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.txt_name);
            sendButton = (Button) v.findViewById(R.id.btn_send);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    /**
     * A null argument is ignored. Otherwise the items are appended to the existing list, which
     * must support addAll, or to a new list if there was none.
     */
    public void addDocuments(List<Document> items) {
        if ( items != null ) {
            if ( this.documents == null ) {
                this.documents = new ArrayList<>(items.size());
            }
            this.documents.addAll(items);
        }
    }
}
