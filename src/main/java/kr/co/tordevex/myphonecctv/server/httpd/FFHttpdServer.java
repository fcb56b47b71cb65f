/*
 * Runs a native HTTP server on its own thread and reports its progress through an optional
 * ResultReceiver. run writes a config file under the root path from MyHttpdUtils and passes that
 * path to the native init. Only when init returns 1 does run start the server; that start call
 * blocks, and a status is sent before it and after it. init must be called once to launch the
 * thread, and stopThread asks the native side to stop from any other thread. Every native call is
 * made only while FFmpegServer.m_isLibLoad is true.
 */
package kr.co.tordevex.myphonecctv.server.httpd;

import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.videolan.libvlc.FFmpegServer;

/**
==================================== FFHttpdServer CLASS : START ====================================
**/
public class FFHttpdServer extends Thread {

    /**
     * Receives the status codes: 200 after native init succeeds, 201 once the blocking start
     * returns, -200 when the config can't be written, init fails or the library is not loaded. May
     * be null, in which case no status is reported.
     */
    private final ResultReceiver m_resultReceiver;

    /**
     * Only stores the receiver; no thread or native work begins until init is called.
     */
    public FFHttpdServer(ResultReceiver _resultReceiver){
        m_resultReceiver = _resultReceiver;
    }

    /**
     * Thread.start runs run on a new thread; a Thread can be started only once, so a second call
     * throws IllegalThreadStateException and a fresh FFHttpdServer is needed for each start.
     */
    public void init(){
    	start();
    }
    
    @Override
    public void run() {
        // Starts at 0 so that any path that skips the native init (library not loaded, config not
        // written) falls into the -200 branch below.
        int retValue=0;
        // STEP : (1) HTTPD INIT ----------------------//
        if(FFmpegServer.m_isLibLoad){
        	String rootPath=MyHttpdUtils.getRootPath();
            // For a root path "/data/app", this yields "/data/app/lighttpd.conf"; createHttpdConf
            // overwrites that same file each time.
            String configFile=String.format("%s/lighttpd.conf", rootPath);

        	// The config file must be written before init, which is given its path. If it can't
        	// be written, init is not called, retValue stays 0 and -200 is reported.
        	if(createHttpdConf(configFile)){
        		retValue=FFmpegServer.FFHttpdServerInit(configFile);
        	}
        }
        // STEP : (2) HTTPD START -----------------------------//
        if(retValue==1){
        	// Sent before the blocking start, so the caller learns of a successful init while the
        	// server is still running.
        	if(m_resultReceiver!=null) m_resultReceiver.send(200, null);
            // blocks while the server is running
            if(FFmpegServer.m_isLibLoad) FFmpegServer.FFHttpdServerStart();
        	// Reached only after the start call returns, so 201 marks the end of the server run;
        	// if the library flag has turned false since init, start is skipped and 201 follows
        	// 200 at once.
        	if(m_resultReceiver!=null) m_resultReceiver.send(201, null);
        }
        else{ 
        	// Covers every retValue other than 1, including the 0 left when init was never called.
        	if(m_resultReceiver!=null) m_resultReceiver.send(-200, null);
        }
    }

    /**
     * Does not interrupt or join the thread; it only makes the native stop call with the argument
     * 20, and does nothing when the library is not loaded.
     */
    public void stopThread(){
        if(FFmpegServer.m_isLibLoad){
    		FFmpegServer.FFHttpdServerStop(20);
    	}
    }

	/**
	 * Builds the server config text from the root path and the current server settings and writes
	 * it over configFile; returns true only when the write and the first close both succeed.
	 */
	private boolean createHttpdConf(String configFile){
		String rootPath = MyHttpdUtils.getRootPath();
		File nf = new File(configFile);
		// Arguments fill the placeholders in order: rootPath four times for the document root,
		// upload directory, error log and access log, then http_port for the listening port, and
		// local_ip and php_port for the FastCGI backend that handles .php requests. The "" entry
		// at the end of the MIME table maps files with no listed extension to
		// application/octet-stream.
		String conf = String.format(
				"server.document-root = \"%s/www\"\n" +
						"server.upload-dirs = (\"%s/upload\")\n" +
						"server.errorlog = \"%s/lighttpd.log\"\n" +
						"## accesslog module\n" +
						"accesslog.filename = \"%s/access.log\"\n" +
						"\n" +
						"server.port = %s\n" +
						"\n" +
						"fastcgi.server = (\n" +
						"  \".php\" => ((\"host\" => \"%s\", \"port\" => %s))\n" +
						")\n" +
						"\n" +
						"server.modules = (\"mod_access\", \"mod_alias\", \"mod_accesslog\", \"mod_indexfile\", \"mod_dirlisting\", \"mod_cgi\", \"mod_fastcgi\")\n" +
						"\n" +
						"index-file.names = (\"index.php\", \"index.html\", \"index.htm\", \"default.htm\")\n" +
						"\n" +
						"url.access-deny = (\"~\", \".inc\")\n" +
						"\n" +
						"$HTTP[\"url\"] =~ \"\\.pdf$\" {\n" +
						"  server.range-requests = \"disable\"\n" +
						"}\n" +
						"\n" +
						"#dir-listing.activate = \"disable\"\n" +
						"#server.dir-listing = \"disable\"\n" +
						"static-file.exclude-extensions = (\".php\", \".fcgi\")\n" +
						"\n" +
						"##  MimeType handling\n" +
						"## -------------------\n" +
						"##\n" +
						"## Use the \"Content-Type\" extended attribute to obtain mime type if\n" +
						"## possible\n" +
						"##\n" +
						"mimetype.use-xattr = \"disable\"\n" +
						"\n" +
						"##\n" +
						"## mimetype mapping\n" +
						"##\n" +
						"mimetype.assign = (\n" +
						"  \".pdf\"          =>    \"application/pdf\",\n" +
						"  \".sig\"          =>    \"application/pgp-signature\",\n" +
						"  \".spl\"          =>    \"application/futuresplash\",\n" +
						"  \".class\"        =>    \"application/octet-stream\",\n" +
						"  \".ps\"           =>    \"application/postscript\",\n" +
						"  \".torrent\"      =>    \"application/x-bittorrent\",\n" +
						"  \".dvi\"          =>    \"application/x-dvi\",\n" +
						"  \".gz\"           =>    \"application/x-gzip\",\n" +
						"  \".pac\"          =>    \"application/x-ns-proxy-autoconfig\",\n" +
						"  \".swf\"          =>    \"application/x-shockwave-flash\",\n" +
						"  \".tar.gz\"       =>    \"application/x-tgz\",\n" +
						"  \".tgz\"          =>    \"application/x-tgz\",\n" +
						"  \".tar\"          =>    \"application/x-tar\",\n" +
						"  \".zip\"          =>    \"application/zip\",\n" +
						"  \".mp3\"          =>    \"audio/mpeg\",\n" +
						"  \".m3u\"          =>    \"audio/x-mpegurl\",\n" +
						"  \".wma\"          =>    \"audio/x-ms-wma\",\n" +
						"  \".wax\"          =>    \"audio/x-ms-wax\",\n" +
						"  \".ogg\"          =>    \"application/ogg\",\n" +
						"  \".wav\"          =>    \"audio/x-wav\",\n" +
						"  \".gif\"          =>    \"image/gif\",\n" +
						"  \".jpg\"          =>    \"image/jpeg\",\n" +
						"  \".jpeg\"         =>    \"image/jpeg\",\n" +
						"  \".png\"          =>    \"image/png\",\n" +
						"  \".xbm\"          =>    \"image/x-xbitmap\",\n" +
						"  \".xpm\"          =>    \"image/x-xpixmap\",\n" +
						"  \".xwd\"          =>    \"image/x-xwindowdump\",\n" +
						"  \".css\"          =>    \"text/css\",\n" +
						"  \".html\"         =>    \"text/html\",\n" +
						"  \".htm\"          =>    \"text/html\",\n" +
						"  \".js\"           =>    \"text/javascript\",\n" +
						"  \".asc\"          =>    \"text/plain\",\n" +
						"  \".c\"            =>    \"text/plain\",\n" +
						"  \".cpp\"          =>    \"text/plain\",\n" +
						"  \".log\"          =>    \"text/plain\",\n" +
						"  \".conf\"         =>    \"text/plain\",\n" +
						"  \".text\"         =>    \"text/plain\",\n" +
						"  \".txt\"          =>    \"text/plain\",\n" +
						"  \".spec\"         =>    \"text/plain\",\n" +
						"  \".dtd\"          =>    \"text/xml\",\n" +
						"  \".xml\"          =>    \"text/xml\",\n" +
						"  \".mpeg\"         =>    \"video/mpeg\",\n" +
						"  \".mpg\"          =>    \"video/mpeg\",\n" +
						"  \".mov\"          =>    \"video/quicktime\",\n" +
						"  \".qt\"           =>    \"video/quicktime\",\n" +
						"  \".avi\"          =>    \"video/x-msvideo\",\n" +
						"  \".asf\"          =>    \"video/x-ms-asf\",\n" +
						"  \".asx\"          =>    \"video/x-ms-asf\",\n" +
						"  \".wmv\"          =>    \"video/x-ms-wmv\",\n" +
						"  \".bz2\"          =>    \"application/x-bzip\",\n" +
						"  \".tbz\"          =>    \"application/x-bzip-compressed-tar\",\n" +
						"  \".tar.bz2\"      =>    \"application/x-bzip-compressed-tar\",\n" +
						"  \".odt\"          =>    \"application/vnd.oasis.opendocument.text\",\n" +
						"  \".ods\"          =>    \"application/vnd.oasis.opendocument.spreadsheet\",\n" +
						"  \".odp\"          =>    \"application/vnd.oasis.opendocument.presentation\",\n" +
						"  \".odg\"          =>    \"application/vnd.oasis.opendocument.graphics\",\n" +
						"  \".odc\"          =>    \"application/vnd.oasis.opendocument.chart\",\n" +
						"  \".odf\"          =>    \"application/vnd.oasis.opendocument.formula\",\n" +
						"  \".odi\"          =>    \"application/vnd.oasis.opendocument.image\",\n" +
						"  \".odm\"          =>    \"application/vnd.oasis.opendocument.text-master\",\n" +
						"  \".ott\"          =>    \"application/vnd.oasis.opendocument.text-template\",\n" +
						"  \".ots\"          =>    \"application/vnd.oasis.opendocument.spreadsheet-template\",\n" +
						"  \".otp\"          =>    \"application/vnd.oasis.opendocument.presentation-template\",\n" +
						"  \".otg\"          =>    \"application/vnd.oasis.opendocument.graphics-template\",\n" +
						"  \".otc\"          =>    \"application/vnd.oasis.opendocument.chart-template\",\n" +
						"  \".otf\"          =>    \"application/vnd.oasis.opendocument.formula-template\",\n" +
						"  \".oti\"          =>    \"application/vnd.oasis.opendocument.image-template\",\n" +
						"  \".oth\"          =>    \"application/vnd.oasis.opendocument.text-web\",\n" +
						"# make the default mime type application/octet-stream.\n" +
						"  \"\"              =>    \"application/octet-stream\",\n" +
						")",  rootPath, rootPath, rootPath, rootPath, MyHttpdUtils.getHttpdServerConfig().http_port, MyHttpdUtils.getHttpdServerConfig().local_ip, MyHttpdUtils.getHttpdServerConfig().php_port);
		// Declared outside the try so the catch and finally blocks can close it when opening or
		// writing fails partway.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(nf);
			// String.getBytes uses the platform default charset to encode the config text.
			fos.write(conf.getBytes());
			fos.close();
			// The finally block still runs after this return and closes the stream again, which
			// has no effect on an already closed FileOutputStream.
			return true;
		} catch (Exception e) {
			if(fos!=null) { try{ fos.close(); } catch(IOException e2){}}
			// Any failure to open, write or close, such as a missing parent directory, turns into
			// false, and run then skips the native init.
			return false;
		}finally{
			// Runs on both the success and failure paths, so the stream is closed whichever way
			// the method leaves.
			if(fos!=null) { try{ fos.close(); } catch(IOException e2){}}
		}
	}
}
/**
==================================== FFHttpdServer CLASS : END   ====================================
**/
