/*
 * Builds HTTP requests from per-instance state and runs them, and offers static helpers that
 * download XML or JSON. A caller fills the base URL, resource, method, parameter maps, headers and
 * optional file through the setters, then calls httpRequest, which picks a GET, file-upload
 * multipart, plain multipart or form-style POST path from that state. Several helpers share one
 * decoding sequence: read the whole body, pass it to ACBase64.decode, take the first 16 bytes as
 * IV and the rest as ciphertext, then call ACAES128 with the caller's key. Most failures are
 * printed and give null or an empty JSON value.
 */
package se.bradavo.SelvevikCore.connetion;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import se.bradavo.SelvevikCore.algorithms.ACAES128;
import se.bradavo.SelvevikCore.algorithms.ACBase64;
import se.bradavo.SelvevikCore.utils.ACUtils;

/**
 * Class that provide REST client capablities to the app.
 */

public class ACRESTClient {

	/**
	 * Prefix of every URL built by httpRequest; the constructor sets it from
	 * BLEnvironment.API_URL.
	 */
	private String baseUrl;
	/**
	 * Appended to baseUrl as it stands with no separator added, so any slash must already be in
	 * one of the two strings.
	 */
	private String resource;
	/**
	 * Values are matched by exact runtime class with getClass() ==, so a subclass of HashMap or
	 * ArrayList matches none of the branches in httpRequest.
	 */
	private HashMap<String,Object> postParameters;
	private HashMap<String,Object> getParameters;
	/**
	 * Compared case-sensitively with "GET" and "POST"; a null value throws NullPointerException in
	 * httpRequest, and any other value builds no request, so httpRequest returns null.
	 */
	protected String method;
	private String fileName;
	private String fileKey;
	/**
	 * Stays null until setEncoding is called or httpRequest fills it from BLEnvironment.ENCODING;
	 * every URLEncoder call uses it as the charset name.
	 */
	private String encoding;
	/**
	 * Only the POST paths copy these onto the request; a GET request never gets them.
	 */
	private HashMap<String,String> headers;
	/**
	 * File-upload mode needs fileInputStream, fileName and fileKey all non-null, and it takes
	 * precedence over isMultipart.
	 */
	private ByteArrayInputStream fileInputStream;
	private boolean isMultipart;
	public static ACRESTClient acRESTClient;
	
	/**
	 * Constructor setting the default base URL
	 */
	
	public ACRESTClient () {
	
		// Later calls to setBaseUrl replace this default for this instance only.
		this.setBaseUrl(BLEnvironment.API_URL);

	}
	
	
	/**
	 * Create a httpClient and a a http GET or POST methoed.
	 * 
	 * @return HttpResponse of the executed request, or null if no request was made. 
	 */
	
	public HttpResponse httpRequest() throws IOException {

		HttpGet 	getRequest 		= null;
		HttpPost 	postRequest		= null;
		HttpClient  httpClient		= null;
		HttpResponse response 		= null;
		MultipartEntity reqEntity	= null;
		
		// The default is filled in lazily, so an encoding set before the call wins and every
		// URLEncoder call below gets a non-null charset.
		if ( this.encoding == null ) {
			
			this.setEncoding(BLEnvironment.ENCODING);
			
		}

		try {

			// A new client and connection manager are built for each call, so nothing is pooled
			// between requests.
			httpClient = ACRESTClient.getNewHttpClient();

			httpClient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");

			String url = baseUrl;

			// The resource is appended as it stands: base "B/" plus resource "items" gives
			// "B/items".
			if ( this.getResource() != null) {

				url += this.getResource();

			}

			// Throws NullPointerException when setMethod was never called.
			if ( this.method.equals("GET") ) {

				// Http GET method

				if ( this.getGetParameters() != null ) {

					// The "?" is added even when the map is empty, which leaves a URL ending in
					// "?".
					url += "?";

					// HashMap iteration order is unspecified, so the order of query pairs need not
					// match insertion order.
					Iterator<String> iterator = this.getGetParameters().keySet().iterator();
					String key = null;

					while ( iterator.hasNext() ) {

						key = iterator.next();

						Object object = this.getParameters.get(key);

						if ( object != null ) {

							// Only exact String and Integer values reach the URL; the other class
							// branches below add nothing.
							if ( object.getClass() == String.class ) {

								url += URLEncoder.encode(key,this.encoding);
								url += "=";
								url += URLEncoder.encode((String) object,this.encoding);

								// The separator depends on whether more keys follow; for example,
								// {a:"x", b:2} yields "a=x&b=2" or "b=2&a=x".
								if ( iterator.hasNext() ) {

									url += "&";

								}

							} else if ( object.getClass() == Integer.class ) {

								url += URLEncoder.encode(key,this.encoding);
								url += "=";
								// The Integer is appended without encoding; its decimal text holds
								// only digits and a minus sign.
								url += (Integer) object;

								if ( iterator.hasNext() ) {

									url += "&";

								}

							} else if ( object.getClass() == Boolean.class ) {

							} else if ( object.getClass() == Double.class ) {

							} else if ( object.getClass() == Float.class ) {

							} else if ( object.getClass() == ArrayList.class ) {

							} else if ( object.getClass() == HashMap.class ) {

							} 

						}

					}

				}

				// Logs the full URL, query included, at debug level.
				Log.d("URL", url);
				
				getRequest = new HttpGet(url);

			} else if ( this.method.equals("POST") ) {

				// Http POST method
				
				// With file

				if ( fileInputStream != null && this.fileName != null && this.fileKey != null ) {

					postRequest = new HttpPost(url);

					reqEntity = new MultipartEntity();


					if ( this.getPostParameters() != null ) {

						Iterator<?> iterator = this.getPostParameters().keySet().iterator();
						String dictKey = null;

						while ( iterator.hasNext() ) {

							dictKey = (String) iterator.next();

							Object object = this.postParameters.get(dictKey);

							if ( object != null ) {

								if ( object.getClass() == String.class ) {

									// Unlike the plain multipart branch, names and values here go
									// into the parts without URL-encoding.
									StringBody stringBody = new StringBody((String) object);
									reqEntity.addPart(dictKey, stringBody);

								} else if ( object.getClass() == Boolean.class ) {


								} else if ( object.getClass() == Integer.class ) {


								} else if ( object.getClass() == Double.class ) {

									StringBody stringBody = new StringBody(String.valueOf((Double) object));
									reqEntity.addPart(dictKey, stringBody);

								} else if ( object.getClass() == ArrayList.class ) {


								} else if ( object.getClass() == HashMap.class ) {


								} 

							}

						}

					}

					// ACUtils turns the whole stream into a byte array in memory; fileName becomes
					// the file name of the part.
					ContentBody contentBody = new ByteArrayBody(ACUtils.getByteArrayFromByteArrayInputStream(this.fileInputStream), this.fileName);
					reqEntity.addPart(this.fileKey, contentBody);

					reqEntity.isRepeatable();

					// addHeader appends rather than replaces, so a header the library also sets
					// can be sent twice.
					if ( this.headers != null ) {

						Iterator<String> iterator = this.headers.keySet().iterator();

						if ( iterator != null ) {

							while ( iterator.hasNext() ) {

								String key = iterator.next();
								postRequest.addHeader(key, this.headers.get(key));

							}

						}

					}

					postRequest.setEntity(reqEntity);

				} else if ( this.isMultipart() == true ) {

					// Multipart without a file: most part names and values are URL-encoded before
					// being placed in the parts.
					postRequest = new HttpPost(url);

					reqEntity = new MultipartEntity();

					if ( this.getPostParameters() != null ) {

						Iterator<?> iterator = this.getPostParameters().keySet().iterator();
						String dictKey = null;

						while ( iterator.hasNext() ) {

							dictKey = (String) iterator.next();

							Object object = this.postParameters.get(dictKey);

							if ( object != null ) {

								if ( object.getClass() == String.class ) {

									StringBody stringBody = new StringBody(URLEncoder.encode((String) object,this.encoding));
									reqEntity.addPart(URLEncoder.encode(dictKey,this.encoding), stringBody);

								} else if ( object.getClass() == Boolean.class ) {


								} else if ( object.getClass() == Integer.class ) {

									StringBody stringBody = new StringBody(URLEncoder.encode(String.valueOf((Integer) object),this.encoding));
									reqEntity.addPart(URLEncoder.encode(dictKey,this.encoding), stringBody);
									
								} else if ( object.getClass() == Double.class ) {

									// The key of a Double part is used without encoding, unlike
									// the String and Integer cases above.
									StringBody stringBody = new StringBody(String.valueOf((Double) object));
									reqEntity.addPart(dictKey, stringBody);

								} else if ( object.getClass() == Date.class) {
								
									Date date = (Date) object;
									// Pattern yyyy-MM-dd in the default time zone gives a
									// zero-padded year-month-day text, with no time part.
									SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
									StringBody stringBody = new StringBody(String.valueOf(simpleDateFormat.format(date)));
									reqEntity.addPart(URLEncoder.encode(dictKey,this.encoding), stringBody);
								
								} else if ( object.getClass() == ArrayList.class ) {

									ArrayList<?> arrayList = (ArrayList<?>) object;
									
									if ( arrayList != null ) {
									
										int arrayListSize = arrayList.size();
										
										for ( int i = 0; i < arrayListSize; i++ ) {
										
											Object object2 = arrayList.get(i);
											
											if ( object2 != null ) {
											
												if ( object2.getClass() == String.class ) {
											
													String string = (String) object2;
													
													if ( string != null && string.equals("") != true ) {
													
														StringBody stringBody = new StringBody(URLEncoder.encode(string,this.encoding));
														// Part name is the encoded key plus the encoded
														// index: key "tags" at index 2 gives "tags%5B2%5D";
														// skipped empty strings leave gaps in the indices.
														reqEntity.addPart(URLEncoder.encode(dictKey,this.encoding) + URLEncoder.encode(("[" + i + "]"),this.encoding), stringBody);
													
													}
													
												}
											
											}
											
										}
									
									}
									
								} else if ( object.getClass() == HashMap.class ) {
									
									HashMap<?,?> hashMap = (HashMap<?,?>) object;
								
									if ( hashMap != null ) {
										
										// For maps other than extra_image_hash, the map's keys,
										// not its values, become part contents, numbered by i: key
										// "opt" with map keys "x" and "y" gives parts "opt0" and
										// "opt1".
										if ( dictKey.equals("extra_image_hash") != true ) {
										
											Iterator<?> iterator2 = hashMap.keySet().iterator();
										
											int i = 0;
										
											while ( iterator2.hasNext() ) {
											
												Object object2 = iterator2.next();
											
												if ( object2.getClass() == String.class ) {
												
													StringBody stringBody = new StringBody(URLEncoder.encode((String) object2,this.encoding));
													reqEntity.addPart(URLEncoder.encode(dictKey,this.encoding) + URLEncoder.encode(String.valueOf(i),this.encoding), stringBody);
													i++;
												
												} else if ( object2.getClass() == Integer.class ) {
												
													StringBody stringBody = new StringBody(URLEncoder.encode(String.valueOf(object2),this.encoding));
													reqEntity.addPart(URLEncoder.encode(dictKey,this.encoding) + URLEncoder.encode(String.valueOf(i),this.encoding), stringBody);
													i++;
												
												} else if ( object2.getClass() == Boolean.class ) {
												
													// Booleans go out as "1" or "0".
													StringBody stringBody = new StringBody(String.valueOf((Boolean) object2 == true ? 1 : 0));
													reqEntity.addPart(URLEncoder.encode(dictKey,this.encoding) + URLEncoder.encode(String.valueOf(i),this.encoding), stringBody);
													i++;
												
												}
											
											}
										
										} else if ( dictKey.equals("extra_image_hash") == true ) {
										
											// extra_image_hash entries each become their own part,
											// named by the entry key and holding its value; a
											// non-String value throws ClassCastException, which
											// httpRequest does not catch.
											Iterator<?> iterator2 = hashMap.keySet().iterator();
											
											while ( iterator2.hasNext() ) {
											
												Object object2 = iterator2.next();
												
												if ( object2.getClass() == String.class ) {
												
													StringBody stringBody = new StringBody(URLEncoder.encode((String) hashMap.get(object2),this.encoding));
													reqEntity.addPart(URLEncoder.encode((String) object2,this.encoding), stringBody);
													
												}
												
											}
											
										} else {
											
                                            Iterator<?> iterator2 = hashMap.keySet().iterator();
											
											while ( iterator2.hasNext() ) {
											
												Object object2 = iterator2.next();
												
												StringBody stringBody = new StringBody(URLEncoder.encode((String) hashMap.get(object2),this.encoding));
												reqEntity.addPart(URLEncoder.encode((String) object2,this.encoding), stringBody);
													
											}
											
										}
										
									}
									
								}

							}
							
						}

					}

					reqEntity.isRepeatable();

					if ( this.headers != null ) {

						Iterator<String> iterator = this.headers.keySet().iterator();

						if ( iterator != null ) {

							while ( iterator.hasNext() ) {

								String key = iterator.next();
								postRequest.addHeader(key, this.headers.get(key));

							}

						}

					}

					postRequest.setEntity(reqEntity);

				} else {	
				
					// Form-style body built by concatenating key=value pairs joined with "&".
					String requestBody = new String();

					if ( this.getPostParameters() != null ) {

						Iterator<?> iterator = this.getPostParameters().keySet().iterator();
						String dictKey = null;

						while ( iterator.hasNext() ) {

							dictKey = (String) iterator.next();

							Object object = this.postParameters.get(dictKey);

							if ( object != null ) {

								if ( object.getClass() == String.class ) {

									requestBody += URLEncoder.encode(dictKey, this.encoding);
									requestBody += "=";
									requestBody += URLEncoder.encode((String) object, this.encoding);
									if ( iterator.hasNext() ) {

										requestBody += "&";

									}

								} else if ( object.getClass() == Integer.class ) {

									requestBody += URLEncoder.encode(dictKey, this.encoding);
									requestBody += "=";
									requestBody += (Integer) object;
									if ( iterator.hasNext() ) {

										requestBody += "&";

									}

								} else if ( object.getClass() == Boolean.class ) {

									requestBody += URLEncoder.encode(dictKey, this.encoding);
									requestBody += "=";
									// true is sent as 1 and false as 0, for example "flag=1".
									requestBody += String.valueOf((Boolean) object == true ? 1 : 0);

									if ( iterator.hasNext() ) {

										requestBody += "&";

									}

								} else if ( object.getClass() == Date.class ) {

									Date date = (Date) object;

									SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

									requestBody += URLEncoder.encode(dictKey, this.encoding);
									requestBody += "=";
									// The formatted date is not URL-encoded; the yyyy-MM-dd text
									// holds only digits and hyphens.
									requestBody += String.valueOf(simpleDateFormat.format(date));
									if ( iterator.hasNext() ) {

										requestBody += "&";

									}

								} else if ( object.getClass() == ArrayList.class ) {

									ArrayList<?> arrayList = (ArrayList<?>) object;

									if ( arrayList != null ) {

										int arrayListSize = arrayList.size();

										for ( int i = 0; i < arrayListSize; i++ ) {

											Object object2 = arrayList.get(i);

											if ( object2 != null ) {

												if ( object2.getClass() == String.class ) {

													String string = (String) object2;

													if ( string != null && string.equals("") != true ) {

														requestBody += URLEncoder.encode(dictKey,this.encoding);
														// Key "ids" at index 0 gives "ids%5B0%5D=value".
														requestBody += URLEncoder.encode(("[" + i + "]"),this.encoding);
														requestBody += "=";
														requestBody += URLEncoder.encode(string,this.encoding);

														// Adds "&" when more list items follow or the outer
														// map has more keys; i is never negative, so the
														// first test always holds.
														if ( ( i >= 0 && i < arrayListSize - 1 ) || iterator.hasNext() ) {

															requestBody += "&";

														}

													} 

												}

											}

										}

									}

								} else if ( object.getClass() == HashMap.class ) {

									HashMap<?,?> hashMap = (HashMap<?,?>) object;

									if ( hashMap != null ) {

										// As in the multipart path, the map's keys are sent as
										// values under numbered names: key "opt" with map keys "x"
										// and "y" gives "opt0=x&opt1=y" in HashMap order.
										if ( dictKey.equals("extra_image_hash") != true ) {

											Iterator<?> iterator2 = hashMap.keySet().iterator();

											int i = 0;

											while ( iterator2.hasNext() ) {

												Object object2 = iterator2.next();

												if ( object2.getClass() == String.class ) {

													requestBody += URLEncoder.encode(dictKey, this.encoding);
													requestBody += URLEncoder.encode(String.valueOf(i), this.encoding);
													requestBody += "=";
													requestBody += URLEncoder.encode((String) object2, this.encoding);

													// Checks both iterators, so a pair is followed by
													// "&" if either this map or the outer map still has
													// entries.
													if ( iterator.hasNext() || iterator2.hasNext() ) {

														requestBody += "&";

													}

													i++;

												} else if ( object2.getClass() == Integer.class ) {

													requestBody += URLEncoder.encode(dictKey, this.encoding);
													requestBody += URLEncoder.encode(String.valueOf(i), this.encoding);
													requestBody += "=";
													requestBody += (Integer) object2;

													if ( iterator.hasNext() || iterator2.hasNext() ) {

														requestBody += "&";

													}

													i++;

												} else if ( object2.getClass() == Boolean.class ) {

													requestBody += URLEncoder.encode(dictKey, this.encoding);
													requestBody += URLEncoder.encode(String.valueOf(i), this.encoding);
													requestBody += "=";
													requestBody += String.valueOf((Boolean) object2 == true ? 1 : 0);

													if ( iterator.hasNext() || iterator2.hasNext() ) {

														requestBody += "&";

													}
													i++;

												}

											}

										} else if ( dictKey.equals("array_params") == true ) {

											Iterator<?> iterator2 = hashMap.keySet().iterator();

											while ( iterator2.hasNext() ) {

												Object object2 = iterator2.next();

												if ( object2.getClass() == String.class ) {

													requestBody += URLEncoder.encode(dictKey, this.encoding);
													requestBody += ":";
													requestBody += URLEncoder.encode((String) object2,this.encoding);

													if ( iterator.hasNext() || iterator2.hasNext() ) {

														requestBody += ",";

													}

												} else if ( object2.getClass() == Integer.class ) {

													requestBody += URLEncoder.encode(dictKey, this.encoding);
													requestBody += ":";
													requestBody += (Integer) object2;

													if ( iterator.hasNext() || iterator2.hasNext() ) {

														requestBody += ",";

													}

												} else if ( object2.getClass() == Boolean.class ) {

													requestBody += URLEncoder.encode(dictKey, this.encoding);
													requestBody += ":";
													requestBody += String.valueOf((Boolean) object2 == true ? 1 : 0);

													if ( iterator.hasNext() || iterator2.hasNext() ) {

														requestBody += ",";

													}

												}

											}

											if ( iterator.hasNext() || iterator2.hasNext() ) {

												requestBody += "&";

											}

										} else if ( dictKey.equals("extra_image_hash") == true ) {
											
											// extra_image_hash entries are flattened into
											// top-level pairs named by their own keys; entries
											// with a null value or a non-String key are left out.
											Iterator<?> iterator2 = hashMap.keySet().iterator();

											while ( iterator2.hasNext() ) {

												Object object2 = iterator2.next();

												if ( object2.getClass() == String.class && hashMap.get(object2) != null ) {

													requestBody += URLEncoder.encode((String) object2, this.encoding);
													requestBody += "=";
													requestBody += URLEncoder.encode(((String) hashMap.get(object2)), this.encoding);

													if ( iterator.hasNext() || iterator2.hasNext() ) {

														requestBody += "&";

													}

												}

											}
											
										} else {

											Iterator<?> iterator2 = hashMap.keySet().iterator();

											while ( iterator2.hasNext() ) {

												Object object2 = iterator2.next();

												requestBody += URLEncoder.encode((String) object2, this.encoding);
												requestBody += "=";
												requestBody += URLEncoder.encode(((String) hashMap.get(object2)), this.encoding);

												if ( iterator.hasNext() || iterator2.hasNext() ) {

													requestBody += "&";

												}

											}

										}

									}

								}

							}

						}

					}

					// The request is created only after the body is complete, so headers and
					// entity are attached together.
					postRequest = new HttpPost(url);

					if ( this.headers != null ) {

						Iterator<String> iterator = this.headers.keySet().iterator();

						if ( iterator != null ) {

							while ( iterator.hasNext() ) {

								String key = iterator.next();
								postRequest.addHeader(key, this.headers.get(key));

							}

						}

					}

					// StringEntity is built without a content type or charset argument, so the
					// library default applies; a form content type has to come through headers.
					postRequest.setEntity(new StringEntity(requestBody));

				}

			} 

			// At most one of the two requests exists; when neither does, response stays null.
			if ( getRequest != null ) {

				response = httpClient.execute(getRequest);

			} else if ( postRequest != null ) {

				response = httpClient.execute(postRequest);

			}

		} catch (ClientProtocolException e) {

			// Only ClientProtocolException is caught here; other IOExceptions leave httpRequest
			// through its throws clause.
			e.printStackTrace();

		}
		
		return response;

	}

	
	/**
	 * Builds a client with HTTP on port 80 and HTTPS on 443 over a thread-safe connection manager,
	 * falling back to a plain DefaultHttpClient when any step of the setup throws.
	 */
	public static HttpClient getNewHttpClient() {

		// Function to prepare a client using MySSLSocketFactory for https connections

		DefaultHttpClient ret = null;
		try {
			
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore, which is then handed to the
			// socket factory's parent constructor.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			// The host name check is set on this factory, which is the one registered for the
			// "https" scheme.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// Sets the HTTP 1.1 protocol version and the content charset from
			// BLEnvironment.ENCODING.
			HttpProtocolParams.setContentCharset(params, BLEnvironment.ENCODING);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			ret = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {

			// The fallback client keeps the library's default scheme registry and parameters.
			ret = new DefaultHttpClient();

		}
		
		return ret;

	}

	
	/**
	 * Opens the URL stream directly, parses it into a DOM and normalizes it; any exception is
	 * printed and null is returned.
	 */
	public static Document fetchXML (String url) {

		// Function to fetch a XML query and return a XML document

		Document document = null;

		try {

			URL localURL = new URL(url);

			DocumentBuilderFactory dbFactory  = DocumentBuilderFactory.newInstance();

			// Don't resolve external entities where the parser supports turning them off

			try {
				// If the parser rejects a feature, the exception is only printed and parsing goes
				// ahead with the parser's defaults.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			DocumentBuilder dBuilder    = dbFactory.newDocumentBuilder();
			document = dBuilder.parse(localURL.openStream());
			// Merges adjacent text nodes so callers see one text node per run of text.
			document.getDocumentElement().normalize();


		} catch (Exception e) {

			e.printStackTrace();

		}
		
		return document; 

	}


	/**
	 * Downloads with getNewHttpClient, decodes and decrypts the body, and returns a reader over
	 * the plaintext in BLEnvironment.ENCODING, or null when any step throws.
	 */
	public static InputStreamReader fetchXMLDocument (String url, byte[] key) {

		// Function that fetch an encrypted xml document and return a InputStream

		InputStreamReader viewsXML = null;

		try {

			// Create a httpClient

			HttpClient httpClient = getNewHttpClient();

			// Set URL 

			HttpGet httpGet = new HttpGet(url);

			// Execute and prepare the entity

			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();

			// Fetch the input stream from httpClient

			InputStream inputStream = entity.getContent();

            // Read the stream to a byte array

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();		

			// Reads in 256-byte chunks until read returns -1, keeping the whole body in memory.
			byte[] buffer = new byte[256];
			int bytesRead = 0;

			while (( bytesRead = inputStream.read(buffer)) > -1 ) {

				byteArrayOutputStream.write(buffer, 0, bytesRead);

			}

			inputStream.close();

			// Make it to a new byte array

			byte[] byteResponce = byteArrayOutputStream.toByteArray();

			// Decrypt the data

			byte[] byteResponceB64 = ACBase64.decode(byteResponce);
			// Layout is 16 IV bytes followed by the ciphertext: a 48-byte decoded payload gives a
			// 16-byte IV and 32 ciphertext bytes. A payload under 16 bytes makes the array size
			// negative, and the general catch turns that into a null result.
			byte[] byteIV = new byte[16];

			byte[] byteCrypted = new byte[ byteResponceB64.length - byteIV.length ];
			System.arraycopy(byteResponceB64, 0, byteIV, 0, byteIV.length);
			System.arraycopy(byteResponceB64, byteIV.length, byteCrypted, 0, byteCrypted.length);

			// The key is passed through unchanged; its required length is set by ACAES128.
			byte[] byteDecrypted = ACAES128.decrypt(key, byteIV, byteCrypted);

			// Transforme the byte array to a input stream

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteDecrypted);
			
			// Create StreamReader for the input stream.
			
			viewsXML = new InputStreamReader(byteArrayInputStream,BLEnvironment.ENCODING);

			// This return is taken on success; the final return is reached only after a catch,
			// with viewsXML still null.
			return viewsXML;

		} catch (MalformedURLException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}
		
		return viewsXML; 

	}

	
	/**
	 * Same decode and decrypt sequence, but fetched with URL.getContent instead of HttpClient;
	 * returns an empty array on any failure, which callers cannot tell apart from an empty list.
	 */
	public static JSONArray fetchAdditionalAds (String url, byte[] key) {
		
		JSONArray json = new JSONArray();
		
		try {
			
			// Get the InputStream for the URL content.
			
			URL localURL = new URL(url);
			
            // Read the stream to a byte array
			
			InputStream inputStream = (InputStream) localURL.getContent();

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();		

			byte[] buffer = new byte[256];
			int bytesRead = 0;

			while (( bytesRead = inputStream.read(buffer)) > -1 ) {

				byteArrayOutputStream.write(buffer, 0, bytesRead);

			}
			
			inputStream.close();
			byte[] byteResponce = byteArrayOutputStream.toByteArray();
			
			// Decrypt the data

			byte[] byteResponceB64 = ACBase64.decode(byteResponce);
			byte[] byteIV = new byte[16];

			byte[] byteCrypted = new byte[ byteResponceB64.length - byteIV.length ];
			System.arraycopy(byteResponceB64, 0, byteIV, 0, byteIV.length);
			System.arraycopy(byteResponceB64, byteIV.length, byteCrypted, 0, byteCrypted.length);

			// Decrypts straight to a String, which is then parsed as a JSON array.
			String responseString = ACAES128.decryptToString(key, byteIV, byteCrypted);
			
			json = new JSONArray(responseString);
			
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return json;
		
	}
	
	
	/**
	 * Downloads, decodes and decrypts a JSON document, writes the text to settings.json in a
	 * Selvevik folder under the app's files directory, then parses it. Any failure gives an empty
	 * JSONObject.
	 */
	public static JSONObject fetchEncryptedJSON (Context context, String url, byte[] key) {

		// Function that fetch an encrypted JSON document, stores it as settings.json and returns it as a JSONObject

		JSONObject jsonObject = new JSONObject();

		try {

			// Get the InputStream for the URL content.

			URL localURL = new URL(url);

			// Read the stream to a byte array

			InputStream inputStream = (InputStream) localURL.getContent();

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();		

			byte[] buffer = new byte[256];
			int bytesRead = 0;

			while (( bytesRead = inputStream.read(buffer)) > -1 ) {

				byteArrayOutputStream.write(buffer, 0, bytesRead);

			}

			inputStream.close();
			byte[] byteResponce = byteArrayOutputStream.toByteArray();

			// Decrypt the data

			byte[] byteResponceB64 = ACBase64.decode(byteResponce);
			byte[] byteIV = new byte[16];

			byte[] byteCrypted = new byte[ byteResponceB64.length - byteIV.length ];
			System.arraycopy(byteResponceB64, 0, byteIV, 0, byteIV.length);
			System.arraycopy(byteResponceB64, byteIV.length, byteCrypted, 0, byteCrypted.length);

			String responseString = ACAES128.decryptToString(key, byteIV, byteCrypted);
			
			File settingsFolderLocal = new File(context.getFilesDir(), "Selvevik");
			
			// The folder is created only when it is missing; the result of mkdirs is not checked,
			// so a failure shows up as an IOException when the file is opened.
			if ( settingsFolderLocal.exists() == false && settingsFolderLocal.isDirectory() == false )  {
			
				settingsFolderLocal.mkdirs();
			
			}
		
			// FileOutputStream without the append flag truncates any earlier settings.json. The
			// file is written before parsing, so text that is not valid JSON is still saved even
			// though an empty object is returned.
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(settingsFolderLocal, "settings.json")), BLEnvironment.ENCODING));
			writer.append(responseString);
			writer.flush();
			writer.close();
			
			jsonObject = new JSONObject(responseString);

		} catch (MalformedURLException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}

		return jsonObject; 

	}

	
	/**
	 * Uses a plain DefaultHttpClient rather than getNewHttpClient. Returns a JSON array, wrapping
	 * a single object in a one-element array, or null when there is no entity, the request fails
	 * or the body does not parse.
	 */
	public static JSONArray methodGET(String uri) {

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(uri);

		JSONArray jsonArray = null;

		try {

			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();

			if ( entity != null ) {

				InputStream inputStream = entity.getContent();

				String res = makeStringFromStream(inputStream);

				try {

					// A "[{" or "[" prefix parses as an array; a "{" prefix wraps one object;
					// anything else is tried as an object, so " {\"a\":1}" with leading whitespace
					// still becomes a one-element array.
					if ( res.startsWith("[{") ) {

						jsonArray = new JSONArray(res);

					} else if ( res.startsWith("{") ) {

						JSONObject js = new JSONObject(res);

						try {				
							jsonArray = new JSONArray();
							jsonArray.put(js);

						} catch (Exception e) {

							e.printStackTrace();

						}

					} else if ( res.startsWith("[") ) {		

						jsonArray = new JSONArray(res);

					} else {

						JSONObject js = null;

						try {

							js = new JSONObject(res);

						} catch (Exception e) {

							e.printStackTrace();

						}

						if ( js != null ) {

							try {				

								jsonArray = new JSONArray();
								jsonArray.put(js);

							} catch (Exception e) {

								e.printStackTrace();

							}

						}

					}

				} catch ( JSONException j ) {}	

			}

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return jsonArray;
	}

	
	/**
	 * Posts data through URLConnection; setDoOutput makes an HTTP connection send a POST. The
	 * response must be one JSON object, which is wrapped in a one-element array; a JSON array or
	 * invalid text throws JSONException, which is swallowed, giving an empty array.
	 */
	public static JSONArray methodPOST ( String path, String data ) {

		JSONArray jsonArray = new JSONArray();
		
		try {

			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);

			// OutputStreamWriter has no charset argument, so data is written in the platform
			// default charset and without any URL-encoding.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

			wr.write(data);
			wr.flush();
			wr.close();
			
			JSONObject jsonObject = new JSONObject(makeStringFromStream(conn.getInputStream()));

			if ( jsonObject != null ) {

				jsonArray.put(jsonObject);

			}

		} catch (MalformedURLException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		} catch ( JSONException e ) {}

		return jsonArray;
	}

	
	/**
	 * Same POST as methodPOST, but the response text is parsed as XML; any caught failure returns
	 * null.
	 */
	public static Document methodPOSTReturnDocument ( String path, String data ) {

		String responceString = "";
		Document doc = null;
		
		try {

			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

			wr.write(data);
			wr.flush();
			wr.close();

			responceString = makeStringFromStream(conn.getInputStream());
			
			// getBytes uses the platform default charset, and the text already carries a "\n"
			// after each line from makeStringFromStream.
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responceString.getBytes());
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Don't resolve external entities where the parser supports turning them off

			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

	        // The builder comes from the factory configured just above.
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        doc = db.parse(byteArrayInputStream);

		} catch (MalformedURLException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return doc;
	}

	
	/**
	 * Reads the whole stream as lines in BLEnvironment.ENCODING and appends "\n" after each,
	 * including the last, so "a\r\nb" becomes "a\nb\n". An empty stream gives "".
	 */
	public static String makeStringFromStream(InputStream stream) {

		BufferedReader bufferedreader = null;

		try {

			bufferedreader = new BufferedReader(new InputStreamReader(stream,BLEnvironment.ENCODING));

		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();

		}

		StringBuilder stringBuilder = new StringBuilder();

		try {

			String current;			

			while ((current = bufferedreader.readLine()) != null) {

				stringBuilder.append(current + "\n");

			} 

		} catch (IOException e) {

			e.printStackTrace();

		} finally {

			try {

				// Closes the caller's stream in every case, so it cannot be reused after this
				// call.
				stream.close();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

		return stringBuilder.toString();

	}
	
	
	/**
	 * Subclass of the HttpClient SSLSocketFactory whose two socket-creating methods use its own
	 * TLS SSLContext, initialised with the platform's default managers, instead of the parent's.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {

		/**
		 * Initialised before the constructor body runs; getInstance can throw
		 * NoSuchAlgorithmException, which the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, 
		KeyManagementException, 
		KeyStoreException, 
		UnrecoverableKeyException {

			// getNewHttpClient passes an empty keystore here; the two overrides below do not read
			// it.
			super(truststore);

			// Use the platform's default trust managers

			sslContext.init(null, null, null);

		}

		/**
		 * Layers TLS over an already-connected socket, keeping the host and port the caller
		 * supplies.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {

			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);

		}

		/**
		 * Returns an unconnected TLS socket, which the connection manager connects later.
		 */
		@Override
		public Socket createSocket() throws IOException {

			return sslContext.getSocketFactory().createSocket();

		}

	}

	/**
	 * Replaces the default set in the constructor; affects only later httpRequest calls.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	
	public String getBaseUrl() {
		return baseUrl;
	}

	
	/**
	 * Stored as given and appended to baseUrl with no separator added.
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}

	
	public String getResource() {
		return resource;
	}

	
	/**
	 * The map is kept by reference, so changes made before httpRequest runs are included in the
	 * request.
	 */
	public void setPostParameters(HashMap<String,Object> postParameters) {
		this.postParameters = postParameters;
	}

	
	public HashMap<String, Object> getPostParameters() {
		return postParameters;
	}

	
	/**
	 * Read only when method is "GET".
	 */
	public void setGetParameters(HashMap<String,Object> getParameters) {
		this.getParameters = getParameters;
	}

	
	public HashMap<String, Object> getGetParameters() {
		return getParameters;
	}

	
	/**
	 * Must be exactly "GET" or "POST" for httpRequest to send anything.
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	
	public String getMethod() {
		return method;
	}
	
	
	/**
	 * Must be a charset name URLEncoder accepts, or encoding throws UnsupportedEncodingException,
	 * an IOException that httpRequest lets through.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	
	public String getEncoding() {
		return encoding;
	}


	/**
	 * Applied only to POST requests, each entry through addHeader.
	 */
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}


	public HashMap<String, String> getHeaders() {
		return headers;
	}
	
	/**
	 * Read completely into memory when httpRequest builds the file part.
	 */
	public void setFileInputStream(ByteArrayInputStream fileInputStream) {
		this.fileInputStream = fileInputStream;
	}


	public ByteArrayInputStream getFileInputStream() {
		return fileInputStream;
	}
	
	/**
	 * Becomes the file name of the uploaded part; needed, together with the stream and fileKey, to
	 * select file-upload mode.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	
	public String getFileName() {
		return fileName;
	}
	

	/**
	 * Used as the part name of the uploaded file.
	 */
	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	
	public String getFileKey() {
		return fileKey;
	}
	
	
	/**
	 * Chooses multipart over form-style POST only when file-upload mode is not active.
	 */
	public void setMultipart(boolean isMultipart) {
		this.isMultipart = isMultipart;
	}

	
	public boolean isMultipart() {
		return isMultipart;
	}

}
