package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;

/**
 * {@link Parser} implementation reading a {@link LimitsConfig} with Gson
 */
public final class GsonParser implements Parser<Object> {
	private Gson gson;
    
    public GsonParser() {
        gson = new Gson();
    }
    
    @Override	
    public final Object parse(String json) throws ParsingException {
    	// Always returns a LimitsConfig; callers must cast it because the type parameter is
    	// Object.
    	return gson.fromJson(json, LimitsConfig.class);
    }
}
