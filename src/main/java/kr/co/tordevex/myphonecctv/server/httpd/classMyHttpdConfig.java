/*
 * Holds the HTTP server settings. MyHttpdUtils saves and loads only the @Expose fields as JSON,
 * while the address and URL fields are filled at run time from the network and never stored.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import com.google.gson.annotations.Expose;

public class classMyHttpdConfig {

    @Expose
    public boolean                  is_user_config          = false;
    @Expose
    public boolean                  is_viewallfiles         = false;

    @Expose
    public String                   http_port               = "";
    @Expose
    public String                   php_port                = "";
    @Expose
    public String                   file_path               = "";
    @Expose
    public String                   file_root               = "";

    /**
     * These fields are not persisted; MyHttpdUtils fills them from the Wi-Fi info and the port.
     */
    public  String                  local_ip                = "";
    public  String                  public_ip               = "";
    public  String                  local_http              = "";
    public  String                  public_http             = "";

    public classMyHttpdConfig() {
        reset();
    }

    /**
     * Restores the defaults, including ports 8080 and 8090, but leaves file_path and file_root
     * untouched.
     */
    public void reset() {

        is_user_config          = false;
        is_viewallfiles         = false;

        http_port               = "8080";
        php_port                = "8090";

        local_ip                = "";
        public_ip               = "";
        local_http              = "";
        public_http             = "";
    }
}
