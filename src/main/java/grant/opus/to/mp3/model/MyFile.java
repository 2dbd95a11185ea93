package grant.opus.to.mp3.model;

/**
 * One scanned file: FILE_URI is what the lists hold (a path on legacy devices, a content URI otherwise).
 */
public class MyFile {
    public String FILE_URI;
    public String FILE_NAME;
    public String FILE_PATH;
    public long FILE_SIZE;
    public long FILE_LAST_MODIFIED;
}
