/*
 * Stand-in for the WordPress Android editor (org.wordpress.android.editor), which no registry
 * serves: the base of an HTML editor fragment, with only the members SimpleEditorFragment
 * overrides.
 */
package org.wordpress.android.editor;

import android.app.Fragment;
import android.text.Spanned;

import lib.util.media.Gallery;
import lib.util.media.MediaFile;

public abstract class EditorFragmentAbstract extends Fragment {

    public abstract void setTitle(CharSequence text);

    public abstract void setContent(CharSequence text);

    public abstract CharSequence getTitle();

    public abstract CharSequence getContent();

    public abstract Spanned getSpannedContent();

    public abstract void setTitlePlaceholder(CharSequence hintText);

    public abstract void setContentPlaceholder(CharSequence hintText);

    public abstract void appendMediaFile(MediaFile mediaFile, String imageUrl);

    public abstract void appendGallery(Gallery gallery);

    public abstract boolean hasFailedMediaUploads();
}
