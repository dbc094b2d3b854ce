package com.obratix.android.api;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ObraTixHttpQueryMap extends TreeMap<String, String> {
    static class SignedQuery {
        String queryString;
        String signature;
    }

    private static String escapeQuery(String query) {
        return query.replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("!", "%21").replace("(", "%28").replace(")", "%29").replace("'", "%27");
    }

    public void appendToUri(Uri.Builder uriBuilder, String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        SignedQuery signedQuery = getSignedQuery(secret);
        for (Map.Entry<String, String> param : entrySet()) {
            uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
        }
        uriBuilder.appendQueryParameter("sign", signedQuery.signature);
        String query = escapeQuery(uriBuilder.build().getEncodedQuery());
        Log.e("", "escaped query " + query);
        uriBuilder.encodedQuery(query);
    }

    public SignedQuery getSignedQuery(String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        SignedQuery sq = new SignedQuery();
        StringBuilder queryStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> param : entrySet()) {
            String key = param.getKey();
            String value = escapeQuery(URLEncoder.encode(param.getValue(), "UTF-8"));
            queryStringBuilder.append(key.toLowerCase(Locale.US));
            queryStringBuilder.append("=");
            queryStringBuilder.append(value);
            queryStringBuilder.append("&");
        }
        int length = queryStringBuilder.length();
        if (length > 0) {
            queryStringBuilder.deleteCharAt(length - 1);
        }
        sq.queryString = queryStringBuilder.toString();
        Log.e("", "signed  query " + sq.queryString);
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(sq.queryString.getBytes("UTF-8"));
        messageDigest.update(secret.getBytes("UTF-8"));
        StringBuffer signatureBuffer = new StringBuffer();
        for (byte b : messageDigest.digest()) {
            int i = b & 255;
            if (i < 16) {
                signatureBuffer.append("0");
            }
            signatureBuffer.append(Integer.toHexString(i));
        }
        sq.signature = signatureBuffer.toString().toLowerCase(Locale.US);
        return sq;
    }
}
