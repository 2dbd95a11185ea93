package grant.opus.to.mp3.model;

/**
 * One finished conversion as stored in MediaDB: a file path (legacy) or a document URI string.
 */
public class Media {
    public long MEDIA_ID = -1;
    public String MEDIA_FILE_PATH = null;
}
