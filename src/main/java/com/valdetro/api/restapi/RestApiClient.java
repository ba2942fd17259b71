/*
 * Builds and sends one HTTP request from the parameters collected so far. Execute walks them once,
 * filling URL placeholders, building an encoded query string, adding headers and gathering form or
 * raw body values. It then percent-encodes the URL, appends the query and adds a bearer header.
 * Parameters stay until ClearParameters, so a reused instance sends them again with the next call.
 */
package com.valdetro.api.restapi;

import com.valdetro.api.authentication.IAuthentication;
import com.valdetro.api.utility.RequestParameterType;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * sends one request with the parameters added so far and returns the response body, whatever the
 * status code; "" when there is no body. Named RequestBody parameters go in a form body.
 */
public class RestApiClient
{
	/**
	 * These are the ASCII punctuation marks that EncodeUrl keeps as written; '%' is not among
	 * them, so an already escaped "%20" becomes "%2520".
	 */
	private static final String uriCharacters = "-._~:/?#[]@!$&'()*+,;=";
	/**
	 * May be null, and then no Authorization header is sent.
	 */
	private IAuthentication _auth;
	private ArrayList<RequestParameter> _parameters = new ArrayList<RequestParameter>();

	public RestApiClient(IAuthentication auth)
	{
		_auth = auth;
	}

	public void AddParameter(RequestParameter parameter)
	{
		_parameters.add(parameter);
	}

	public void ClearParameters()
	{
		_parameters.clear();
	}

	public String Get(String url) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		return Execute(new HttpGet(), url);
	}

	public String Post(String url) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		return Execute(new HttpPost(), url);
	}

	public String Put(String url) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		return Execute(new HttpPut(), url);
	}

	public String Patch(String url) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		return Execute(new HttpPatch(), url);
	}

	private String Execute(HttpRequestBase request, String url) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		String query = "";
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		for(RequestParameter parameter : _parameters)
		{
			if(parameter.Type == RequestParameterType.Placeholder)
			{
				// Every "{Name}" is replaced literally before EncodeUrl runs, so a space in the
				// value becomes %20 but '&', '#' or '?' stay as written. A placeholder with no
				// matching parameter keeps its braces, which EncodeUrl turns into %7B and %7D.
				url = url.replace("{" + parameter.Name + "}", parameter.Value);
			}
			else if(parameter.Type == RequestParameterType.QueryString)
			{
				// URLEncoder applies form encoding, so name q with value "a+b c" gives
				// "q=a%2Bb+c". The query is joined only after EncodeUrl, so these escapes are not
				// encoded a second time.
				query += (query.isEmpty() ? "" : "&") + URLEncoder.encode(parameter.Name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(parameter.Value, StandardCharsets.UTF_8);
			}
			else if(parameter.Type == RequestParameterType.RequestHeader)
			{
				request.addHeader(parameter.Name, parameter.Value);
			}
			else if(!parameter.Name.isEmpty())
			{
				// Any other type with a name becomes a form pair. With an empty name, its value is
				// sent as the raw body, which only POST, PUT and PATCH can carry.
				form.add(new BasicNameValuePair(parameter.Name, parameter.Value));
			}
			else if(request instanceof HttpEntityEnclosingRequestBase)
			{
				((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(parameter.Value, StandardCharsets.UTF_8));
			}
		}
		// This is set after the loop, so a form replaces any raw body whatever the order in which
		// parameters were added.
		if(!form.isEmpty() && request instanceof HttpEntityEnclosingRequestBase)
		{
			((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		}
		url = EncodeUrl(url);
		if(!query.isEmpty())
		{
			url += (url.contains("?") ? "&" : "?") + query;
		}
		request.setURI(URI.create(url));
		if(_auth != null)
		{
			// The token is read on every request, so the supplier can hand out a renewed one.
			request.addHeader("Authorization", "Bearer " + _auth.Token());
		}

		// A new client is opened for each request and closed with its response. The SSL context
		// adds no key store of its own, so the JVM's default trust store decides.
		try (CloseableHttpClient client = HttpClients.custom().setSSLContext(SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build()).build();
				CloseableHttpResponse response = client.execute(request))
		{
			HttpEntity entity = response.getEntity();
			// The status code is not checked, so an error body comes back like any other. The body
			// is decoded as UTF-8 whatever charset the response names.
			return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
		}
	}

	// percent-encodes what a URI can't hold (spaces, '%', other than ASCII) and keeps the rest as written
	private static String EncodeUrl(String url)
	{
		StringBuilder encoded = new StringBuilder();
		for(byte b : url.getBytes(StandardCharsets.UTF_8))
		{
			// Works on UTF-8 bytes, so a character beyond ASCII is escaped byte by byte: "ë" is C3
			// AB and becomes "%C3%AB". The c < 0x80 test limits isLetterOrDigit to ASCII letters
			// and digits.
			char c = (char) (b & 0xFF);
			if(c < 0x80 && (Character.isLetterOrDigit(c) || uriCharacters.indexOf(c) >= 0))
			{
				encoded.append(c);
			}
			else
			{
				// Masking maps a negative byte to 0 to 255, so it always prints as exactly two hex
				// digits.
				encoded.append(String.format("%%%02X", b & 0xFF));
			}
		}
		return encoded.toString();
	}
}
