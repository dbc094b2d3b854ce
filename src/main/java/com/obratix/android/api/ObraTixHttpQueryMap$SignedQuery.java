package com.obratix.android.api;

class ObraTixHttpQueryMap$SignedQuery {
    String queryString;
    String signature;

    private ObraTixHttpQueryMap$SignedQuery() {
    }

    ObraTixHttpQueryMap$SignedQuery(byte marker) {
        this();
    }
}
