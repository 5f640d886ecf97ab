package lib.util.media;

/**
 * A media file that an editor can be asked to append; the text-only editor takes none.
 */
public class MediaFile {
}
