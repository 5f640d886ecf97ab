package app.listener;

/**
 * Set up a callback to be invoked when a task is downloading/uploading.
 *
 */
public interface ProgressListener
{
    /**
     * Called when the progress of a file transfer changes.
     *
     * @param percentage how much of the file has been uploaded/downloaded
     */
    void onProgress(int percentage);
}
