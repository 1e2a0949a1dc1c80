/*
 * Runs one HTTP request per task on a background thread and hands the outcome to a RequestListener
 * on the UI thread. onPreExecute can show a progress dialog. doInBackground builds a GET or POST
 * from the first PubURL and sends it through one lazily created, shared HttpClient, returning
 * either the response text or an exception object. onPostExecute closes the dialog and chooses
 * between responseResult and responseException. Cookies pass from task to task through the static
 * mCookies list and mLocalContext, and a request typed "login" clears them first.
 */
package com.evterio.net.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evterio.access.R;
import com.evterio.net.entity.PubURL;
import com.evterio.net.utils.NetException;
import com.evterio.net.widget.ProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类功能说明: 网络请求任务
 */
public class RequestTask extends AsyncTask<PubURL, Integer, Object>
{

	/**
	 * Connect timeout and socket read timeout in milliseconds (10 s and 45 s), plus a 10 KiB
	 * socket buffer, all applied in getHttpClient.
	 */
	private static final int CONNECTION_TIME_OUT = 10 * 1000;
	private static final int SO_TIME_OUT = 45 * 1000;
	private static final int BUFFER_SIZE = 10 * 1024;
	/**
	 * Shared by every task; only assigned inside getHttpClient's null check.
	 */
	private static HttpClient mHttpClient;

	/**
	 * Per-route and total caps for the pooled connection manager built in getHttpClient.
	 */
	private static final int DEFAULT_HOST_CONNECTIONS = 300;
	private static final int DEFAULT_MAX_CONNECTIONS = 600;

	/** 上下文对象 */
	private Context mContext;

	/** 网络请求请求 */
	private RequestListener requestListener;

	/** 是否显示弹出层 */
	private boolean isShowProssDialog = true;

	/** 描述 */
	private String showDialogText;

	/** 请求类别 */
	private String typeRequest;

	/**
	 * Static, so every task executes with this one context; doInBackground points its COOKIE_STORE
	 * attribute at the current task's store before sending.
	 */
	public static HttpContext mLocalContext = new BasicHttpContext();

	/**
	 * Per-task store, refilled from mCookies before sending; because the context refers to it, the
	 * client also writes response cookies here.
	 */
	private CookieStore mCookieStore = new BasicCookieStore();

	/**
	 * Cookies left after the latest request, copied out after execute and replayed into the next
	 * task's store; null before any request and when a login starts.
	 */
	public static List<Cookie> mCookies;

	/** 加载弹出对话框 */
	private ProgressDialog progressDialog;

	/**
	 * typeRequest changes behaviour elsewhere: "login" resets cookies and rewrites a successful
	 * reply, "KND" skips the status check in onPostExecute.
	 */
	public RequestTask(Context context, RequestListener requestListener,
	        boolean isShowProssDialog, String showDialogText, String typeRequest)
	{
		this.mContext = context;
		this.requestListener = requestListener;
		this.isShowProssDialog = isShowProssDialog;
		this.showDialogText = showDialogText;
		this.typeRequest = typeRequest;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (isShowProssDialog)
		{
			// 创建弹出的窗体
			progressDialog = ProgressDialog.createDialog(mContext, this, false);
			// The dialog keeps its default text unless a non-empty message is given.
			if (!TextUtils.isEmpty(showDialogText))
			{
				progressDialog.setMessage(showDialogText);
			}
			if (progressDialog != null)
			{
				progressDialog.show();
			}
		}

	}

	/**
	 * @param params
	 *            PubURL
	 * @return
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected Object doInBackground(PubURL... params)
	{
		// Stays null unless a 200 body is read; replaceBlank turns null into "", which
		// onPostExecute then fails to parse and reports as the generic error text.
		String result = null;
		// Only the first PubURL is used; an empty array throws here, before the try, so it does
		// not become a NetException.
		PubURL pubURL = params[0];
		try
		{
			HttpResponse httpReponse = null;
			HttpUriRequest httpRequest;
			HttpClient httpClient = getHttpClient();
			// Login drops the shared cookies and starts a fresh store, so no earlier session
			// cookies go out with it.
			if ("login".equals(typeRequest))
			{
				mCookies = null;
				mCookieStore = new BasicCookieStore();
			}
			if (mCookies != null)
			{
				for (Cookie cookie : mCookies)
				{
					mCookieStore.addCookie(cookie);
				}
			}
			// Must happen before execute so the request sends this store's cookies and response
			// cookies land in it.
			mLocalContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
			// Any request type other than exactly "POST" is sent as a GET.
			if ("POST".equals(pubURL.getRequestType()))
			{
				httpRequest = new HttpPost(pubURL.getUrl());
				// 头信息中的内容；
				Map<String, String> map = pubURL.getHerderData();
				if (map != null && map.size() > 0)
				{
					Set<String> keySet = map.keySet();
					try
					{
						for (String key : keySet)
						{
							String value = map.get(key);
							((HttpPost) httpRequest).addHeader(key, value);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// 将请求参数传入
				String bodyStr = pubURL.getBodyStr();
				// A non-empty raw body takes precedence over the form map and is sent as UTF-8
				// text.
				if (!TextUtils.isEmpty(bodyStr))
				{
					((HttpPost) httpRequest)
					        .setEntity(new StringEntity(bodyStr, HTTP.UTF_8));
				}
				else
				{
					HttpEntity httpEntity = null;
					try
					{
						// A null post map throws NullPointerException here, which the outer catch
						// turns into a NetException.
						Map<String, String> postData = pubURL.getPostData();
						Set<String> keySet = postData.keySet();
						List<NameValuePair> formParams = new ArrayList<NameValuePair>();
						try
						{
							for (String key : keySet)
							{
								String value = postData.get(key);
								formParams.add(new BasicNameValuePair(key, value));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// Pairs are form-encoded in UTF-8, for example {a:"x y"} becomes "a=x+y".
						httpEntity = new UrlEncodedFormEntity(formParams,
						        HTTP.UTF_8);
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					((HttpPost) httpRequest).setEntity(httpEntity);
				}
				httpReponse = httpClient.execute(httpRequest, mLocalContext);
			}
			else
			{
				String url = pubURL.getUrl();
				Map<String, String> postData = pubURL.getPostData();
				if (postData != null && postData.size() > 0)
				{
					try
					{
						if (!url.contains("?"))
						{
							url = url + "?";
						}
						else
						{
							url = url + "&";
						}
						Set<String> keySet = postData.keySet();
						for (String key : keySet)
						{
							String value = postData.get(key);
							url = url + key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8") + "&";
						}
						url = url.substring(0, url.length() - 1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				httpRequest = new HttpGet(url);
				httpReponse = httpClient.execute(httpRequest, mLocalContext);
			}
			// Taken before the status check, so cookies from non-200 responses are also kept for
			// the next task.
			mCookies = mCookieStore.getCookies();
			int sCode = httpReponse.getStatusLine().getStatusCode();

			// Only 200 reads the body; any other status, including redirects since redirecting is
			// off, becomes an exception carrying the code.
			if (sCode == HttpStatus.SC_OK)
			{
				HttpEntity ent = httpReponse.getEntity();
				result = EntityUtils.toString(ent, HTTP.UTF_8);
				// 登录成功且取得 Cookie 时，以固定的成功结果代替响应内容
				if ("login".equals(typeRequest) && mCookies != null
				        && mCookies.size()>0)
				{
					// The fixed resCode "200" is what onPostExecute's success test accepts.
					JSONObject res = new JSONObject();
					res.put("resCode", "200");
					result=res.toString();
				}
				Log.e(typeRequest, "onPostCode-------" + sCode);
			}
			else
			{
				// Consuming the entity releases the connection back to the pool.
				EntityUtils.consume(httpReponse.getEntity());
				// Returned, not thrown, so onPostExecute passes the code text, such as "404", to
				// responseException.
				return new RuntimeException(sCode + "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Network errors, timeouts and JSON errors all end up as a NetException whose message
			// reaches the listener.
			return new NetException(mContext, e,
			        e.getMessage());
		}
		return replaceBlank(result);
	}

	/**
	 * @param result
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		Log.e(typeRequest, "onPostExecute-------" + result);
		// The dialog is dismissed before any listener callback runs.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		if (result == null)
		{
			requestListener.responseException(mContext.getResources().getString(
			        R.string.progress_return_error_txt));
		}
		else if (result instanceof NetException)
		{
			requestListener.responseException(((NetException) result)
			        .getMessage());
		}
		else if (result instanceof RuntimeException)
		{
			requestListener.responseException(((RuntimeException) result)
			        .getMessage());
		}
		else
		{
			JSONObject jsonObject = null;
			try
			{
				jsonObject = new JSONObject(result.toString());
				if (jsonObject == null)
				{
					return;
				}
			}
			catch (Exception e)
			{
				requestListener.responseException(mContext.getResources()
				        .getString(R.string.progress_return_error_txt));
				return;
			}
			// "KND" responses go to the listener as parsed, without looking at status fields.
			if ("KND".equals(typeRequest))
			{
				requestListener.responseResult(jsonObject);
			}
			else
			{
				try
				{
					String resCode = "";
					String status = "";
					String msg = "";
					if (jsonObject.has("resCode"))
					{
						resCode = jsonObject.getString("resCode");
					}
					if (jsonObject.has("status"))
					{
						status = jsonObject.getString("status");
					}
					if (jsonObject.has("msg"))
					{
						msg = jsonObject.getString("msg");
					}
					// Success means status "success" or "true" (any case) or resCode "200";
					// missing keys count as "". Example: {"status":"fail"} has no msg, so the
					// whole JSON text is reported as the error.
					if ("success".equalsIgnoreCase(status)
					        || "true".equalsIgnoreCase(status)
					        || "200".equalsIgnoreCase(resCode))
					{
						requestListener.responseResult(jsonObject);
					}
					else
					{
						if (TextUtils.isEmpty(msg))
						{
							msg = jsonObject.toString();
						}
						requestListener.responseException(msg);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	// 获得Https客户端
	public static HttpClient getHttpClient()
	{
		// Built once on first use; the second null check inside the lock stops two threads from
		// both building a client.
		if (mHttpClient == null)
		{
			synchronized (RequestTask.class)
			{
				if (mHttpClient == null)
				{
					HttpParams params = new BasicHttpParams();
					// 设置连接超时和 Socket 超时
					ConnManagerParams.setTimeout(params, 1000);
					HttpConnectionParams.setConnectionTimeout(params,
					        CONNECTION_TIME_OUT);
					HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);

					// 设置最大连接数
					ConnManagerParams.setMaxConnectionsPerRoute(params,
					        new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
					ConnManagerParams.setMaxTotalConnections(params,
					        DEFAULT_MAX_CONNECTIONS);
					// POST requests send an Expect: 100-continue header before the body.
					HttpProtocolParams.setUseExpectContinue(params, true);
					// 关闭陈旧连接检查
					HttpConnectionParams.setStaleCheckingEnabled(params, false);

					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
					// 关闭重定向
					HttpClientParams.setRedirecting(params, false);
					// 设置 user agent
					String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
					HttpProtocolParams.setUserAgent(params, userAgent);
					// 设置 TCP_NODELAY 和 Socket 缓存大小
					HttpConnectionParams.setTcpNoDelay(params, true);
					HttpConnectionParams.setSocketBufferSize(params,
					        BUFFER_SIZE);
					// 设置我们的HttpClient支持HTTP和HTTPS两种模式
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					// Maps each scheme to its socket factory and default port.
					schemeRegistry.register(new Scheme("http", PlainSocketFactory
					        .getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https",
					        SSLSocketFactory.getSocketFactory(), 443));
					// 使用线程安全的连接管理来创建HttpClient
					ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					        params, schemeRegistry);
					// The thread-safe manager lets concurrent tasks share this one client.
					mHttpClient = new DefaultHttpClient(conMgr, params);
				}
			}
		}
		return mHttpClient;
	}

	/**
	 * Removes only '\n'; '\r' and other whitespace stay, so "a\nb\r\n" becomes "ab\r"; null yields
	 * "".
	 */
	public static String replaceBlank(String str)
	{
		String dest = "";
		if (str != null)
		{
			Pattern p = Pattern.compile("\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * get请求参数值 URL 编码
	 * 
	 * @return
	 */
	private static String baseGeturlEncode(String url)
	{
		StringBuffer stringBuffer = new StringBuffer();
		try
		{
			int baseIndex = url.indexOf("?");
			String baseUrl = url.substring(0, baseIndex + 1);
			stringBuffer.append(baseUrl);
			String[] data = url.substring(baseIndex + 1, url.length()).split(
			        "&");
			for (int i = 0; i < data.length; i++)
			{
				String keyPart = data[i].substring(0, data[i].indexOf("=") + 1);
				String valuePart = data[i].substring(data[i].indexOf("=") + 1,
				        data[i].length());
				String appendce;
				if (i == 0)
				{
					appendce = String.format(keyPart + "%s",
					        URLEncoder.encode(valuePart, "UTF-8"));
				}
				else
				{
					appendce = String.format("&" + keyPart + "%s",
					        URLEncoder.encode(valuePart, "UTF-8"));
				}
				stringBuffer.append(appendce);
			}
			return stringBuffer.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * @类功能说明: 与服务端交互模块
	 */
	public interface RequestListener
	{

		/**
		 * Called on the UI thread with the parsed JSON when the response counts as successful.
		 */
		public void responseResult(JSONObject resultObj);

		/**
		 * Called on the UI thread with a displayable message for any failure, status error or
		 * rejected response.
		 */
		public void responseException(String exception);
	}
}
