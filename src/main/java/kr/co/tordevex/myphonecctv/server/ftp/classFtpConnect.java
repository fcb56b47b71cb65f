/*
 * Mutable holder for one entry's host, port, user, pw, url, buffer and encode fields, starting as
 * empty strings, false and zero.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

public class classFtpConnect {
    public int nNo = 0;
    public String host = "";
    public String port = "";
    public String user = "";
    public String pw = "";
    public String url = "";
    public String buffer = "";
    public String encode = "";
    public boolean isAnonymous = false;
    public long date = 0;
}
