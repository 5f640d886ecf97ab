/*
 * Shows message attachments as a three-column grid of equal-height cells. Image attachments show a
 * picture and other files show an icon, a name and a formatted size. For an image, a cache file
 * named after the attachment id is used if it exists. Otherwise the thumbnail URL is loaded, and
 * ThumbnailLoadListener hands the bitmap to cacheThumbnail on RequestFacade's executor. That
 * method writes it as a PNG and posts a redisplay from the file, but only if the view is still
 * tagged with the same attachment. Clicking a cell passes its attachment to the listener.
 */
package com.velnevio.ringmd.screens.conversation.adapter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.RequestFacade;
import app.cache.CacheDirs;

import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.conversation.DocumentListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentThumbnailAdapter extends RecyclerView.Adapter<DocumentThumbnailAdapter.ThumbnailViewHolder> {

    /**
     * The value -1 means not measured yet. Both sizes are computed once, in the first
     * onCreateViewHolder, and then reused.
     */
    private int thumbnailMargin = -1;
    private int thumbnailHeight = -1;
    private List<Message.AttachedFile> attachments;
    private DocumentListFragment.OnFileSelectedListener listener;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /**
     * Neither option set uses the loader's memory or disk cache. thumbOptions loads remote
     * thumbnails unscaled with NONE_SAFE, and fileOptions samples local cached files down by
     * powers of two.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions thumbOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions fileOptions;

    public DocumentThumbnailAdapter(List<Message.AttachedFile> attachments, DocumentListFragment.OnFileSelectedListener listener) {
        this.attachments = attachments;
        this.listener = listener;
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE_SAFE);
        builder.cacheInMemory(false);
        builder.cacheOnDisk(false);
        builder.considerExifParams(true);
        thumbOptions = builder.build();
        builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2);
        builder.cacheInMemory(false);
        builder.cacheOnDisk(false);
        builder.considerExifParams(true);
        fileOptions = builder.build();
    }

    public void setAttachments(List<Message.AttachedFile> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments != null ? attachments.size() : 0;
    }

    public ThumbnailViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if ( thumbnailMargin == -1 ) {
            thumbnailMargin = (int)parent.getContext().getResources()
                    .getDimension(R.dimen.activity_margin_small);
            // The cell height is a third of the parent width minus two margins. Example: width
            // 1000 and margin 20 give (1000 - 40) / 3 = 320.
            thumbnailHeight = (parent.getWidth() - 2 * thumbnailMargin) / 3;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_list_document_thumbnail, parent, false);

        // Assumes the item's layout params are GridLayoutManager params, or the cast throws
        // ClassCastException.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        layoutParams.height = thumbnailHeight;
        view.setLayoutParams(layoutParams);

        return new ThumbnailViewHolder(view);
    }

    public void onBindViewHolder(ThumbnailViewHolder holder, final int position) {
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)
                holder.container.getLayoutParams();

        // Splits two margins' worth of horizontal space so each gap between neighbours equals one
        // margin. Example: with a margin of 30, column 0 gets 20 on its right, column 1 gets 10 on
        // each side, and column 2 gets 20 on its left. Top and bottom margins are kept.
        switch (position % 3) {
            case 0: layoutParams.setMargins(0, layoutParams.topMargin, thumbnailMargin * 2 / 3,
                    layoutParams.bottomMargin); break;
            case 2: layoutParams.setMargins(thumbnailMargin * 2 / 3, layoutParams.topMargin, 0,
                    layoutParams.bottomMargin); break;
            case 1: layoutParams.setMargins(thumbnailMargin / 3, layoutParams.topMargin,
                    thumbnailMargin / 3, layoutParams.bottomMargin); break;
        }

        holder.container.setLayoutParams(layoutParams);

        final Message.AttachedFile attachment = attachments.get(position);
        holder.attachment = attachment;
        // The tag lets the cache callback check whether this view has since been rebound to
        // another attachment.
        holder.thumbnailView.setTag(attachment);
        if (attachment != null) {
            if ( attachment.getContentType() != null && attachment.getContentType().contains("image") ) {
                holder.thumbnailView.setVisibility(View.VISIBLE);
                holder.contentLayout.setVisibility(View.GONE);
                // A placeholder so a recycled view does not keep the previous cell's image while
                // loading.
                holder.thumbnailView.setImageResource(R.drawable.ic_attachment);
                // The cache file is keyed by attachment id. A null path skips the cache and loads
                // from the network.
                String cachePath = CacheDirs.buildCachePath(CacheDirs.ATTACHMENT_IMAGES_FOLDER, Long.toString(attachment.getId()));
                boolean cached = false;
                if (cachePath != null) {
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        imageLoader.displayImage(Uri.fromFile(cacheFile).toString(),
                                holder.thumbnailView, fileOptions);
                        cached = true;
                    }
                }
                // On a cache miss, the thumbnail URL is loaded with a listener that caches the
                // result.
                if ( !cached )
                    imageLoader.displayImage(attachment.getThumb(),
                            holder.thumbnailView, thumbOptions, new ThumbnailLoadListener(attachment));
            }
            else {
                holder.thumbnailView.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(attachment.getIconResource());
                holder.nameText.setText(attachment.getDisplayName());
                holder.sizeText.setText(
                        Formatter.formatFileSize(holder.container.getContext(), attachment.getFileSize()));
            }
        }

        // Reports the attachment captured at bind time, which is passed even when it is null.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onFileSelected(attachment);
            }
        });
    }

    /**
     * A null argument is ignored. Otherwise items are appended, and a list is created first if
     * none exists.
     */
    public void addAttachments(List<Message.AttachedFile> items) {
        if ( items != null ) {
            if ( this.attachments == null ) {
                this.attachments = new ArrayList<>(items.size());
            }
            this.attachments.addAll(items);
        }
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public View container;
        public TextView sizeText;
        public ImageView thumbnailView;
        public ImageView iconView;
        public LinearLayout contentLayout;
        public Message.AttachedFile attachment;

        public ThumbnailViewHolder(View view) {
            super(view);
            container = view;
            nameText = (TextView) view.findViewById(R.id.txt_name);
            sizeText = (TextView) view.findViewById(R.id.txt_size);
            thumbnailView = (ImageView) view.findViewById(R.id.img_full_thumbnail);
            iconView = (ImageView) view.findViewById(R.id.img_icon);
            contentLayout = (LinearLayout) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    /**
     * Runs on the executor thread and ignores a null bitmap. The file is written only when it does
     * not exist yet and createNewFile succeeds, so two loads of the same id produce one write.
     */
    private void cacheThumbnail(ImageView imageView, Message.AttachedFile attach, Bitmap scaledBitmap) {
        if ( scaledBitmap == null )
            return;

        String cachePath = CacheDirs.buildCachePath(CacheDirs.ATTACHMENT_IMAGES_FOLDER, Long.toString(attach.getId()));
        if ( cachePath != null ) {
            File cacheFile = new File(cachePath);
            FileOutputStream fileOutputStream = null;
            try {
                if ( !cacheFile.exists() && cacheFile.createNewFile() ) {
                    fileOutputStream = new FileOutputStream(cacheFile);
                    // Quality 100 has no effect for PNG, which is lossless.
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                    final String cachedUri = Uri.fromFile(cacheFile).toString();
                    // The redisplay is posted to the view's UI thread because this code runs on a
                    // background thread.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update if the view was recycled for a different attachment
                            // while the file was being written.
                            if ( imageView.getTag() == attach )
                                imageLoader.displayImage(cachedUri, imageView, fileOptions);
                        }
                    });
                }
            } catch (IOException ex) {
                Log.e("DocumentsThumbnail", "Write cache error: " + ex.getMessage());
                if ( fileOutputStream != null ) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.e("DocumentsThumbnail", "Close output stream error: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * One instance is created per load, holding the attachment so the finished bitmap can be
     * cached under its id.
     */
    private class ThumbnailLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        private Message.AttachedFile attachment;

        ThumbnailLoadListener(Message.AttachedFile attachment) {
            this.attachment = attachment;
        }

        @Override
        public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
            // Moves the PNG compression and file write off the loader's callback thread.
            RequestFacade.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    cacheThumbnail((ImageView) view, attachment, loadedImage);
                }
            });
        }
    }
}
