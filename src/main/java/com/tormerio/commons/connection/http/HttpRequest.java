/*
 * HTTP methods. HttpConnection sends the enum's name as the request method.
 */
package com.tormerio.commons.connection.http;

public class HttpRequest
{
    public enum HttpMethod
    {
        GET, POST
    }
}
