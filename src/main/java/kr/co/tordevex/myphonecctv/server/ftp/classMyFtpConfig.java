/*
 * Settings record for the server: the Gson in MyFtpUtils, built to exclude unannotated fields,
 * stores and restores only the @Expose fields. The constructor runs reset(), so each new or parsed
 * instance starts from fixed defaults.
 */
package kr.co.tordevex.myphonecctv.server.ftp;

import com.google.gson.annotations.Expose;

public class classMyFtpConfig {
    @Expose
    public String ftp_port;
    @Expose
    public String ftp_user;
    @Expose
    public String ftp_password;
    @Expose
    public String max_clients;
    @Expose
    public boolean is_anonymous;
    @Expose
    public boolean is_storage_capacity;
    @Expose
    public String file_path = "";
    @Expose
    public String file_root = "";

    public String www_folder;
    public String local_ip;
    public String public_ip;
    public String local_ftp;
    public String public_ftp;

    public classMyFtpConfig() {
        reset();
    }

    /**
     * Leaves file_path and file_root as they are, so a reset keeps the settings-file location.
     */
    public void reset() {
        ftp_port = "2221";
        ftp_user = "admin";
        ftp_password = "12345678";
        max_clients = "12";
        is_anonymous = false;
        is_storage_capacity = true;

        www_folder = "";
        local_ip = "";
        public_ip = "";
        local_ftp = "";
        public_ftp = "";
    }
}
