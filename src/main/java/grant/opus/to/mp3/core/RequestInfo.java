package grant.opus.to.mp3.core;

/**
 * One queued job: what to do, with which source (a path, or a content URI string), into which format.
 */
public class RequestInfo {
    public enum TYPE {CONVERT, JOIN}

    public enum EXTENSION {MP3}

    public TYPE REQUEST_TYPE;
    public String SRC_FILE_PATH;
    public EXTENSION EXTENSION_TYPE;

    public RequestInfo(TYPE type, String src, EXTENSION extension) {
        REQUEST_TYPE = type;
        SRC_FILE_PATH = src;
        EXTENSION_TYPE = extension;
    }
}
