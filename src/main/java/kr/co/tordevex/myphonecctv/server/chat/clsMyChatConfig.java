/*
 * Chat server settings shared by the settings dialog. The fields marked @Expose are the saved
 * ones; the IP and chat URL fields are rebuilt while the app runs.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import com.google.gson.annotations.Expose;

public class clsMyChatConfig {
    @Expose
    public String chat_port;
    @Expose
    public String chat_nick;
    @Expose
    public String chat_crypto;
    @Expose
    public int chat_crypto_length;
    @Expose
    public byte[] chat_profile;

    public String local_ip;
    public String public_ip;
    public String local_chat;
    public String public_chat;
    @Expose
    public String file_path = "";
    @Expose
    public String file_root = "";

    public clsMyChatConfig(){
        reset();
    }

    /**
     * Restores defaults: port "10000", nickname "guest", no key with length 10, no profile, and
     * empty addresses. file_path and file_root are not reset.
     */
    public void reset(){
        chat_port = "10000";
        chat_nick = "guest";
        chat_crypto = "";
        chat_crypto_length = 10;
        chat_profile = null;

        local_ip = "";
        public_ip = "";
        local_chat = "";
        public_chat = "";
    }
}
