/*
 * Describes a file by name, size, types, storage path and image variants, and picks a drawable
 * icon from its content type.
 */
package com.velnevio.ringmd.datamodel.model;

import android.text.TextUtils;

import com.velnevio.ringmd.evideodoc.R;

public class RingFile {
    private int id;
    private int file_size;
    private String file_name;
    private String content_type;
    private String file_type;
    private String path;
    private String thumb;
    private String preview;
    private String title;

    public String getContentType() {
        return content_type;
    }

    public String getDisplayName() {
        // Shows the title when it is non-empty, else the file name, which may itself be null.
        return !TextUtils.isEmpty(title) ? title : file_name;
    }

    public String getFileName() {
        return file_name;
    }

    public int getFileSize() {
        return file_size;
    }

    public String getFileType() {
        return file_type;
    }

    public int getIconResource() {
        // Substring checks run in order and the first match wins: a type ending in
        // wordprocessingml.document gives the document icon, application/pdf the PDF icon,
        // application/zip the zip icon, image/png the generic icon; the content type must be set
        // before calling.
        if (getContentType().contains("document")) {
            return R.drawable.ic_doc_fileform;
        }
        if (getContentType().contains("pdf")) {
            return R.drawable.ic_pdf_fileform;
        }
        if (getContentType().contains("zip")) {
            return R.drawable.ic_zip_fileform;
        }

        return R.drawable.ic_other_fileform;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getPreview() {
        return preview;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public void setContentType(String contentType) {
        content_type = contentType;
    }

    public void setFileName(String fileName) {
        file_name = fileName;
    }

    public void setFileSize(int fileSize) {
        file_size = fileSize;
    }

    public void setFileType(String fileType) {
        file_type = fileType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
