/*
 * Builds form-encoded POST requests to a configured backend server and turns the replies into
 * strings, JSON arrays, JSON objects or streams. Two endpoints are used: the invoke URL from
 * getScmUrl, reached through postScm, and the query URL from getQueryUrl, reached through
 * queryString and queryStream. The short overloads only fill in gzip=false and the default
 * timeouts from Constants, then funnel into the five-argument versions; the JA/JO variants also
 * check the shape of the reply. Each request carries the client version and token from Constants,
 * plus PersonID and CompanyID when both are set, and any failure surfaces as RtException.
 */
package com.quaroria.rms.utils;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * 访问OS的接口
 * </p>
 * 
 * 
 */
public class HttpApi {

	/**
	 * 不允许被实例化
	 */
	private HttpApi() {
		// Throwing here keeps the class static-only; even a reflective call to the constructor
		// fails.
		throw new RtException("constructor is not permitted.");
	}

	/**
	 * Goes through the query endpoint with a gzipped reply and stretched timeouts: a connect
	 * timeout of 5000 becomes 10000 and a read timeout of 5000 becomes 25000. As in queryDataJA,
	 * the last element of the result is dropped.
	 */
	public static JSONArray getMasterBigData(String interfaceId, JSONObject data) {
		return queryDataJA(interfaceId, data, true, Constants.HTTP_CONNECT_TIMEOUT * 2,
				Constants.HTTP_READ_TIMEOUT * 5);
	}

	/**
	 * @param interfaceId
	 *            Info接口的名称
	 * @return
	 */
	public static JSONArray getMasterData(String interfaceId) {
		// The only request field is BM01, set from the configured department id. This overload
		// asks for an uncompressed reply.
		JSONObject data = Json.JO();
		data.put("BM01", Constants.SERVER_SCM_DEPTID);
		return postScmJA(interfaceId, data, false);
	}

	/**
	 * @param interfaceId
	 *            Info接口的名称
	 * @return
	 */
	public static JSONArray getMasterData(String interfaceId, boolean gzip) {
		JSONObject data = Json.JO();
		data.put("BM01", Constants.SERVER_SCM_DEPTID);
		return postScmJA(interfaceId, data, gzip);
	}

	/**
	 * @param interfaceId
	 *            Info接口的名称
	 * @param data
	 *            传入OS后台的JSONObject类型的参数
	 * @return
	 */
	public static JSONArray getScmJA(String interfaceId, JSONObject data) {
		// Despite the get prefix, this and the other getScmJA/getScmJO overloads send the same
		// POST as postScmJA/postScmJO.
		return postScmJA(interfaceId, data, false);
	}

	/**
	 * @param interfaceId
	 *            Info接口的名称
	 * @param data
	 *            传入OS后台的JSONObject类型的参数
	 * @return
	 */
	public static JSONArray getScmJA(String interfaceId, JSONObject data, boolean gzip) {
		return postScmJA(interfaceId, data, gzip);
	}

	/**
	 * @param interfaceId
	 *            Info接口的名称
	 * @param data
	 *            传入OS后台的JSONObject类型的参数
	 * @return JSONArray类型的数据集
	 */
	public static JSONArray postScmJA(String interfaceId, JSONObject data) {
		return postScmJA(interfaceId, data, false, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	/**
	 * @param interfaceId
	 *            Info接口的名称
	 * @param data
	 *            传入OS后台的JSONObject类型的参数
	 * @param gzip
	 *            是否压缩回来的字符串
	 * @return JSONArray类型的数据集
	 */
	public static JSONArray postScmJA(String interfaceId, JSONObject data, boolean gzip) {
		return postScmJA(interfaceId, data, gzip, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	/**
	 * <p>
	 * 只可以处理JSONArray类型的数据集，对于JSONObject类型的返回，此方法无效
	 * </p>
	 * 
	 * @param interfaceId
	 *            Info接口的名称（必传）
	 * @param data
	 *            传入OS后台的JSONObject类型的参数
	 * @return JSONArray类型的数据集
	 */
	public static JSONArray postScmJA(String interfaceId, JSONObject data, boolean gzip, int connectTimeout,
			int readTimeout) {
		// 调用postScm方法
		String result = postScm(interfaceId, data, gzip, connectTimeout, readTimeout);
		// 判断返回的内容是不是一个JSONArray，若不是，则抛出异常
		if (!Json.isJA(result)) {
			// The full reply is embedded in the message so a caller can see what came back, for
			// example an object where an array was expected.
			String msg = String.format("the result is not a JSONArray.\ncontent:\n\n%s", result);
			throw new RtException(msg);
		}
		// 返回上一步返回的JSONArray
		return Json.toJA(result);
	}

	public static JSONObject getScmJO(String interfaceId, JSONObject data) {
		return postScmJO(interfaceId, data, false);
	}

	/**
	 * 此方法的data是可变对象
	 * 
	 * @param interfaceId
	 * @param data
	 * @param gzip
	 * @return
	 */
	public static JSONObject getScmJO(String interfaceId, JSONObject data, boolean gzip) {
		return postScmJO(interfaceId, data, gzip);
	}

	public static JSONObject postScmJO(String interfaceId, JSONObject data) {
		return postScmJO(interfaceId, data, false, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	/**
	 * 此方法的data是可变对象
	 * 
	 * @param interfaceId
	 * @param data
	 * @param gzip
	 * @return
	 */
	public static JSONObject postScmJO(String interfaceId, JSONObject data, boolean gzip) {
		return postScmJO(interfaceId, data, gzip, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	/**
	 * 此方法的data是可变对象
	 * 
	 * @param interfaceId
	 * @param data
	 * @param gzip
	 * @param connectTimeout
	 * @param readTimeout
	 * @return
	 */
	public static JSONObject postScmJO(String interfaceId, JSONObject data, boolean gzip, int connectTimeout,
			int readTimeout) {
		// 调用postScm方法
		String result = postScm(interfaceId, data, gzip, connectTimeout, readTimeout);
		// 判断返回的内容是不是一个JSONObject，若不是，则抛出异常
		if (!Json.isJO(result)) {
			// An array reply, or any text that is not a JSON object, ends here with the body in
			// the message.
			String msg = String.format("the result is not a JSONObject.\ncontent:\n\n%s", result);
			throw new RtException(msg);
		}
		// 返回上一步返回的JSONObject
		return Json.toJO(result);
	}

	/**
	 * <p>
	 * 向OS后台传送信息，返回的是后台返回的字符串
	 * </p>
	 * 
	 * @param interfaceId
	 *            Info接口的名称
	 * @param data
	 *            传入OS后台的JSONObject类型的参数
	 * @return 后台返回的字符串
	 */
	public static String postScm(String interfaceId, JSONObject data) {
		return postScm(interfaceId, data, false, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	/**
	 * <p>
	 * 向OS后台传送信息，返回的是后台返回的字符串
	 * </p>
	 * 
	 * @param interfaceId
	 * @param data
	 * @param gzip
	 * @return
	 */
	public static String postScm(String interfaceId, JSONObject data, boolean gzip) {
		return postScm(interfaceId, data, gzip, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	/**
	 * <p>
	 * 向OS后台传送信息，返回的是后台返回的字符串
	 * </p>
	 * 
	 * @param interfaceId
	 * @param data
	 * @param gzip
	 * @param connectTimeout
	 * @param readTimeout
	 * @return
	 */
	public static String postScm(String interfaceId, JSONObject data, boolean gzip, int connectTimeout,
			int readTimeout) {
		// 判断是否为空
		if (Common.isBlank(interfaceId)) {
			// Checked before any parameters are built, so a blank id never reaches the network.
			String msg = "the interfaceId is required.";
			throw new RtException(msg);
		}
		// 获取api的地址
		String url = getScmUrl();
		// 构建参数
		JSONObject params = Json.JO();
		// The flag asks the server to compress. The decoding step after the call must stay in step
		// with it, since a compressed reply cannot be read as plain JSON.
		if (gzip) {
			// gzip压缩
			params.put("response_compression", "gzip");
		}
		// 客户端版本号
		params.put("rmsversion", Constants.SYS_CLIENT_VERSION);
		// 秘钥（用来验证远程访问权限的）
		params.put("rmstoken", Constants.SERVER_SCM_TOKEN);
		// 接口ID
		params.put("interfaceId", interfaceId);
		// 数据主体
		params.put("data", Json.toJO(data));
		// Both ids must be non-blank; if only one is configured, neither is sent.
		if (!Common.isBlank(Constants.SERVER_SCM_PERSONID) && !Common.isBlank(Constants.SERVER_SCM_COMPANYID)) {
			params.put("PersonID", Constants.SERVER_SCM_PERSONID);
			params.put("CompanyID", Constants.SERVER_SCM_COMPANYID);
		}
		try {
			// 调用Http.postMap方法
			String result = Http.postMap(url, params, connectTimeout, readTimeout);
			if (gzip) {
				// On the invoke endpoint a compressed reply arrives as Base64 text. It is decoded
				// from Base64 first, then gunzipped, then read as UTF-8; swapping these steps
				// would fail.
				result = new String(Gzip.decompress(Base64.decodeBase64(result)), "UTF-8");
			}
			return result;
		} catch (Exception e) {
			// Network, decoding and charset errors all end here. Only the message, after
			// filterOracleMessage, is carried into the RtException.
			String msg = e.getMessage();
			msg = Common.filterOracleMessage(msg);
			throw new RtException(msg);
		}
	}

	public static String getScmUrl() {
		String host = Constants.SERVER_SCM_HOST;
		String name = Constants.SERVER_SCM_NAME;
		// For host H and name app the result is H/app/Inbound/invoke.do; an empty name gives
		// H/Inbound/invoke.do.
		String url = host + "/";
		if (!Common.isEmpty(name)) {
			url += name + "/";
		}
		url += "Inbound/invoke.do";
		return url;
	}

	public static JSONArray queryDataJA(String interfaceId, JSONObject data) {
		return queryDataJA(interfaceId, data, false, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	public static JSONArray queryDataJA(String interfaceId, JSONObject data, boolean gzip) {
		return queryDataJA(interfaceId, data, gzip, Constants.HTTP_CONNECT_TIMEOUT, Constants.HTTP_READ_TIMEOUT);
	}

	public static JSONArray queryDataJA(String interfaceId, JSONObject data, boolean gzip, int connectTimeout,
			int readTimeout) {
		// The reply stream is parsed straight into an array without first being read into a
		// string.
		InputStream is = queryStream(interfaceId, data, gzip, connectTimeout, readTimeout);
		JSONArray ja = Json.toJA(is);
		// 去掉返回结果中的最后一项
		if (ja.size() > 0) {
			// The last element is dropped whenever the array is non-empty: a reply of three
			// elements yields two, and an empty reply stays empty.
			ja.remove(ja.size() - 1);
		}
		return ja;
	}

	/**
	 * Sends the same parameters as queryStream but reads the whole body into memory before
	 * returning it.
	 */
	public static String queryString(String interfaceId, JSONObject data, boolean gzip, int connectTimeout, int readTimeout) {
		// 判断是否为空
		if (Common.isBlank(interfaceId)) {
			String msg = "the interfaceId is required.";
			throw new RtException(msg);
		}
		// 获取api的地址
		String url = getQueryUrl();
		// 构建参数
		JSONObject params = Json.JO();
		// 客户端版本号
		params.put("rmsversion", Constants.SYS_CLIENT_VERSION);
		// 秘钥（用来验证远程访问权限的）
		params.put("rmstoken", Constants.SERVER_SCM_TOKEN);
		// query_bean是查询bean
		params.put("query_bean", interfaceId);
		// query_inputdata是参数，键值对
		params.put("query_inputdata", data);
		// query_datasource是查询数据库
		params.put("query_datasource", "scm");
		// query_extend_access是扩展权限控制
		params.put("query_extend_access", "false");
		if (gzip) {
			// gzip压缩
			params.put("response_compression", "gzip");
		}
		if (!Common.isBlank(Constants.SERVER_SCM_PERSONID) && !Common.isBlank(Constants.SERVER_SCM_COMPANYID)) {
			params.put("PersonID", Constants.SERVER_SCM_PERSONID);
			params.put("CompanyID", Constants.SERVER_SCM_COMPANYID);
		}

		String result = null;
		try {
			// The connect and read timeouts come from the caller; the third argument is passed as
			// null.
			HttpRequest hr = Http.request(Http.HttpMethod.POST, url, null, connectTimeout, readTimeout);
			if (gzip) {
				byte[] buffer = hr.form(params).execute().bodyBytes();
				// Here the body is raw gzip bytes with no Base64 layer; they are gunzipped and read
				// as UTF-8, as in postScm.
				result = new String(Gzip.decompress(buffer), "UTF-8");
			} else {
				result = hr.form(params).execute().body();
			}
			return result;
		} catch (Exception e) {
			String msg = e.getMessage();
			msg = Common.filterOracleMessage(msg);
			throw new RtException(msg);
		}
	}

	/**
	 * Returns the open response stream rather than a string. The caller reads it and is
	 * responsible for closing it.
	 */
	public static InputStream queryStream(String interfaceId, JSONObject data, boolean gzip, int connectTimeout,
			int readTimeout) {
		// 判断是否为空
		if (Common.isBlank(interfaceId)) {
			String msg = "the interfaceId is required.";
			throw new RtException(msg);
		}
		// 获取api的地址
		String url = getQueryUrl();
		// 构建参数
		JSONObject params = Json.JO();
		// 客户端版本号
		params.put("rmsversion", Constants.SYS_CLIENT_VERSION);
		// 秘钥（用来验证远程访问权限的）
		params.put("rmstoken", Constants.SERVER_SCM_TOKEN);
		// query_bean是查询bean
		params.put("query_bean", interfaceId);
		// query_inputdata是参数，键值对
		params.put("query_inputdata", data);
		// query_datasource是查询数据库
		params.put("query_datasource", "scm");
		// query_extend_access是扩展权限控制
		params.put("query_extend_access", "false");
		if (gzip) {
			// gzip压缩
			params.put("response_compression", "gzip");
		}
		if (!Common.isBlank(Constants.SERVER_SCM_PERSONID) && !Common.isBlank(Constants.SERVER_SCM_COMPANYID)) {
			params.put("PersonID", Constants.SERVER_SCM_PERSONID);
			params.put("CompanyID", Constants.SERVER_SCM_COMPANYID);
		}

		try {
			HttpRequest hr = Http.request(Http.HttpMethod.POST, url, null, connectTimeout, readTimeout);
			InputStream result = hr.form(params).execute().bodyStream();
			if (gzip) {
				// Here the body is raw gzip with no Base64 layer. GZIPInputStream reads the gzip
				// header when it is constructed, so a body that is not gzip fails here and is
				// wrapped below.
				result = new GZIPInputStream(result);
			}
			return result;
		} catch (Exception e) {
			// Unlike postScm and queryString, this path prints the stack trace before rethrowing
			// the filtered message.
			e.printStackTrace();
			String msg = e.getMessage();
			msg = Common.filterOracleMessage(msg);
			throw new RtException(msg);
		}
	}

	/**
	 * Same layout as getScmUrl but ending in query/api.do: host H with an empty name gives
	 * H/query/api.do.
	 */
	public static String getQueryUrl() {
		String host = Constants.SERVER_SCM_HOST;
		String name = Constants.SERVER_SCM_NAME;
		String url = host + "/";
		if (!Common.isEmpty(name)) {
			url += name + "/";
		}
		url += "query/api.do";
		return url;
	}

	/**
	 * The update folder that UploaderApp publishes to the object store, ending in "/".
	 */
	public static String getUrl() {
		return MinioUtils.ENDPOINT + "/quaroria-bom-b2b/rmspos/update/";
	}

	/**
	 * Adds only the host and a trailing slash; no application name is included.
	 */
	public static String getRootUrl() {
		String host = Constants.SERVER_SCM_HOST;
		String url = host + "/";
		return url;
	}

	/**
	 * The given name is inserted as is: host H with servername app gives H/app/.
	 */
	public static String getRootUrl(String servername) {
		String host = Constants.SERVER_SCM_HOST;
		String url = host + "/" + servername + "/";
		return url;
	}

}
