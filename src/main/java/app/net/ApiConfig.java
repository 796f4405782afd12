/*
 * Static endpoint settings; ApiClient.fetchDomain reads domainUrl to build its lookup request.
 */
package app.net;

public class ApiConfig {
    public static String domainUrl = "https://login.service.example/account/get_callcenter_domain";
    public static String defaultDomain = "";
}
