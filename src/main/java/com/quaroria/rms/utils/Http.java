package com.quaroria.rms.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.Method;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

/**
 * Thin helpers over the hutool HttpRequest. Every call blocks until the response body has been
 * read.
 */
public class Http {

    public static final String HTTP_CONTENT_TYPE_JSON = "application/json";
    public static final String HTTP_CONTENT_TYPE_XML = "application/xml";
    public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String HTTP_CONTENT_TYPE_STREAM = "application/octet-stream";

    private Http() {
        throw new RtException("constructor is not permitted.");
    }

    public enum HttpMethod {
        POST("POST"), GET("GET"), PUT("PUT"), DELETE("DELETE"), HEAD("HEAD"), TRACE("TRACE"), OPTIONS("OPTIONS");
        private String method;
        private HttpMethod(String method) {
            this.method = method;
        }
        @Override
        public String toString() {
            return method;
        }
    }

    /**
     * post request
     * @param url
     * @param data - null
     * @return
     */
    public static String postJson(String url, String data) {
        return post(url, data, HTTP_CONTENT_TYPE_JSON);
    }

    public static String postJson(String url, byte[] data) {
        return post(url, data, HTTP_CONTENT_TYPE_JSON);
    }

    public static String postXml(String url, String data) {
        return post(url, data, HTTP_CONTENT_TYPE_XML);
    }

    public static String postXml(String url, byte[] data) {
        return post(url, data, HTTP_CONTENT_TYPE_XML);
    }

    public static String postForm(String url, String data) {
        return post(url, data, HTTP_CONTENT_TYPE_FORM);
    }

    public static String postForm(String url, byte[] data) {
        return post(url, data, HTTP_CONTENT_TYPE_FORM);
    }

    public static String postStream(String url, String data) {
        return post(url, data, HTTP_CONTENT_TYPE_STREAM);
    }

    public static String postStream(String url, byte[] data) {
        return post(url, data, HTTP_CONTENT_TYPE_STREAM);
    }

    public static String postMap(String url, Map data) {
        return postMap(url, data, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
    }

    /**
     * The map is sent as form fields, and no content type is set here, so the form encoding
     * applies.
     */
    public static String postMap(String url, Map data, int connectTimeout, int readTimeout) {
        HttpRequest hr = request(HttpMethod.POST, url, null, connectTimeout, readTimeout);
        return hr.form(data).execute().body();
    }

    /**
     * post request
     * @param url
     * @param data - null
     * @return
     */
    public static String post(String url, String data) {
        return post(url, data, null);
    }

    /**
     * post request
     * @param url
     * @param data - null
     * @param contentType
     * @return
     */
    public static String post(String url, String data, String contentType) {
        return post(url, data, contentType, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
    }

    /**
     * post request
     * @param url
     * @param data - null
     * @param contentType
     * @param connectTimeout 连接超时时间(ms)
     * @param readTimeout 响应超时时间(ms)
     * @return
     */
    public static String post(String url, String data, String contentType, int connectTimeout, int readTimeout) {
        HttpRequest hr = request(HttpMethod.POST, url, contentType, connectTimeout, readTimeout);
        return hr.body(data).execute().body();
    }

    /**
     * post request
     * @param url
     * @param data - null
     * @return
     */
    public static String post(String url, byte[] data) {
        return post(url, data, null);
    }

    /**
     * post request
     * @param url
     * @param data - null
     * @param contentType
     * @return
     */
    public static String post(String url, byte[] data, String contentType) {
        return post(url, data, contentType, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
    }

    /**
     * post request
     * @param url
     * @param data - null
     * @param contentType
     * @param connectTimeout 连接超时时间(ms)
     * @param readTimeout 响应超时时间(ms)
     * @return
     */
    public static String post(String url, byte[] data, String contentType, int connectTimeout, int readTimeout) {
        HttpRequest hr = request(HttpMethod.POST, url, contentType, connectTimeout, readTimeout);
        return hr.body(data).execute().body();
    }

    /**
     * get request
     * @param url
     * @return
     */
    public static String get(String url) {
        return get(url, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
    }

    /**
     * get request
     * @param url
     * @param connectTimeout 连接超时时间(ms)
     * @param readTimeout 响应超时时间(ms)
     * @return
     */
    public static String get(String url, int connectTimeout, int readTimeout) {
        HttpRequest hr = request(HttpMethod.GET, url, null, connectTimeout, readTimeout);
        return hr.execute().body();
    }

    /**
     * http request
     * @param method
     * @param url
     * @param data
     * @param contentType
     * @param connectTimeout
     * @param readTimeout
     * @return
     */
    public static String call(HttpMethod method, String url, byte[] data, String contentType, int connectTimeout, int readTimeout) {
        HttpRequest hr = request(method, url, contentType, connectTimeout, readTimeout);
        return hr.body(data).execute().body();
    }

    /**
     *
     * @param url not null, not empty, not fragmented.
     * @param data - null
     * @return
     */
    public static String buildUrl(String url, Map data) {
        return buildUrl(url, data, false);
    }

    /**
     *
     * @param url not null, not empty, not fragmented.
     * @param data - null
     * @param reserveNullValueName 是否保留url中的空值参数名
     * @return
     */
    public static String buildUrl(String url, Map data, boolean reserveNullValueName) {
        return buildUrl(url, data, reserveNullValueName, "UTF-8");
    }

    /**
     *
     * @param url not null, not empty, not fragmented.
     * @param data - null
     * @param reserveNullValueName 是否保留url中的空值参数名
     * @param enc 指定编码
     * @return
     */
    public static String buildUrl(String url, Map data, boolean reserveNullValueName, String enc) {
        if(url == null || url.length() < 8
                || !("http://".equalsIgnoreCase(url.substring(0, 7)) && url.length() > 7 || "https://".equalsIgnoreCase(url.substring(0, 8)) && url.length() > 8 || "file:///".equalsIgnoreCase(url.substring(0, 8)) && url.length() > 8)
           ) {
            return "";
        }
        // With a null map the URL is returned unchanged and gets no trailing "?".
        if(null == data) {
            return url;
        }
        // If the URL already has a query it is joined with "&". An empty map still appends "?" or
        // "&" with nothing after it.
        if (url.indexOf("?") > -1) {
            url += "&";
        } else {
            url += "?";
        }
        url += buildQueryString(data, reserveNullValueName, enc);
        return url;
    }

    /**
     * 构建参数串
     * @param data
     * @return
     */
    public static String buildQueryString(Map data) {
        return buildQueryString(data, false);
    }

    /**
     * 构建参数串
     * @param data
     * @param reserveNullValueName 是否保留url中的空值参数名
     * @return
     */
    public static String buildQueryString(Map data, boolean reserveNullValueName) {
        return buildQueryString(data, reserveNullValueName, "UTF-8");
    }

    /**
     * 构建参数串
     * @param data
     * @param reserveNullValueName 是否保留url中的空值参数名
     * @param enc 指定编码
     * @return
     */
    public static String buildQueryString(Map data, boolean reserveNullValueName, String enc) {
        // Entries follow the map's iteration order. Null or empty values are dropped, or kept as a
        // bare name when reserveNullValueName is true, for example {a=1, b=null} gives "a=1" or
        // "a=1&b".
        if (null == data) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, Object>> entrySet = data.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (null == value || value.equals("")) {
                if (reserveNullValueName) {
                    sb.append(encode(key, enc)).append('&');
                }
            } else {
                sb.append(encode(key, enc)).append('=');
                sb.append(encode(value.toString(), enc)).append('&');
            }
        }
        // Removes only the single trailing separator that the loop leaves behind.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '&') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String decode(String data) {
        return decode(data, "UTF-8");
    }

    /**
     * An unknown encoding returns the input undecoded, and this method never throws
     * UnsupportedEncodingException.
     */
    public static String decode(String data, String enc) {
        String result = null;
        try {
            result = URLDecoder.decode(data, enc);
        } catch (UnsupportedEncodingException e) {
            result = data;
        }
        return result;
    }

    public static String encode(String data) {
        return encode(data, "UTF-8");
    }

    /**
     * An unknown encoding returns the input unencoded. URLEncoder uses form encoding, so a space
     * becomes "+".
     */
    public static String encode(String data, String enc) {
        String result = null;
        try {
            result = URLEncoder.encode(data, enc);
        } catch (UnsupportedEncodingException e) {
            result = data;
        }
        return result;
    }

    /**
     * http request
     * @param httpMethod
     * @param url
     * @return
     */
    public static HttpRequest request(HttpMethod httpMethod, String url) {
        return request(httpMethod, url, null, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
    }

    /**
     * http request
     * @param httpMethod
     * @param url
     * @param contentType
     * @return
     */
    public static HttpRequest request(HttpMethod httpMethod, String url, String contentType) {
        return request(httpMethod, url, contentType, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
    }

    /**
     * http request
     * @param httpMethod
     * @param url
     * @param contentType
     * @param connectTimeout
     * @param readTimeout
     * @return
     */
    public static HttpRequest request(HttpMethod httpMethod, String url, String contentType, int connectTimeout, int readTimeout) {
        // The method and URL are checked before the request is built, while a null contentType is
        // passed straight through.
        if (null == httpMethod) {
            throw new RtException("the http method is required.");
        }
        if (null == url) {
            throw new RtException("the url is required.");
        }
        String method = httpMethod.toString();
        // The request starts as OPTIONS and the method is then replaced, which relies on every
        // HttpMethod name matching a hutool Method constant.
        return HttpRequest.options(url).method(Method.valueOf(method)).contentType(contentType).setConnectionTimeout(connectTimeout).setReadTimeout(readTimeout);
    }

}
