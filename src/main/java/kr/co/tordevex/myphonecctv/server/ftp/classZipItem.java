/*
 * Immutable pair of a path and a folder flag, both fixed by the constructor; the flag is a boxed
 * Boolean and may be null.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

public class classZipItem {
    private final String PATH;
    private final Boolean IS_FOLDER;

    public classZipItem(Boolean folder, String path) {
        PATH = path;
        IS_FOLDER = folder;
    }
    public String getPath() {
        return PATH;
    }
    public Boolean isDirectory() {
        return IS_FOLDER;
    }
}
