package lib.util.media;

/**
 * A gallery of media that an editor can be asked to append; the text-only editor takes none.
 */
public class Gallery {
}
