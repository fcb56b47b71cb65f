/*
 * A plain record of a chat connection: number, host, port, URL and time.
 */
package kr.co.tordevex.myphonecctv.server.chat;

public class clsChatConnect {
    public int nNo = 0;
    public String host = "";
    public String port = "";
    public String url = "";
    public long date = 0;
}
