/*
 * Writes a php.ini under the httpd root and brings up the native PHP FastCGI server on a dedicated
 * thread, reporting the outcome to an optional receiver. init() starts the thread. run() reads the
 * port and ini path from the httpd config, calls createPhpini(), then the native init, and only
 * when init returns 1 goes on to the native start call. stopThread() is a separate entry point
 * that runs on its caller's thread and only asks the native side to stop. The static
 * library-loaded flag in FFmpegServer gates all three native calls, so when the library is absent
 * nothing native runs and run() reports failure.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.videolan.libvlc.FFmpegServer;

/**
 * Runs PHP FastCGI server setup on its own thread and reports progress through an optional
 * ResultReceiver. It sends 100 when init succeeded and the start call is about to run, and 101
 * once that call returns. It sends -100 when the library is not loaded, php.ini can't be written
 * or init does not return 1.
 */
public class FFPhpcgiServer extends Thread
{
    /**
     * Set by the creator and may be null, so each send below is guarded. It is final and assigned
     * before start(), so the new thread sees it without extra synchronization.
     */
    private final ResultReceiver m_resultReceiver;

    /**
     * Only stores the receiver. No thread runs and no file is written until init() is called.
     */
    public FFPhpcgiServer(ResultReceiver resultReceiver)
	{
        m_resultReceiver = resultReceiver;
	}
	
	/**
	 * Starts the thread so run() executes off the caller's thread. A Thread can be started only
	 * once, so a second init() on the same instance throws IllegalThreadStateException;
	 * FFPhpcgiService creates a fresh instance for each start instead.
	 */
	public void init() 
	{
        start();
	}

    /**
     * Runs the whole startup sequence on this thread: config, ini file, native init, then, on
     * success, the native start call between the 100 and 101 reports. Nothing in run() catches
     * exceptions, so one thrown by the config lookups, createPhpini or a native call ends the
     * thread with no code sent.
     */
    @Override
	public void run() 
	{
    	int res = 0;
        // The flag is checked before any native call, so with the library not loaded res keeps its
        // initial 0.
        if(FFmpegServer.m_isLibLoad) {
            // The port is the php_port text from the httpd config, converted by Utils.parseInt;
            // whatever integer that returns is handed to the native init unchanged.
            int phpport = Utils.parseInt(MyHttpdUtils.getHttpdServerConfig().php_port);
            // The ini sits directly in the httpd root: a root R gives R/php.ini, and createPhpini
            // writes the same R into the paths inside the file.
            String phpini_path = String.format("%s/php.ini", MyHttpdUtils.getRootPath());
            // php.ini has to be on disk before the init call, because that call is given its path.
            // If it can't be written, init is not called and res stays 0.
            if(createPhpini(phpini_path))
                res = FFmpegServer.FFPhpfpmServerInit(phpport, phpini_path);
        }

		// Only a return of exactly 1 counts as success. The 0 left by a missing library or an
		// unwritten php.ini and any other init result are reported as -100.
		if(res == 1) {
			// 100 goes out before the start call, so the receiver learns that init succeeded while
			// that call may still be running on this thread.
			if(m_resultReceiver != null) {
				m_resultReceiver.send(100, null);
			}
            // The start call is gated by the same library flag as init, so it is reached only with
            // the library loaded.
            if (FFmpegServer.m_isLibLoad) {
                // This thread stays in the native start call until it returns. Only then does
                // run() go on to send 101 and finish.
                FFmpegServer.FFPhpfpmServerStart();
            }
			// After 101, run() ends and the thread becomes TERMINATED, which FFPhpcgiService
			// treats as no server running.
			if(m_resultReceiver != null) {
				m_resultReceiver.send(101, null);
			}
		}
		else {
			// -100 is the only failure code, so the receiver gets the same value for a missing
			// library, an unwritten ini and any init result other than 1.
			if(m_resultReceiver != null) {
				m_resultReceiver.send(-100, null);
			}
		}
	}
    
    /**
     * Asks the native server to stop, on the caller's thread rather than this one. It does not
     * interrupt or join this thread and changes no field here, so run() sends 101 only once the
     * native start call returns. With the library not loaded it does nothing.
     */
    public void stopThread()
    {
        if(FFmpegServer.m_isLibLoad) {
            FFmpegServer.FFPhpfpmServerStop(20);
        }
    }

    /**
     * Makes sure a php.ini exists at path and returns whether run() may go on to the native init.
     * An existing file is kept only when the config marks it as user-managed (is_user_config);
     * otherwise the file is rewritten from the template below, so manual edits survive only while
     * that flag is set. Returns false only when opening, writing or closing the stream throws an
     * Exception.
     */
    private boolean createPhpini(String path)
    {
        // The root is read once and fills all five %s placeholders, so every path in the file
        // points under the same root.
        final String _root_realpath = MyHttpdUtils.getRootPath();
        File pfile = new File(path);
        // Both conditions are needed to keep the file: a missing file is always written, and an
        // existing one is overwritten whenever is_user_config is false.
        if(pfile != null && pfile.exists() == true && MyHttpdUtils.getHttpdServerConfig().is_user_config == true)
            return true;

        // String.format fills the five %s placeholders in order. doc_root becomes root/www, and
        // sys_temp_dir, upload_tmp_dir, session.save_path and soap.wsdl_cache_dir become
        // root/upload; with root R the line reads doc_root ="R/www". A literal percent sign must
        // be written as %%, as in the upload_progress.freq line, which comes out as 1%. A bare %
        // or a new %s without a matching argument makes format throw here, before the try, so the
        // exception leaves createPhpini instead of returning false.
        String contents = String.format(
                "[PHP]\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;;;;\n" +
                        "; Language Options ;\n" +
                        ";;;;;;;;;;;;;;;;;;;;\n" +
                        "engine = On\n" +
                        "short_open_tag = On\n" +
                        "precision = 14\n" +
                        "output_buffering = 4096\n" +
                        ";output_handler =\n" +
                        ";url_rewriter.tags\n" +
                        ";url_rewriter.hosts\n" +
                        "zlib.output_compression = Off\n" +
                        ";zlib.output_compression_level = -1\n" +
                        ";zlib.output_handler =\n" +
                        "implicit_flush = Off\n" +
                        "unserialize_callback_func =\n" +
                        ";unserialize_max_depth = 4096\n" +
                        "serialize_precision = -1\n" +
                        ";open_basedir =\n" +
                        "disable_functions =\n" +
                        "disable_classes =\n" +
                        ";highlight.string  = #DD0000\n" +
                        ";highlight.comment = #FF9900\n" +
                        ";highlight.keyword = #007700\n" +
                        ";highlight.default = #0000BB\n" +
                        ";highlight.html    = #000000\n" +
                        ";ignore_user_abort = On\n" +
                        ";realpath_cache_size = 4096k\n" +
                        ";realpath_cache_ttl = 120\n" +
                        "zend.enable_gc = On\n" +
                        ";zend.multibyte = Off\n" +
                        ";zend.script_encoding =\n" +
                        "zend.exception_ignore_args = On\n" +
                        "zend.exception_string_param_max_len = 0\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;\n" +
                        "; Miscellaneous ;\n" +
                        ";;;;;;;;;;;;;;;;;\n" +
                        "expose_php = On\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;;;\n" +
                        "; Resource Limits ;\n" +
                        ";;;;;;;;;;;;;;;;;;;\n" +
                        "max_execution_time = 30\n" +
                        "max_input_time = 60\n" +
                        ";max_input_nesting_level = 64\n" +
                        ";max_input_vars = 1000\n" +
                        "memory_limit = 128M\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;\n" +
                        "; Error handling and logging ;\n" +
                        ";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;\n" +
                        "error_reporting = E_ALL & ~E_DEPRECATED & ~E_STRICT\n" +
                        "display_errors = On\n" +
                        "display_startup_errors = Off\n" +
                        "log_errors = On\n" +
                        "ignore_repeated_errors = Off\n" +
                        "ignore_repeated_source = Off\n" +
                        "report_memleaks = On\n" +
                        ";report_zend_debug = 0\n" +
                        ";xmlrpc_errors = 0\n" +
                        ";xmlrpc_error_number = 0\n" +
                        ";html_errors = On\n" +
                        ";docref_root = \"/phpmanual/\"\n" +
                        ";docref_ext = .html\n" +
                        ";error_prepend_string = \"<span style='color: #ff0000'>\"\n" +
                        ";error_append_string = \"</span>\"\n" +
                        ";error_log = php_errors.log\n" +
                        "; Log errors to syslog (Event Log on Windows).\n" +
                        ";error_log = syslog\n" +
                        ";syslog.ident = php\n" +
                        ";syslog.facility = user\n" +
                        ";syslog.filter = ascii\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;\n" +
                        "; Data Handling ;\n" +
                        ";;;;;;;;;;;;;;;;;\n" +
                        ";arg_separator.output = \"&amp;\"\n" +
                        ";arg_separator.input = \";&\"\n" +
                        "variables_order = \"GPCS\"\n" +
                        "request_order = \"GP\"\n" +
                        "register_argc_argv = Off\n" +
                        "auto_globals_jit = On\n" +
                        "enable_post_data_reading = On\n" +
                        "post_max_size = 12M\n" +
                        "auto_prepend_file =\n" +
                        "auto_append_file =\n" +
                        "default_mimetype = \"text/html\"\n" +
                        "default_charset = \"UTF-8\"\n" +
                        ";internal_encoding =\n" +
                        ";input_encoding =\n" +
                        ";output_encoding =\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;;;;;;;;;\n" +
                        "; Paths and Directories ;\n" +
                        ";;;;;;;;;;;;;;;;;;;;;;;;;\n" +
                        "; UNIX: \"/path1:/path2\"\n" +
                        ";include_path = \".:/php/includes\"\n" +
                        "doc_root =\"%s/www\"\n" +
                        "user_dir =\n" +
                        ";extension_dir = \"./\"\n" +
                        "sys_temp_dir = \"%s/upload\"\n" +
                        "enable_dl = Off\n" +
                        ";cgi.force_redirect = 1\n" +
                        ";cgi.nph = 1\n" +
                        ";cgi.redirect_status_env =\n" +
                        ";cgi.fix_pathinfo=1\n" +
                        ";cgi.discard_path=1\n" +
                        ";fastcgi.impersonate = 1\n" +
                        ";fastcgi.logging = 0\n" +
                        ";cgi.rfc2616_headers = 0\n" +
                        ";cgi.check_shebang_line=1\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;\n" +
                        "; File Uploads ;\n" +
                        ";;;;;;;;;;;;;;;;\n" +
                        "file_uploads = On\n" +
                        "upload_tmp_dir = \"%s/upload\"\n" +
                        "upload_max_filesize = 12M\n" +
                        "max_file_uploads = 20\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;;\n" +
                        "; Fopen wrappers ;\n" +
                        ";;;;;;;;;;;;;;;;;;\n" +
                        "allow_url_fopen = On\n" +
                        "allow_url_include = Off\n" +
                        ";from=\"john@doe.com\"\n" +
                        ";user_agent=\"PHP\"\n" +
                        "default_socket_timeout = 60\n" +
                        ";auto_detect_line_endings = Off\n" +
                        "\n" +
                        ";;;;;;;;;;;;;;;;;;;\n" +
                        "; Module Settings ;\n" +
                        ";;;;;;;;;;;;;;;;;;;\n" +
                        "[CLI Server]\n" +
                        "cli_server.color = On\n" +
                        "\n" +
                        "[Date]\n" +
                        ";date.timezone =\n" +
                        ";date.default_latitude = 31.7667\n" +
                        ";date.default_longitude = 35.2333\n" +
                        ";date.sunrise_zenith = 90.833333\n" +
                        ";date.sunset_zenith = 90.833333\n" +
                        "\n" +
                        "[filter]\n" +
                        ";filter.default = unsafe_raw\n" +
                        ";filter.default_flags =\n" +
                        "\n" +
                        "[iconv]\n" +
                        ";iconv.input_encoding =\n" +
                        ";iconv.internal_encoding =\n" +
                        ";iconv.output_encoding =\n" +
                        "\n" +
                        "[imap]\n" +
                        ";imap.enable_insecure_rsh=0\n" +
                        "\n" +
                        "[intl]\n" +
                        ";intl.default_locale =\n" +
                        ";intl.error_level = E_WARNING\n" +
                        ";intl.use_exceptions = 0\n" +
                        "\n" +
                        "[sqlite3]\n" +
                        ";sqlite3.extension_dir =\n" +
                        ";sqlite3.defensive = 1\n" +
                        "\n" +
                        "[Pcre]\n" +
                        ";pcre.backtrack_limit=100000\n" +
                        ";pcre.recursion_limit=100000\n" +
                        ";pcre.jit=1\n" +
                        "\n" +
                        "[Pdo]\n" +
                        ";pdo_odbc.connection_pooling=strict\n" +
                        "\n" +
                        "[Pdo_mysql]\n" +
                        "pdo_mysql.default_socket=\n" +
                        "\n" +
                        "[Phar]\n" +
                        ";phar.readonly = On\n" +
                        ";phar.require_hash = On\n" +
                        ";phar.cache_list =\n" +
                        "\n" +
                        "[mail function]\n" +
                        "SMTP = localhost\n" +
                        "smtp_port = 25\n" +
                        "; For Unix only.  You may supply arguments as well (default: \"sendmail -t -i\").\n" +
                        ";sendmail_path =\n" +
                        ";mail.force_extra_parameters =\n" +
                        "mail.add_x_header = Off\n" +
                        ";mail.log = syslog\n" +
                        "\n" +
                        "[ODBC]\n" +
                        ";odbc.default_db    =  Not yet implemented\n" +
                        ";odbc.default_user  =  Not yet implemented\n" +
                        ";odbc.default_pw    =  Not yet implemented\n" +
                        ";odbc.default_cursortype\n" +
                        "odbc.allow_persistent = On\n" +
                        "odbc.check_persistent = On\n" +
                        "odbc.max_persistent = -1\n" +
                        "odbc.max_links = -1\n" +
                        "odbc.defaultlrl = 4096\n" +
                        "odbc.defaultbinmode = 1\n" +
                        "\n" +
                        "[MySQLi]\n" +
                        "mysqli.max_persistent = -1\n" +
                        ";mysqli.allow_local_infile = On\n" +
                        ";mysqli.local_infile_directory =\n" +
                        "mysqli.allow_persistent = On\n" +
                        "mysqli.max_links = -1\n" +
                        "mysqli.default_port = 3306\n" +
                        "mysqli.default_socket =\n" +
                        "mysqli.default_host =\n" +
                        "mysqli.default_user =\n" +
                        "mysqli.default_pw =\n" +
                        "mysqli.reconnect = Off\n" +
                        ";mysqli.rollback_on_cached_plink = Off\n" +
                        "\n" +
                        "[mysqlnd]\n" +
                        "mysqlnd.collect_statistics = On\n" +
                        "mysqlnd.collect_memory_statistics = Off\n" +
                        ";mysqlnd.debug =\n" +
                        ";mysqlnd.log_mask = 0\n" +
                        ";mysqlnd.mempool_default_size = 16000\n" +
                        ";mysqlnd.net_cmd_buffer_size = 2048\n" +
                        ";mysqlnd.net_read_buffer_size = 32768\n" +
                        ";mysqlnd.net_read_timeout = 31536000\n" +
                        ";mysqlnd.sha256_server_public_key =\n" +
                        "\n" +
                        "[OCI8]\n" +
                        ";oci8.privileged_connect = Off\n" +
                        ";oci8.max_persistent = -1\n" +
                        ";oci8.persistent_timeout = -1\n" +
                        ";oci8.ping_interval = 60\n" +
                        ";oci8.connection_class =\n" +
                        ";oci8.events = Off\n" +
                        ";oci8.statement_cache_size = 20\n" +
                        ";oci8.default_prefetch = 100\n" +
                        "; oci8.prefetch_lob_size = 0\n" +
                        ";oci8.old_oci_close_semantics = Off\n" +
                        "\n" +
                        "[PostgreSQL]\n" +
                        "pgsql.allow_persistent = On\n" +
                        "pgsql.auto_reset_persistent = Off\n" +
                        "pgsql.max_persistent = -1\n" +
                        "pgsql.max_links = -1\n" +
                        "pgsql.ignore_notice = 0\n" +
                        "pgsql.log_notice = 0\n" +
                        "\n" +
                        "[bcmath]\n" +
                        "bcmath.scale = 0\n" +
                        "\n" +
                        "[browscap]\n" +
                        ";browscap = extra/browscap.ini\n" +
                        "\n" +
                        "[Session]\n" +
                        "session.save_handler = files\n" +
                        "session.save_path = \"%s/upload\"\n" +
                        "session.use_strict_mode = 0\n" +
                        "session.use_cookies = 1\n" +
                        ";session.cookie_secure =\n" +
                        "session.use_only_cookies = 1\n" +
                        "session.name = PHPSESSID\n" +
                        "session.auto_start = 0\n" +
                        "session.cookie_lifetime = 0\n" +
                        "session.cookie_path = /\n" +
                        "session.cookie_domain =\n" +
                        "session.cookie_httponly = 1\n" +
                        "session.cookie_samesite =\n" +
                        "session.serialize_handler = php\n" +
                        "session.gc_probability = 1\n" +
                        "session.gc_divisor = 1000\n" +
                        "session.gc_maxlifetime = 1440\n" +
                        "session.referer_check =\n" +
                        "session.cache_limiter = nocache\n" +
                        "session.cache_expire = 180\n" +
                        "session.use_trans_sid = 0\n" +
                        "session.sid_length = 26\n" +
                        "session.trans_sid_tags = \"a=href,area=href,frame=src,form=\"\n" +
                        ";session.trans_sid_hosts=\"\"\n" +
                        "session.sid_bits_per_character = 5\n" +
                        ";session.upload_progress.enabled = On\n" +
                        ";session.upload_progress.cleanup = On\n" +
                        ";session.upload_progress.prefix = \"upload_progress_\"\n" +
                        ";session.upload_progress.name = \"PHP_SESSION_UPLOAD_PROGRESS\"\n" +
                        ";session.upload_progress.freq =  \"1%%\"\n" +
                        ";session.upload_progress.min_freq = \"1\"\n" +
                        ";session.lazy_write = On\n" +
                        "\n" +
                        "[Assertion]\n" +
                        "zend.assertions = -1\n" +
                        ";assert.active = On\n" +
                        ";assert.exception = On\n" +
                        ";assert.warning = On\n" +
                        ";assert.bail = Off\n" +
                        ";assert.callback = 0\n" +
                        "\n" +
                        "[COM]\n" +
                        ";com.typelib_file =\n" +
                        ";com.allow_dcom = true\n" +
                        ";com.autoregister_typelib = true\n" +
                        ";com.autoregister_casesensitive = false\n" +
                        ";com.autoregister_verbose = true\n" +
                        ";com.code_page=\n" +
                        ";com.dotnet_version=\n" +
                        "\n" +
                        "[mbstring]\n" +
                        ";mbstring.language = Neutral\n" +
                        ";mbstring.internal_encoding =\n" +
                        ";mbstring.http_input =\n" +
                        ";mbstring.http_output =\n" +
                        ";mbstring.encoding_translation = Off\n" +
                        ";mbstring.detect_order = auto\n" +
                        ";mbstring.substitute_character = none\n" +
                        ";mbstring.strict_detection = Off\n" +
                        ";mbstring.http_output_conv_mimetypes=\n" +
                        ";mbstring.regex_stack_limit=100000\n" +
                        ";mbstring.regex_retry_limit=1000000\n" +
                        "\n" +
                        "[gd]\n" +
                        ";gd.jpeg_ignore_warning = 1\n" +
                        "\n" +
                        "[exif]\n" +
                        ";exif.encode_unicode = ISO-8859-15\n" +
                        ";exif.decode_unicode_motorola = UCS-2BE\n" +
                        ";exif.decode_unicode_intel    = UCS-2LE\n" +
                        ";exif.encode_jis =\n" +
                        ";exif.decode_jis_motorola = JIS\n" +
                        ";exif.decode_jis_intel    = JIS\n" +
                        "\n" +
                        "[Tidy]\n" +
                        ";tidy.default_config = /usr/local/lib/php/default.tcfg\n" +
                        "tidy.clean_output = Off\n" +
                        "\n" +
                        "[soap]\n" +
                        "soap.wsdl_cache_enabled=1\n" +
                        "soap.wsdl_cache_dir=\"%s/upload\"\n" +
                        "soap.wsdl_cache_ttl=86400\n" +
                        "soap.wsdl_cache_limit = 5\n" +
                        "\n" +
                        "[sysvshm]\n" +
                        ";sysvshm.init_mem = 10000\n" +
                        "\n" +
                        "[ldap]\n" +
                        "ldap.max_links = -1\n" +
                        "\n" +
                        "[dba]\n" +
                        ";dba.default_handler=\n" +
                        "\n" +
                        "[opcache]\n" +
                        ";opcache.enable=1\n" +
                        ";opcache.enable_cli=0\n" +
                        ";opcache.memory_consumption=128\n" +
                        ";opcache.interned_strings_buffer=8\n" +
                        ";opcache.max_accelerated_files=10000\n" +
                        ";opcache.max_wasted_percentage=5\n" +
                        ";opcache.use_cwd=1\n" +
                        ";opcache.validate_timestamps=1\n" +
                        ";opcache.revalidate_freq=2\n" +
                        ";opcache.revalidate_path=0\n" +
                        ";opcache.save_comments=1\n" +
                        ";opcache.record_warnings=0\n" +
                        ";opcache.enable_file_override=0\n" +
                        ";opcache.optimization_level=0x7FFFBFFF\n" +
                        ";opcache.dups_fix=0\n" +
                        ";opcache.blacklist_filename=\n" +
                        ";opcache.max_file_size=0\n" +
                        ";opcache.consistency_checks=0\n" +
                        ";opcache.force_restart_timeout=180\n" +
                        ";opcache.error_log=\n" +
                        ";opcache.log_verbosity_level=1\n" +
                        ";opcache.preferred_memory_model=\n" +
                        ";opcache.protect_memory=0\n" +
                        ";opcache.restrict_api=\n" +
                        ";opcache.mmap_base=\n" +
                        ";opcache.cache_id=\n" +
                        ";opcache.file_cache=\n" +
                        ";opcache.file_cache_only=0\n" +
                        ";opcache.file_cache_consistency_checks=1\n" +
                        ";opcache.file_cache_fallback=1\n" +
                        ";opcache.huge_code_pages=1\n" +
                        ";opcache.validate_permission=0\n" +
                        ";opcache.validate_root=0\n" +
                        ";opcache.opt_debug_level=0\n" +
                        ";opcache.preload=\n" +
                        ";opcache.preload_user=\n" +
                        ";opcache.file_update_protection=2\n" +
                        ";opcache.lockfile_path=/tmp\n" +
                        "\n" +
                        "[curl]\n" +
                        ";curl.cainfo =\n" +
                        "\n" +
                        "[openssl]\n" +
                        ";openssl.cafile=\n" +
                        ";openssl.capath=\n" +
                        "[ffi]\n" +
                        "ffi.enable=true\n",
                _root_realpath,
                _root_realpath,
                _root_realpath,
                _root_realpath,
                _root_realpath);

        // Declared outside the try so both catch blocks can close a stream that was opened before
        // the failure.
        FileOutputStream fos = null;
        try{
            // Opening without append truncates an existing file, so from here on the old contents
            // are gone. A missing parent directory makes this throw FileNotFoundException, which
            // ends in a false return.
            fos = new FileOutputStream(pfile);
            // The whole file goes out in one write, using the platform default charset to encode
            // the template.
            fos.write(contents.getBytes());
            // Closed inside the try, so a close that throws also lands in the first catch, which
            // tries to close once more and returns false.
            fos.close();
            return true;
        }catch(Exception e){
            // A failed write ends here and is reported as false, so run() does not call
            // FFPhpfpmServerInit on whatever the file now holds.
            if (fos != null) {
                // Errors from this second close are swallowed so the false return below still
                // happens.
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
            // Whatever part of the file was already written stays on disk. The next run rewrites
            // it, unless is_user_config is set, in which case it is kept as is.
            return false;
        }catch(Throwable t){
            // Throwables that are not Exceptions, such as an OutOfMemoryError while encoding or
            // writing, still get the stream closed before they leave.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
            // Rethrown rather than turned into false, so it escapes run() and ends the thread
            // without any code sent to the receiver. No throws clause is needed because every
            // checked exception was already caught above.
            throw t;
        }
    }
}
