package com.obratix.android.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EasyHttpClient extends DefaultHttpClient {
    public EasyHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }

    public String executeForString(HttpRequestBase request) {
        try {
            InputStream stream = executeForContent(request);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder res = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return res.toString();
                    }
                    res.append(line);
                    res.append('\n');
                }
            } finally {
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(stream);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public JSONObject executeGetForJSONObject(String url) {
        return executeGetForJSONObject(new HttpGet(url));
    }

    public JSONObject executeGetForJSONObject(HttpRequestBase request) {
        try {
            String json = executeForString(request);
            if (TextUtils.isEmpty(json)) {
                throw new JSONException("empty response");
            }
            Object value;
            try {
                value = new JSONTokener(json).nextValue();
                if (JSONObject.class.isInstance(value)) {
                    return (JSONObject) value;
                }
                throw new JSONException("failed to parse response");
            } catch (NumberFormatException e) {
                throw new JSONException("NumberFormatException " + e.getMessage());
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void executeForNothing(HttpRequestBase request) {
        try {
            execute(request);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public InputStream executeForContent(HttpRequestBase request) {
        try {
            HttpEntity entity = executeForEntity(request);
            InputStream in = entity.getContent();
            Header enc = entity.getContentEncoding();
            if (enc == null) {
                return in;
            }
            String encoding = enc.getValue();
            if (TextUtils.isEmpty(encoding)) {
                return in;
            }
            if (encoding.equalsIgnoreCase("deflate")) {
                return new InflaterInputStream(in, new Inflater(true));
            }
            if (encoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(in);
            }
            return in;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public HttpEntity executeForEntity(HttpRequestBase request) {
        try {
            HttpResponse response = execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                return response.getEntity();
            }
            throw new HttpException("HTTP " + response.getStatusLine().getStatusCode());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Bitmap executeGetForBitmap(String url) {
        return executeGetForBitmap(new HttpGet(url));
    }

    public Bitmap executeGetForBitmap(HttpRequestBase request) {
        try {
            InputStream in = executeForEntity(request).getContent();
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = false;
                return BitmapFactory.decodeStream(in, null, o);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
