/*
 * Sends JSON-oriented HTTP requests through HttpConn and HttpConnFile and turns the replies into
 * Gson-parsed ProviderResult objects, status codes, header maps or downloaded files. Every request
 * method builds a connection the same way: optional parameters or body, then the Authorization
 * value, then the per-instance extra headers, then the debug flag and timeout. The instance holds
 * shared settings (auth, head, debug, timeout, wellmat) that each call reads at send time. JSON
 * replies go through parse or parse_m, which add the HTTP status to the decoded object. The
 * multi-file upload methods fan out to the single-file overloads on a thread pool and gather the
 * results.
 */
package cc.zuv.android.httpprovider;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.impl.FileResult;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.httpconn.HttpConn;
import cc.zuv.ios.support.httpconn.HttpConnFile;
import cc.zuv.ios.support.httpconn.IHttpConn;
import cc.zuv.ios.support.httpconn.IHttpConnFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the result type each JSON method returns; one instance fixes T, so get, post, put
 * and delete all decode into the same ProviderResult subtype given by clazz.
 */
public class ProviderCaller<T extends ProviderResult> {
	
	/**
	 * Named by the simple class name, so log output shows "ProviderCaller" rather than the fully
	 * qualified name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ProviderCaller.class.getSimpleName());

    /**
     * One Gson instance reused by parse and parse_m for decoding; Gson is thread-safe, which
     * matters because the multi-file uploads call parse from several pool threads at once.
     */
    private Gson parser = new Gson();
    
    /**
     * Passed to each connection's debug(...) call; it does not control this class's own logger
     * output.
     */
    private boolean debug;
    /**
     * Passed unchanged to each connection's timeout(...); every constructor starts it at 2000.
     */
    private int timeout;
    /**
     * When true, parse and parse_m pretty-print the reply before logging it; it never changes
     * which object is returned.
     */
    private boolean wellmat;
    /**
     * Full Authorization header value including its scheme word, for example "Token abc"; null
     * means no Authorization header is sent.
     */
    private String auth;
    /**
     * Extra headers added to every request after Authorization and before Accept and Content-Type;
     * null or empty adds nothing.
     */
    private Map<String, String> head;
    
    /**
     * HTTP redirect status codes that header(...) checks before logging the Location header, plus
     * 200 for success.
     */
    public static final int SC_MULTIPLE_CHOICES = 300;

    public static final int SC_MOVED_PERMANENTLY = 301;

    public static final int SC_MOVED_TEMPORARILY = 302;
    
    public static final int SC_TEMPORARY_REDIRECT = 307;

    public static final int SC_OK = 200;
    
    /**
     * Sets auth to "Token " followed by an empty token, so even this constructor sends an
     * Authorization header.
     */
    public ProviderCaller() {
    	this("", true);
	}
    
    public ProviderCaller(String _token) {
    	this(_token, true);
	}

    /**
     * Uses fixed extra headers and leaves auth null, so no Authorization header goes out unless a
     * set...Auth method is called later.
     */
    public ProviderCaller(Map<String, String> _head) {
        this(_head, true);
    }

    /**
     * Both String constructors route through setTokenAuth, so auth always starts with the "Token "
     * scheme word here.
     */
    public ProviderCaller(String _token, boolean _debug) {
    	this.debug = _debug;
        this.timeout = 2000;
        this.setTokenAuth(_token);
	}

    /**
     * The map is stored by reference, so later changes the caller makes to it show up in
     * subsequent requests.
     */
    public ProviderCaller(Map<String, String> _head, boolean _debug) {
        this.debug = _debug;
        this.timeout = 2000;
        this.head = _head;
    }
    
    public void setDebug(boolean d){
    	this.debug = d;
    }
    
    /**
     * Takes effect on the next request; requests already in flight keep the value they read.
     */
    public void setTimeout(int t){
    	this.timeout = t;
    }
    
    /**
     * Only affects how debug logging renders the reply body.
     */
    public void setWellmat(boolean w){
    	this.wellmat = w;
    }

    /**
     * Each set...Auth method replaces the whole auth value, so the last one called wins; for
     * example setBasicAuth("x") after setTokenAuth("y") leaves "Basic x".
     */
    public void setTokenAuth(String c) {
        this.auth = "Token " + c;
    }

    public void setBasicAuth(String c) {
        this.auth = "Basic " + c;
    }

    public void setDigestAuth(String c) {
        this.auth = "Digest " + c;
    }

    public void setWsseAuth(String c) {
        this.auth = "Wsse " + c;
    }

    /**
     * After this, the request methods skip the Authorization header; the download methods that
     * take an explicit auth argument still use that argument.
     */
    public void clearAuth() {
        this.auth = null;
    }
    
    /**
     * Sends a GET with para handed to data(...) and decodes the reply into clazz via parse; a null
     * para sends no data.
     */
    public T get(String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {

        IHttpConn.Response response;
        try {
            // Each data(...)/header(...) call's result is reassigned to connect, so the chain
            // works whether the builder returns itself or a new object.
            IHttpConn connect = HttpConn.connect(url);
            if (para != null) {
            	connect = connect.data(para);
            }
            // Authorization goes on before the extra headers, so anything in head is applied after
            // it.
            if (this.auth != null) {
            	connect = connect.header("Authorization", this.auth);
            }
            // Skips the loop when head is null or empty, so no extra headers are added in those
            // cases.
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            // Accept and Content-Type are set last on every JSON request, after auth and extra
            // headers.
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .get();
        } catch (IOException e) {
        	logger.error("Read Error : " + e.getMessage());
			// Any IOException from building or sending is logged and rethrown as ZuvException code
			// 20482 with the IOException as cause; parse is never reached in that case.
			throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }
        
        // Reply decoding and status stamping happen outside the try block, so JSON errors surface
        // with code 20484 rather than 20482.
        return this.parse(response, clazz);
    }

    /**
     * Same building order as get, but sends POST with para given to data(...) as a map.
     */
    public T post(String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {

        IHttpConn.Response response;
        try {
            IHttpConn connect = HttpConn.connect(url);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .post();
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
    }

    /**
     * Sends data as a raw string body; post_json reaches the server through this overload.
     */
    public T post(String url, String data, Class<T> clazz) throws ZuvException {

        IHttpConn.Response response;
        try {
            IHttpConn connect = HttpConn.connect(url);
            if (data != null) {
                connect = connect.data(data);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
            		.debug(this.debug).timeout(this.timeout)
                    .post();
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
    }

    /**
     * Serializes para to a JSON string with a fresh Gson and sends it as the body; for example
     * {"id":1} becomes the text {"id":1}, and a null para sends no body.
     */
    public T post_json(String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
        return this.post(url, (para == null) ? null : (new Gson()).toJson(para), clazz);
    }

    /**
     * Same as the map POST but with the PUT verb.
     */
    public T put(String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {

        IHttpConn.Response response;
        try {
            IHttpConn connect = HttpConn.connect(url);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .put();
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
    }

    /**
     * PUT with a raw string body; put_json delegates here.
     */
    public T put(String url, String data, Class<T> clazz) throws ZuvException {

        IHttpConn.Response response;
        try {
            IHttpConn connect = HttpConn.connect(url);
            if (data != null) {
                connect = connect.data(data);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .put();
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
    }

    /**
     * JSON-encodes para before the PUT, the same way post_json does for POST.
     */
    public T put_json(String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
        return this.put(url, (para == null) ? null : (new Gson()).toJson(para), clazz);
    }

    /**
     * DELETE with an optional string body and the JSON Accept/Content-Type headers, decoded
     * through parse; the map overload further down returns only the status.
     */
    public T delete(String url, String data, Class<T> clazz) throws ZuvException {

        IHttpConn.Response response;
        try {
            IHttpConn connect = HttpConn.connect(url);
            if (data != null) {
                connect = connect.data(data);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .delete();
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
    }

    /**
     * JSON-encodes para into the DELETE body; a null para means a DELETE with no body.
     */
    public T delete_json(String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
        return this.delete(url, (para == null) ? null : (new Gson()).toJson(para), clazz);
    }
    
    /**
     * Decodes a reply into clazz and stores its HTTP status on the object, so callers get both
     * body fields and status from one result.
     */
    private T parse(IHttpConn.Response response, Class<T> clazz) throws ZuvException {

    	// A missing response or an empty body counts as a network failure (code 20482), even when
    	// the status code alone would have been usable.
    	if(response == null || response.content() == null || response.content().isEmpty()) {
    		throw new ZuvException("网络请求失败,请稍后重试.", 20482);
    	}

    	// Status is read before any body handling so it can be attached to the result after
    	// decoding.
    	int status = response.statusCode();
    	String content = response.content();
		logger.debug("status : " + status);
		// Pretty-printing is only for the log; if the body is not valid JSON, the raw text is
		// logged and decoding below still runs on it and reports the error there.
		if(this.wellmat) {
			try {
			    JsonElement je = (new JsonParser()).parse(content);
			    // content is replaced by the pretty-printed form, which holds the same JSON data,
			    // so decoding below gives the same fields as the raw body would.
			    content = (new GsonBuilder()).setPrettyPrinting().create().toJson(je);
				logger.debug("content : " + content);
			} catch (JsonSyntaxException e) {
				// Unparsable bodies still get logged so the debug output shows what arrived.
				logger.debug("content : " + content);
			}
		}else {
			logger.debug("content : " + content);
		}
		
		// Malformed or mismatched JSON becomes ZuvException code 20484, kept apart from the
		// network code 20482.
		try {
			T result = parser.fromJson(content, clazz);
			// Stamps the HTTP status on the decoded object; the status is never checked, so error
			// replies still decode and return normally.
			result.status(status);
	        return result;
		} catch (JsonSyntaxException e) {
			logger.error("Format Error : " + e.getMessage());
			throw new ZuvException("JSON格式转换错误.", 20484, e);
		}
    }

    /**
     * Same steps as parse but with its own type parameter bounded by ProviderResultFile, so the _m
     * uploads can decode into file-carrying result types that are unrelated to the class-level T.
     */
    private <T extends ProviderResultFile> T parse_m(IHttpConn.Response response, Class<T> clazz) throws ZuvException {

    	if(response == null || response.content() == null || response.content().isEmpty()) {
    		throw new ZuvException("网络请求失败,请稍后重试.", 20482);
    	}

    	int status = response.statusCode();
    	String content = response.content();
		logger.debug("status : " + status);
		if(this.wellmat) {
			try {
			    JsonElement je = (new JsonParser()).parse(content);
			    content = (new GsonBuilder()).setPrettyPrinting().create().toJson(je);
				logger.debug("content : " + content);
			} catch (JsonSyntaxException e) {
				logger.debug("content : " + content);
			}
		}else {
			logger.debug("content : " + content);
		}
		
		try {
			T result = parser.fromJson(content, clazz);
			result.status(status);
	        return result;
		} catch (JsonSyntaxException e) {
			logger.error("Format Error : " + e.getMessage());
			throw new ZuvException("JSON格式转换错误.", 20484, e);
		}
    }
    
    /**
     * Uploads one file by PUT as a multipart part named "file1" under the file's own name, along
     * with para, and decodes the reply via parse.
     */
    public T upload_put(String url, Map<String, Object> para, File file, Class<T> clazz) throws ZuvException {

    	// A null or nonexistent file is rejected with code 20513 before any connection or stream
    	// is opened.
    	if(file == null || !file.exists()){
    		throw new ZuvException("文件不存在.", 20513);
    	}
    	
        IHttpConn.Response response;
        try {
        	// Opening the stream is inside the IOException handler, so a file that exists but
        	// cannot be read becomes code 20482.
        	FileInputStream is = new FileInputStream(file);
        	try {
        	// The form field name is fixed as "file1"; the part's filename comes from
        	// file.getName(), for example "photo.jpg" for /sdcard/photo.jpg.
        	IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .put();
            // Closed only after put() finishes, because the request body is read from this stream
            // during that call.
            } finally {
            	is.close();
            }
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        // Runs only after the stream has been closed in the finally block above.
        return this.parse(response, clazz);
    }

	/**
	 * POST twin of the single-file upload_put; same field name, stream handling and error codes.
	 */
	public T upload_post(String url, Map<String, Object> para, File file, Class<T> clazz) throws ZuvException {

    	if(file == null || !file.exists()){
    		throw new ZuvException("文件不存在.", 20513);
    	}
    	
        IHttpConn.Response response;
        try {
        	FileInputStream is = new FileInputStream(file);
        	try {
        	IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .post();
            } finally {
            	is.close();
            }
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
	}

	/**
	 * Uploads one file by PUT like upload_put, but decodes into a ProviderResultFile subtype and
	 * attaches the uploaded File to the result.
	 */
	public <T extends ProviderResultFile> T upload_put_m(String url, Map<String, Object> para, File file, Class<T> clazz) throws ZuvException {

    	if(file == null || !file.exists()){
    		throw new ZuvException("文件不存在.", 20513);
    	}
    	
        IHttpConn.Response response;
        try {
        	FileInputStream is = new FileInputStream(file);
        	try {
        	IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .put();
            } finally {
            	is.close();
            }
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        // Decoding runs before the file is attached, so a decode failure throws code 20484 and no
        // result reaches the caller.
        T t = this.parse_m(response, clazz);
        
        // Attaches the local File that was sent, not anything from the reply, so callers can match
        // each result to its source file.
        t.file(file);
        
        return t;
	}
	
	/**
	 * POST twin of upload_put_m: same decoding through parse_m and the same attachment of the
	 * local File.
	 */
	public <T extends ProviderResultFile> T upload_post_m(String url, Map<String, Object> para, File file, Class<T> clazz) throws ZuvException {

    	if(file == null || !file.exists()){
    		throw new ZuvException("文件不存在.", 20513);
    	}
    	
        IHttpConn.Response response;
        try {
        	FileInputStream is = new FileInputStream(file);
        	try {
        	IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .post();
            } finally {
            	is.close();
            }
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        T t = this.parse_m(response, clazz);
        
        t.file(file);

        return t;
	}

    /**
     * Sends only a slice of the file, described by offset and length, through the five-argument
     * data(...) overload, which lets a large file go up in pieces.
     */
    public T upload_put(String url, Map<String, Object> para, File file, long offset, int length, Class<T> clazz) throws ZuvException {

    	if(file == null || !file.exists()){
    		throw new ZuvException("文件不存在.", 20513);
    	}
    	
        IHttpConn.Response response;
        try {
        	FileInputStream is = new FileInputStream(file);
        	try {
        	// offset is a long and length an int, so one slice carries at most Integer.MAX_VALUE
        	// bytes; splitting a file into pieces is left to the caller.
        	IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is, offset, length);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .put();
            } finally {
            	is.close();
            }
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
    }

	/**
	 * POST twin of the ranged upload_put; same slice arguments and error handling.
	 */
	public T upload_post(String url, Map<String, Object> para, File file, long offset, int length, Class<T> clazz) throws ZuvException {

    	if(file == null || !file.exists()){
    		throw new ZuvException("文件不存在.", 20513);
    	}
    	
        IHttpConn.Response response;
        try {
        	FileInputStream is = new FileInputStream(file);
        	try {
            IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is, offset, length);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            response = connect.header("Accept", "application/json").header("Content-Type", "application/json;charset=utf-8")
                    .debug(this.debug).timeout(this.timeout)
                    .post();
            } finally {
            	is.close();
            }
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        return this.parse(response, clazz);
	}
	
	/**
	 * Sends a HEAD request and returns the response header map; no Accept or Content-Type header
	 * is added, and the body is not decoded.
	 */
	public Map<String, String> header(String url, Map<String, Object> para) throws ZuvException {

        IHttpConn.Response response;
        try {
            IHttpConn connect = HttpConn.connect(url);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            // Redirect following is not set on this connection, unlike the download methods, which
            // is why a redirect status can reach the Location check below.
            response = connect
                    .debug(this.debug).timeout(this.timeout)
                    .head();
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        // A null response is reported as network failure code 20482, matching the IOException
        // path.
        if(response == null) {
    		throw new ZuvException("网络请求失败,请稍后重试.", 20482);
		}

        int status = response.statusCode();
        logger.debug("status : " + status);

		// For 300, 301, 302 and 307 the Location target is logged for debugging only; the returned
		// map is the same in every case.
		if(status == SC_MULTIPLE_CHOICES || status == SC_MOVED_PERMANENTLY || status == SC_MOVED_TEMPORARILY || status == SC_TEMPORARY_REDIRECT) {
			String loc = response.header("Location");
			logger.debug("location : " + loc);
		}
		
		// Returns the headers exactly as the connection exposes them; lookups by name depend on
		// that map's own key handling.
		return response.headers();
	}
	
	/**
	 * DELETE variant that skips JSON decoding and returns the raw HTTP status, for example 204, so
	 * it works with empty or non-JSON replies.
	 */
	public int delete(String url, Map<String, Object> para) throws ZuvException {

        IHttpConn.Response response;
        try {
            IHttpConn connect = HttpConn.connect(url);
            if (para != null) {
                connect = connect.data(para);
            }
            if (this.auth != null) {
                connect = connect.header("Authorization", this.auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }
            // No Accept or Content-Type headers here, unlike the string-body delete that decodes
            // JSON.
            response = connect
            		.debug(this.debug).timeout(this.timeout)
                    .delete();
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }

        if(response == null) {
    		throw new ZuvException("网络请求失败,请稍后重试.", 20482);
		}

        int status = response.statusCode();
        logger.debug("status : " + status);

        // The body is read only for trace logging; an empty or null body does not fail this
        // method.
        String content = response.content();
		logger.trace("content : " + content);
		
		// The status is returned as is; the caller decides what counts as success.
		return status;
	}
	
	/**
	 * Uploads several files at once with PUT, each through the single-file upload_put, and returns
	 * whatever results came back in completion order rather than input order.
	 */
	public List<T> upload_put(final String url, final Map<String, Object> para, String[] filepaths, final Class<T> clazz) throws ZuvException {

    	// A null or empty array fails with code 101; an array where no path exists is accepted and
    	// yields an empty list.
    	if(filepaths == null || filepaths.length == 0){
    		throw new ZuvException("参数错误.", 101);
    	}
    	
    	final List<T> list = new ArrayList<T>();
    	
        // A new pool of 10 threads per call caps concurrent uploads at 10; more paths than that
        // wait in the pool's queue.
        ExecutorService executor = Executors
                .newFixedThreadPool(10);
        CompletionService<T> complete = new ExecutorCompletionService<T>(
                executor);
        
        // file_length counts only submitted tasks, so the collection loop takes exactly as many
        // futures as were submitted; for example 5 paths with 2 missing gives 3 takes.
        int file_length = filepaths.length;
        for (String filepath : filepaths) {
            final File file = new File(filepath);
            // Paths whose file does not exist are skipped quietly, without an error and without a
            // slot in the result list.
            if (!file.exists()) {
                file_length--;
                continue;
            }
            // Each task calls the single-file overload and shares this instance's settings and
            // parser with the other tasks.
            complete.submit(new Callable<T>() {

                @Override
                public T call() throws Exception {
                    return upload_put(url, para, file, clazz);
                }
            });
        }

        // take() blocks until the next finished upload, so this loop returns only after all
        // submitted uploads end or the thread is interrupted.
        for (int i = 0; i < file_length; i++) {
            try {
                Future<T> future = null;
                // Futures arrive in completion order, so list position does not match the order of
                // filepaths.
                future = complete.take();
                T result = future.get();
                if(result != null) {
                	list.add(result);
				}
            } catch (InterruptedException e) {
            	// On interrupt the flag is restored and collection stops early; tasks already
            	// submitted keep running in the pool after shutdown.
            	logger.error("Upload file interrupt error");
            	Thread.currentThread().interrupt();
            	break;
            } catch (ExecutionException e) {
            	// A failed upload, including a ZuvException thrown inside upload_put, is logged
            	// and left out of the list; the other results are still gathered.
            	logger.error("Upload file execution error");
            }
        }
        // Unless interrupted, every submitted task has been taken here, so shutdown only releases the pool's
        // threads.
        executor.shutdown();
        
        // Can hold fewer entries than filepaths: missing files and failed uploads leave no entry.
        return list;
	}

	/**
	 * POST version of the multi-file upload; same pool size, skipping of missing files,
	 * completion-order results and error handling.
	 */
	public List<T> upload_post(final String url, final Map<String, Object> para, String[] filepaths, final Class<T> clazz) throws ZuvException {

    	if(filepaths == null || filepaths.length == 0){
    		throw new ZuvException("参数错误.", 101);
    	}
    	
    	final List<T> list = new ArrayList<T>();
    	
        ExecutorService executor = Executors
                .newFixedThreadPool(10);
        CompletionService<T> complete = new ExecutorCompletionService<T>(
                executor);
        
        int file_length = filepaths.length;
        for (String filepath : filepaths) {
            final File file = new File(filepath);
            if (!file.exists()) {
                file_length--;
                continue;
            }
            complete.submit(new Callable<T>() {

                @Override
                public T call() throws Exception {
                    return upload_post(url, para, file, clazz);
                }
            });
        }

        for (int i = 0; i < file_length; i++) {
            try {
                Future<T> future = null;
                future = complete.take();
                T result = future.get();
                if(result != null) {
                    list.add(result);
				}
            } catch (InterruptedException e) {
            	logger.error("Upload file interrupt error");
            	Thread.currentThread().interrupt();
            	break;
            } catch (ExecutionException e) {
            	logger.error("Upload file execution error");
            }
            }
            executor.shutdown();

        return list;
	}

	/**
	 * Multi-file PUT through upload_put_m, so each result carries the File it was uploaded from,
	 * which recovers the pairing lost to completion order.
	 */
	public <T extends ProviderResultFile> List<T> upload_put_m(final String url, final Map<String, Object> para, String[] filepaths, final Class<T> clazz) throws ZuvException {

    	if(filepaths == null || filepaths.length == 0){
    		throw new ZuvException("参数错误.", 101);
    	}
    	
    	final List<T> list = new ArrayList<T>();
    	
        ExecutorService executor = Executors.newFixedThreadPool(10);
        CompletionService<T> complete = new ExecutorCompletionService<T>(
                executor);
        
        int file_length = filepaths.length;
        for (String filepath : filepaths) {
            final File file = new File(filepath);
            if (!file.exists()) {
                file_length--;
                continue;
            }
            complete.submit(new Callable<T>() {

                @Override
                public T call() throws Exception {
                    T upload_put = upload_put_m(url, para, file, clazz);
					return upload_put;
                }
            });
        }

        for (int i = 0; i < file_length; i++) {
            try {
                Future<T> future = null;
                future = complete.take();
                T result = future.get();
                if(result != null) {
                	list.add(result);
				}
            } catch (InterruptedException e) {
            	logger.error("Upload file interrupt error");
            	Thread.currentThread().interrupt();
            	break;
            } catch (ExecutionException e) {
            	logger.error("Upload file execution error");
            }
        }
        executor.shutdown();
        
        return list;
	}
	
	/**
	 * Multi-file POST through upload_post_m; each result carries its source File, like
	 * upload_put_m.
	 */
	public <T extends ProviderResultFile> List<T> upload_post_m(final String url, final Map<String, Object> para, String[] filepaths, final Class<T> clazz) throws ZuvException {

    	if(filepaths == null || filepaths.length == 0){
    		throw new ZuvException("参数错误.", 101);
    	}
    	
    	final List<T> list = new ArrayList<T>();
    	
        ExecutorService executor = Executors
                .newFixedThreadPool(10);
        CompletionService<T> complete = new ExecutorCompletionService<T>(
                executor);
        
        int file_length = filepaths.length;
        for (String filepath : filepaths) {
            final File file = new File(filepath);
            if (!file.exists()) {
                file_length--;
                continue;
            }
            complete.submit(new Callable<T>() {

                @Override
                public T call() throws Exception {
                    T upload_post = upload_post_m(url, para, file, clazz);
					return upload_post;
                }
            });
        }

        for (int i = 0; i < file_length; i++) {
            try {
                Future<T> future = null;
                future = complete.take();
                T result = future.get();
                if(result != null) {
                    list.add(result);
				}
            } catch (InterruptedException e) {
            	logger.error("Upload file interrupt error");
            	Thread.currentThread().interrupt();
            	break;
            } catch (ExecutionException e) {
            	logger.error("Upload file execution error");
            }
            }
            executor.shutdown();

        return list;
	}
	
    /**
     * Uses the instance's current auth value; a ZuvException from the overload is passed on
     * unchanged.
     */
    public String download_head(String url, Map<String, Object> para) throws ZuvException {
    	try {
			return this.download_head(url, para, this.auth);
		} catch (ZuvException e) {
			throw e;
		}
    }

    /**
     * Probes a download with HEAD, following redirects, and returns the file extension taken from
     * Content-Disposition or, failing that, from the URL's last path segment.
     */
    public String download_head(String url, Map<String, Object> para, String auth) throws ZuvException {
        
    	try {
	        IHttpConnFile connect = HttpConnFile.connect(url);
	        if (para != null) {
	            connect = connect.data(para);
	        }
	        if (auth != null) {
	            connect = connect.header("Authorization", auth);
	        }
	        if (this.head != null && this.head.size() > 0) {
	            for (Map.Entry<String, String> entry : this.head.entrySet()) {
	                connect = connect.header(entry.getKey(), entry.getValue());
	            }
	        }
	
	        // followRedirects(true) means the status and headers read below come from the final
	        // target, not an intermediate redirect.
	        IHttpConnFile.Response response = connect
	                .followRedirects(true)
	                .debug(this.debug).timeout(this.timeout)
	                .head();
	
	        if(response == null) {
	    		throw new ZuvException("网络请求失败,请稍后重试.", 20482);
			}
	
	        int status = response.statusCode();
	        logger.debug("status : " + status);
	
			String contenttype = response.contentType();
			long contentlength = response.contentLength();
			String contentdispos = response.contentDisposition();
			boolean supportranges = response.supportRanges();
			
			String m_fileext = "";
			String m_filename = "";
		    // Takes everything after the first "=" as the name; for example "attachment;
		    // filename=report.tar.gz" gives "report.tar.gz".
		    if (contentdispos != null && contentdispos.indexOf("=") != -1) {
		      String str_filename = contentdispos.substring(contentdispos.indexOf("=") + 1);
		      m_filename = str_filename;
		    } else if ((url != null) && (url.lastIndexOf("/") != -1)) {
		      String str_filename = url.substring(url.lastIndexOf("/") + 1);
		      m_filename = str_filename;
		    }
		    
		    // The extension starts at the first dot, so "report.tar.gz" gives ".tar.gz"; a name
		    // without a dot gives an empty string.
		    if ((m_filename != null) && (m_filename.indexOf(".") != -1))
		    {
		      m_fileext = m_filename.substring(m_filename.indexOf("."));
		    }
		    
		    logger.debug("HEAD: \r\n");
		    logger.debug("contenttype : " + contenttype);
		    logger.debug("contentlength : " + contentlength);
		    logger.debug("contentdispos : " + contentdispos);
		    logger.debug("supportranges : " + supportranges);
		    logger.debug("file : " + m_filename + "(" + m_fileext + ")");
		    
		    // Only the extension is returned; type, length, range support and the full name are
		    // logged but not handed back.
		    return m_fileext;
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
		}
    }

    /**
     * Uses the instance's current auth; errors from the overload are passed on unchanged.
     */
    public FileResult download_get(String url, Map<String, Object> para, String filedst) throws ZuvException {
    	try {
			return this.download_get(url, para, filedst, this.auth);
		} catch (ZuvException e) {
			throw e;
		}
    }

    /**
     * Downloads the GET reply into the filedst path, following redirects, and returns a FileResult
     * holding the HTTP status and the file the connection reports.
     */
    public FileResult download_get(String url, Map<String, Object> para, String filedst, String auth) throws ZuvException {

        FileResult result = new FileResult();
        
    	try {
	        IHttpConnFile connect = HttpConnFile.connect(url);
	        if (para != null) {
	            connect = connect.data(para);
	        }
	        if (auth != null) {
	            connect = connect.header("Authorization", auth);
	        }
	        if (this.head != null && this.head.size() > 0) {
	            for (Map.Entry<String, String> entry : this.head.entrySet()) {
	                connect = connect.header(entry.getKey(), entry.getValue());
	            }
	        }
	
	        // file(filedst) is set before sending, so the body goes to that path instead of being
	        // read as text for JSON decoding.
	        IHttpConnFile.Response response = connect.file(filedst)
	                .followRedirects(true)
	                .debug(this.debug).timeout(this.timeout)
	                .get();
	
	        if(response == null) {
	    		throw new ZuvException("网络请求失败,请稍后重试.", 20482);
			}
	
	        int status = response.statusCode();
	        logger.debug("status : " + status);
	        // The status is recorded without a check, so a non-200 reply still returns a
	        // FileResult; callers must check status themselves.
	        result.status(status);
			result.file(response.contentAsFile());
	        return result;
		} catch (IOException e) {
	        logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
		}
    }

	/**
	 * Uses the instance's current auth and passes listener to the five-argument overload.
	 */
	public FileResult download_get(String url, Map<String, Object> para, String filedst,
            HttpFileListener listener) throws ZuvException {
    	try {
			return this.download_get(url, para, filedst, this.auth, listener);
		} catch (ZuvException e) {
			throw e;
		}
	}

	/**
	 * Same as the four-argument download_get, except that listener is handed to the connection so
	 * it can observe the download while get() runs.
	 */
	public FileResult download_get(String url, Map<String, Object> para, String filedst,
			String auth, HttpFileListener listener) throws ZuvException {
        FileResult result = new FileResult();
        try {
            IHttpConnFile connect = HttpConnFile.connect(url);
            if (para != null) {
                connect = connect.data(para);
            }
            if (auth != null) {
                connect = connect.header("Authorization", auth);
            }
            if (this.head != null && this.head.size() > 0) {
                for (Map.Entry<String, String> entry : this.head.entrySet()) {
                    connect = connect.header(entry.getKey(), entry.getValue());
                }
            }

            // listener is set on the connection along with the target file and redirect following
            // before the request is sent.
            IHttpConnFile.Response response = connect.file(filedst)
                    .followRedirects(true)
                    .debug(this.debug).timeout(this.timeout).listener(listener)
                    .get();

            if(response == null) {
                throw new ZuvException("网络请求失败,请稍后重试.", 20482);
            }

            int status = response.statusCode();
            logger.debug("status : " + status);
            result.status(status);
            result.file(response.contentAsFile());
            return result;
        } catch (IOException e) {
            logger.error("Read Error : " + e.getMessage());
            throw new ZuvException("网络请求失败,请稍后重试.", 20482, e);
        }
	}

}
