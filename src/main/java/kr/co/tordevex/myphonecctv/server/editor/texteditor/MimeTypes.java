/*
 * Defines four public constant arrays that sort extensions into plain text, source and data
 * formats, HTML, and Markdown; no extension appears in more than one of them.
 */
package kr.co.tordevex.myphonecctv.server.editor.texteditor;

/**
 * File extensions (lower case, without the dot) that open in MyEditorActivity.
 */
public class MimeTypes {
    public static final String[] MIME_TEXT = new String[] {"txt", "text", "log", "conf", "cfg", "ini", "csv", "properties", "dat", "htaccess"};
    public static final String[] MIME_CODE = new String[] {"php", "inc", "js", "json", "css", "xml", "java", "c", "cpp", "h", "py", "sh", "sql", "kt"};
    public static final String[] MIME_HTML = new String[] {"html", "htm", "xhtml", "shtml"};
    public static final String[] MIME_MARKDOWN = new String[] {"md", "markdown"};
}
