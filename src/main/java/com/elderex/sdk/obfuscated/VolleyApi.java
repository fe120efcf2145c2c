/*
 * Builds a GET URL from an ApiRequest and queues it on Volley as a JSON request. performRequest
 * appends query parameters, passes the URL and listener to several methods of class N, creates one
 * instance of class O shared by the success and error listeners, and adds the request to the
 * shared queue. buildUserAgentHeaders reads the shared context to put the app's version name into
 * a User-Agent string.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The queue and context are static and shared by every instance: the first Context constructor
 * call starts the queue, and the most recent one sets the context.
 */
public final class VolleyApi {
  private static RequestQueue requestQueue;
  private static Context appContext;

  public VolleyApi() {
  }

  public VolleyApi(Context packageContext) {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(packageContext);
    }
    appContext = packageContext;
  }

  /**
   * Produces "Mobile SDK/<versionName> (Android; Android <release>)"; without a context, or if the
   * package lookup fails, the "/<versionName>" part is left out. A new map is returned on each
   * call.
   */
  public static HashMap buildUserAgentHeaders() {
    StringBuilder userAgent = new StringBuilder();
    userAgent.append("Mobile SDK");
    if (appContext != null) {
      try {
        String versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        userAgent.append("/" + versionName);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    userAgent.append(" (");
    userAgent.append("Android; ");
    userAgent.append("Android " + Build.VERSION.RELEASE);
    userAgent.append(")");

    HashMap headers = new HashMap();
    headers.put("User-Agent", userAgent.toString());
    return headers;
  }

  public final void performRequest(ApiRequest request)
  {
    try {
      QueryBuilder urlBuilder = new QueryBuilder(request.url);
      // Added before the other parameters, which follow in a fixed order: namespace, lat, lng,
      // radius, udid.
      urlBuilder.appendText("api_version", "3");

      if (request.namespace != null) {
        String namespaceKey = "namespace";
        String namespaceVal = request.namespace;
        // Appended by hand with the one-argument URLEncoder.encode, which uses the platform
        // default charset.
        urlBuilder.query = urlBuilder.query + "&" + URLEncoder.encode(namespaceKey) + "=" + URLEncoder.encode(namespaceVal);
      }

      if (request.location != null) {
        urlBuilder.appendNumber("lat", request.location.getLatitude());
        urlBuilder.appendNumber("lng", request.location.getLongitude());
        // radius is sent only with a location and only when accuracy is non-zero; with no
        // location, neither coordinates nor radius appear.
        if (request.accuracy != 0.0D) {
          urlBuilder.appendNumber("radius", request.accuracy);
        }
      }

      // Null and empty identifiers are both skipped.
      if ((request.openUdid != null) && (!request.openUdid.isEmpty())) {
        urlBuilder.appendText("udid", request.openUdid);
      }

      Object[] logArgs = { request.url, request.namespace, request.location, Double.valueOf(request.accuracy), urlBuilder.toString() };

      // An exception from any call to class N aborts the request before anything is queued.
      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("d", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { "elderex.ApiRequest", "(toUrl (base-url %s) (namespace %s) (location %s) (radius %s) -> (url %s))", logArgs })).intValue();
      } catch (Throwable throwable) {
        throw throwable.getCause();
      }

      String url = urlBuilder.toString();
      String tag = "elderex.VolleyConnection";
      Object[] args = { url };

      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("e", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { tag, "(performJsonRequest (url %s))", args })).intValue();
      } catch (Throwable throwable) {
        throw throwable.getCause();
      }

      logArgs = new Object[] { url };
      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("d", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { tag, "requestUrl -> %s", logArgs })).intValue();
      } catch (Throwable throwable) {
        throw throwable.getCause();
      }

      logArgs = new Object[] { request.listener };
      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("d", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { tag, "listener   -> %s", logArgs })).intValue();
      } catch (Throwable throwable) {
        throw throwable.getCause();
      }

      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("c", new Class[] { String.class, String.class }).invoke(null, new Object[] { tag, "(performJsonRequest: " + url })).intValue();
      } catch (Throwable throwable) {
        throw throwable.getCause();
      }

      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("c", new Class[] { String.class, String.class }).invoke(null, new Object[] { tag, "requestUrl: " + url })).intValue();
      } catch (Throwable throwable) {
        throw throwable.getCause();
      }

      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("c", new Class[] { String.class, String.class }).invoke(null, new Object[] { tag, "listener: " + request.listener })).intValue();
      } catch (Throwable throwable) {
        throw throwable.getCause();
      }

      Object timingHolder;
      try {
        // Created through its no-argument constructor; the same instance goes to both listeners
        // and is the target of method b once the request is queued.
        timingHolder = ReflectionBridge.loadClass("com.elderex.sdk.obfuscated.O").getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
      }
      catch (Throwable throwable) {
        throw throwable.getCause();
      }

      SuccessListener successListener = new SuccessListener(request.listener, timingHolder);
      // A GET with a null body.
      ErrorHandler errorHandler = new ErrorHandler(request.listener, url, timingHolder);
      JsonObjectRequest jsonObjectRequest = new AuthenticatedJsonRequest(this, Request.Method.GET, url, null, successListener, errorHandler);
      // Volley's DefaultRetryPolicy with a 5000 ms initial timeout, one retry and backoff
      // multiplier 1.0, so at most two attempts of 5000 ms each.
      DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1.0F);
      jsonObjectRequest.setRetryPolicy(retryPolicy);

      // The queue is checked only after the request is built, so an uninitialised queue throws
      // IllegalStateException after the calls to class N have already run.
      if (requestQueue != null)
      {
        requestQueue.add(jsonObjectRequest);

        try {
          // Runs only after the request has been added to the queue.
          ReflectionBridge.loadClass("com.elderex.sdk.obfuscated.O").getMethod("b", new Class[0]).invoke(timingHolder, new Object[0]);
          return;
        } catch (Throwable throwable) {
          throw throwable.getCause();
        }
      }
      throw new IllegalStateException("RequestQueue not initialized");
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
