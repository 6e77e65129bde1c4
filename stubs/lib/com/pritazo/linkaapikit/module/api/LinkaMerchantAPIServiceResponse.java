// Stand-in for the Linka SDK's LinkaMerchantAPIServiceResponse: the Linka cloud's answer to a token request.
package com.pritazo.linkaapikit.module.api;

public class LinkaMerchantAPIServiceResponse {
    public String status;
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        public String access_token;
    }
}
