/*
 * Checks a login session against a remote HTTP endpoint. doPost signs the form data, sends it on a
 * new thread and passes the JSON reply to sessionVerifyState, which saves an age through
 * LimitUtils on success. Init returns one shared instance, and that instance holds the caller's
 * VerifyState callback. Both the network step and the parsing step invoke that callback, on the
 * background thread rather than on the caller's thread.
 */
package com.ixtenix.talkingfriends.billing.impl;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.LimitUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifySession {

    private static VerifySession mVerifySession;
    private VerifyState mVerifyState;

    private VerifySession() {

    }

    public static VerifySession Init() {
        if (mVerifySession == null) {
            mVerifySession = new VerifySession();
        }
        return mVerifySession;
    }

    public void doPost(final String data, final String appSecret, VerifyState verifyState) {
        // Each call replaces mVerifyState, so the callback from the most recent doPost receives
        // the results of any request still in flight.
        mVerifyState = verifyState;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String signature = HmacSHA1Encryption.HmacSHA1Encrypt(data, appSecret);
                // The signature is computed over the unsigned data with the app secret, then
                // appended as the last form field: the data string followed by "&signature=" and
                // that value.
                String postData = data + "&" + "signature" + "=" + signature;
                String returnString = doPost(postData);
                Log.e("MiVerify", "-----------------returnString : " + returnString);
                sessionVerifyState(returnString);
            }
        }).start();
    }

    private void sessionVerifyState(String returnString) {
        // request failed; Failure() has already been reported
        if (returnString == null) {
            return;
        }
        try {
            JSONObject jObject = new JSONObject(returnString);
            if (jObject.has("errcode")) {
                // Only errcode 200 returns without calling Failure; any other code, listed or not,
                // is logged where listed and then falls through to Failure. A reply with no
                // errcode calls neither callback.
                switch (jObject.getInt("errcode")) {
                    case 200:
                        Log.e("MiVerify", "验证成功");
                        // Age source order: a numeric "age" field is saved as it is; otherwise an
                        // "adult" value of 408 saves 18 and any other adult value saves 16; with
                        // neither field nothing is saved. For example, {"errcode":200,"adult":408}
                        // stores 18.
                        if (jObject.has("age")) {
                            LimitUtils.getInstance().saveVeriftStateAndAge(jObject.getInt("age"));
                        } else if (jObject.has("adult")) {
                            if (jObject.getInt("adult") == 408) {
                                LimitUtils.getInstance().saveVeriftStateAndAge(18);
                            } else {
                                LimitUtils.getInstance().saveVeriftStateAndAge(16);
                            }
                        }
                        return;
                    case 1001:
                        Log.e("MiVerify", "没有在小米后台配置计费点，故小米返回错误 1001");
                        break;
                    case 1515:
                        Log.e("MiVerify", "Appid 错误，故小米返回错误 1515");
                        break;
                    case 1525:
                        Log.e("MiVerify", "signature 错误，故小米返回错误 4002");
                        break;
                    case 4002:
                        Log.e("MiVerify", "appid, uid, session 不匹配(常\u2ec5为session过期)，故小米返回错误 4002");
                        break;
                    default:
                        break;
                }
                mVerifyState.Failure();
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed, and no callback is made for it.
            e.printStackTrace();
        }

    }

    private String doPost(String data) {

        String result = null;
        try {
            URL httpUrl = new URL("https://mis.migc.xiaomi.com/api/biz/service/loginvalidate");
            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
            // Only the connect timeout is set here; no read timeout is set for the response.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            Log.e("MiVerify", "-----------------doPost");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            // Content-Length is the UTF-8 byte count, which is larger than data.length() when the
            // data contains non-ASCII characters.
            conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes("utf-8").length));
            conn.setDoOutput(true);
            OutputStream outStream = conn.getOutputStream();
            outStream.write(data.getBytes("utf-8"));
            outStream.flush();
            outStream.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                BufferedReader bfr = new BufferedReader(new InputStreamReader(in, "utf-8"));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = bfr.readLine()) != null) {
                    // Each line gets a trailing newline, so the returned body ends with a newline,
                    // which JSONObject ignores as whitespace.
                    sb.append(line).append('\n');
                }
                // 关闭流

                bfr.close();
                result = sb.toString();
                // Successful fires as soon as an HTTP 200 body is read, before its errcode is
                // examined, so it means the request went through, not that the session was
                // accepted.
                mVerifyState.Successful();
                return result;
            } else {
                mVerifyState.Failure();
                return result;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions: Failure is reported and null is
        // returned, which sessionVerifyState then skips.
        mVerifyState.Failure();

        return result;
    }


    public interface VerifyState {
        void Successful();

        void Failure();
    }

}
