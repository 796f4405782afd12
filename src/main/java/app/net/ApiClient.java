/*
 * Singleton client for the login and call-center HTTP services. Each public method builds its
 * request, runs it on a new background thread, parses the JSON reply and reports through a
 * ResultCallback. Callbacks therefore arrive on that worker thread, not on the caller's.
 * fetchDomain resolves a per-account service URL ending in /commonInte. In every method, any
 * exception, including a JSON key that is missing, ends in onError.
 */
package app.net;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient {

    private static ApiClient instance;

    /**
     * Creates the single instance lazily; the method is synchronized so two concurrent first calls
     * cannot create two instances.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {}

    public void fetchDomain(String account, ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The account name is URL-encoded as UTF-8 so spaces or & cannot break the
                    // query string.
                    String urlApi = ApiConfig.domainUrl + "?accountName=" + URLEncoder.encode(account, "UTF-8");
                    String result = HttpUtil.get(urlApi);
                    JSONObject jsonObj = new JSONObject(result);
                    int errcode = jsonObj.getInt("errcode");
                    if (errcode == 0) {
                        JSONObject resultObj = jsonObj.getJSONObject("result");
                        String domainRes = resultObj.getString("domain");
                        if (!TextUtils.isEmpty(domainRes)) {
                            String url = domainRes.startsWith("http") ? "" : "https://";
                            callback.onSuccess(url + domainRes + "/commonInte");
                        } else {
                            callback.onError("");
                        }
                    } else {
                        // Uses errmsg when it is non-empty; if the key is absent, getString throws
                        // and the catch reports an empty message.
                        String errorMsg = !TextUtils.isEmpty(jsonObj.getString("errmsg")) ? jsonObj.getString("errmsg") : "";
                        callback.onError(errorMsg);
                    }
                }catch (Exception e) {
                    callback.onError("");
                }
            }
        }).start();
    }

    /**
     * Posts the credentials as a JSON body. On success it copies the SIP login fields from the
     * nested result object into a map for the caller.
     */
    public void loginUser(String loginName, String password, String urlApi, ResultCallback<Map<String,String>> callback) {
        Map<String,String> map = new HashMap<>();
        map.put("loginName", loginName);
        map.put("password", password);
        map.put("flag", "20");
        map.put("type", "sdk");
        map.put("", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.post(urlApi, new JSONObject(map).toString());
                    JSONObject jsonObj = new JSONObject(result);

                    // The success flag is read as text and must equal "true"; any other value
                    // reports an empty error.
                    boolean success = "true".equals(jsonObj.getString("success"));
                    if (success) {
                        // A non-empty resultCode other than "0000" counts as a failure. Codes
                        // 4444, 5555 and 6666 give an empty message, 7777 gives a fixed message,
                        // and any other code gives the server's resultMsg.
                        if (!TextUtils.isEmpty(jsonObj.getString("resultCode"))
                                && !"0000".equals(jsonObj.getString("resultCode"))
                        ) {
                            String resultCode = jsonObj.getString("resultCode");
                            if ("4444".equals(resultCode)) {
                                callback.onError("");
                            } else if ("5555".equals(resultCode)) {
                                callback.onError("");
                            } else if ("6666".equals(resultCode)) {
                                callback.onError("");
                            } else if ("7777".equals(resultCode)) {
                                callback.onError(" \u60a8\u76ee\u524d\u5728\u975e\u529e\u516c\u533a\u57df,\u4e0d\u5141\u8bb8\u767b\u5f55!");
                            } else {
                                String errorMsg = !TextUtils.isEmpty(jsonObj.getString("resultMsg")) ? jsonObj.getString("resultMsg") : "";
                                callback.onError(errorMsg);
                            }
                        } else {
                            // With no failure code, the result field must be non-empty before it
                            // is parsed as an object; otherwise resultMsg is reported.
                            if (!TextUtils.isEmpty(jsonObj.getString("result"))) {
                                JSONObject result2JSON = jsonObj.getJSONObject("result");
                                // A true ClientDialoutDisable rejects the login with an empty
                                // message; a missing key throws and also ends in onError.
                                if (!result2JSON.getBoolean("ClientDialoutDisable")) {
                                    HashMap<String,String> map2Login = new HashMap<>();
                                    if (!TextUtils.isEmpty(result2JSON.getString(""))
                                            && !TextUtils.isEmpty(result2JSON.getString("sipPassword"))
                                            && !TextUtils.isEmpty(result2JSON.getString("")  ))
                                    {
                                        map2Login.put("",result2JSON.getString(""));
                                        map2Login.put("sipPassword",result2JSON.getString("sipPassword"));
                                        map2Login.put("",result2JSON.getString(""));
                                        // The literal text "null" is treated like a blank value
                                        // here and stored as "".
                                        map2Login.put("",!TextUtils.isEmpty(result2JSON.getString("")) && !"null".equals(result2JSON.getString("") )? result2JSON.getString(""): "");
                                        // When blank, proxyUrl and standbyProxyUrl are stored as
                                        // "", so the success map holds both keys even when the
                                        // server omits their values.
                                        map2Login.put("proxyUrl", TextUtils.isEmpty(result2JSON.getString("proxyUrl")) ? "" : result2JSON.getString("proxyUrl"));
                                        map2Login.put("standbyProxyUrl", TextUtils.isEmpty(result2JSON.getString("standbyProxyUrl")) ? "" : result2JSON.getString("standbyProxyUrl"));
                                        map2Login.put("",!TextUtils.isEmpty(result2JSON.getString("")) ? result2JSON.getString("") : "");

                                        callback.onSuccess(map2Login);
                                    } else {
                                        String errorMsg = !TextUtils.isEmpty(jsonObj.getString("resultMsg")) ? jsonObj.getString("resultMsg") : "";
                                        callback.onError(errorMsg);
                                    }
                                }else {
                                    callback.onError("");
                                }
                            } else {
                                String errorMsg = !TextUtils.isEmpty(jsonObj.getString("resultMsg")) ? jsonObj.getString("resultMsg") : "";
                                callback.onError(errorMsg);
                            }
                        }
                    } else {
                        callback.onError("");
                    }
                }catch (Exception e) {
                    callback.onError("");
                }
            }
        }).start();
    }

    /**
     * Appends "/commonInte" to urlApi, so the caller passes a base URL without that suffix. Both
     * outcomes of the success flag call onSuccess; only an exception, such as a reply lacking
     * "success", reaches onError.
     */
    public void registerIntegratedUser(String account, String name, String phone, String urlApi, ResultCallback<String> callback) {
        Map<String,String> map = new HashMap<>();
        map.put("account", account);
        map.put("flag", "1025 ");
        map.put("integratedid", name);
        map.put("phonenum", phone);
        map.put("ExtenType", "Local");
        map.put("SignIn", "1");
        map.put("", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.post(urlApi + "/commonInte", new JSONObject(map).toString());
                    JSONObject jsonObj = new JSONObject(result);
                    if ("true".equals(jsonObj.getString("success"))) {
                        callback.onSuccess("");
                    } else {
                        callback.onSuccess("");
                    }
                }catch (Exception e) {
                    callback.onError("");
                }
            }
        }).start();
    }


    /**
     * Posts the service number and, if successful, returns the primary and standby SIP server
     * entries in a map.
     */
    public void fetchPbxServers(String serviceNo, String urlApi, ResultCallback<Map<String,String>> callback) {
        Map<String,String> map = new HashMap<>();
        map.put("serviceNo", serviceNo);
        map.put("flag", "1139");
        map.put("", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.post(urlApi, new JSONObject(map).toString());
                    JSONObject jsonObj = new JSONObject(result);
                    if ("true".equals(jsonObj.getString("success"))) {
                        // isNull is true for both a missing key and a JSON null, so either case
                        // becomes "" instead of throwing.
                        String sipServer = jsonObj.isNull("") ? "" : jsonObj.getString("");
                        String pbxStandbySipServer = jsonObj.isNull("pbxStandbySipServer") ? "" : jsonObj.getString("pbxStandbySipServer");

                        // Fails only when both servers are blank; a reply with just one of them
                        // set still succeeds.
                        if (TextUtils.isEmpty(sipServer) && TextUtils.isEmpty(pbxStandbySipServer)) {
                            callback.onError("");
                        } else {
                            Map<String,String> res = new HashMap<>();
                            res.put("pbxStandbySipServer",pbxStandbySipServer);
                            res.put("",sipServer);
                            callback.onSuccess(res);
                        }
                    } else {
                        callback.onError("");
                    }
                }catch (Exception e) {
                    callback.onError("");
                }
            }
        }).start();
    }
}
