/*
 * Volley JSON object request that treats an empty response body as a success with a null result.
 * Bodies that fail the JSON validity check are logged and then passed to the standard parser. The
 * shorter constructor uses GET when no request body is given and POST otherwise.
 */
package com.fenvinix.mealsonwheels.util;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest {
  public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
  }

  public CustomJsonObjectRequest(String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
  {
    this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest,
            listener, errorListener);
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    try {
      String jsonString = new String(response.data,
              HttpHeaderParser.parseCharset(response.headers));
      // An empty body would make the base parser fail; here listeners receive null instead and
      // must allow for it.
      if (jsonString.length() == 0) {
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
      }
      // Invalid JSON is only logged; the base parser still runs and reports its own ParseError.
      if (!Util.isJSONValid(jsonString)) {
        Log.d("CustomJsonRequest", "Volley Response String: "+jsonString);
      }
      return super.parseNetworkResponse(response);
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    }
  }

}
