/*
 * Grows a URL string by appending URL-encoded key=value pairs, each prefixed with "&"; both append
 * methods return this so calls can be chained.
 */
package com.elderex.sdk.obfuscated;

import java.net.URLEncoder;

public final class QueryBuilder {
    public String query;

    public QueryBuilder(String url) {
        this.query = url;
    }
    
    public QueryBuilder appendText(String key, String value) {
        this.query += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
        return this;
    }
    
    public QueryBuilder appendNumber(String key, double value) {
        // For example, appendNumber("acc", 100.0) appends "&acc=100.0", because Double.toString
        // keeps the decimal part.
        this.query += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(Double.toString(value));
        return this;
    }

    @Override
    public String toString() { return this.query; }
}
