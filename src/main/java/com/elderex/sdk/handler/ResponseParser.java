package com.elderex.sdk.handler;

/**
 * ResponseParser which turns data from the server into objects of the given type
 *
 * @param <T> type of serialized object
 */
public interface ResponseParser<T> {
  /**
   * Convert data into given object
   * @param responseString response from server
   * @return object instance of curresponding class
   * @throws com.elderex.sdk.handler.ParseException
   */
  public T parse(String responseString) throws ParseException;
}
