/*
 * Sends one text request over a fresh TCP connection and reports the reply on the main thread.
 * runRequest starts a thread that connects with a 5 s timeout, writes the text from buildRequest,
 * and reads characters until the server closes the stream or the read timeout hits. It then closes
 * the socket and its streams and posts onResponse or onError through a main-looper Handler. The
 * socket, the streams and response are instance fields shared with that thread, so one instance
 * should carry one request at a time.
 */
package com.callavo.smartlife.model;

import android.os.Handler;
import android.os.Looper;

import com.callavo.smartlife.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {
    // 定义连接超时
    final int CONNECT_TIMEOUT = 5000;
    // 定义等待时间
    final int SO_TIMEOUT = 3000;
    // 定义fast等待时间
    final int FAST_TIMEOUT = 500;
    String logTag = SocketClient.class.getSimpleName();
    Handler mainHandler;
    Socket socket;
    BufferedWriter writer;
    BufferedReader reader;
    String host;
    int port;
    String response = null;
    SocketCallback callback;
    JSONObject pSend = new JSONObject();
    String tempData;
    /**
     * The port text is parsed here, so a non-numeric port throws from the constructor.
     */
    public SocketClient(SocketCallback callback, String host, String port){
        this.callback = callback;
        this.host = host;
        this.port = Integer.parseInt(port);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Uses the 3 s read timeout; runRequest(true) uses 0.5 s instead.
     */
    public void connect() {
        runRequest(false);
    }

    public void notifyError(Exception e){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }
    /**
     * If onResponse throws JSONException, the error is posted back to the main thread through
     * onError.
     */
    public void notifySuccess(String orgResponse){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(orgResponse);
                } catch (JSONException e) {
                    notifyError(e);
                    e.printStackTrace();
                }
            }
        });
    }

    public void runRequest(boolean isFast){
        Logger.debug("msg","** doSocket **");
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Resetting to null means a failure before reading starts (connect, timeout or
                // write) ends in onError(null) rather than in a reply left over from an earlier
                // request.
                response = null;
                try {
                    // 建立连接
                    socket = SocketFactory.getDefault().createSocket();
                    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                    socket.connect(socketAddress, CONNECT_TIMEOUT);
                    // 超时机制
                    if(isFast){
                        socket.setSoTimeout(FAST_TIMEOUT); // 设置超时为0.5秒
                    }else {
                        socket.setSoTimeout(SO_TIMEOUT); // 设置超时为3秒
                    }
                    writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    // buildRequest runs here, for the write and twice more in logging, so it
                    // should return the same text each time and have no side effects.
                    Logger.info(logTag, "doSocket msg1:"+callback.buildRequest());
                    // 发送消息到服务器
                    writer.write(callback.buildRequest());
                    writer.flush();

                    // Set to empty before reading, so a connection that sends nothing reports
                    // success with "".
                    response = "";
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    StringBuilder messages=new StringBuilder();
                    Logger.info(logTag, "doSocket msg2:"+callback.buildRequest());

                    // The loop ends on -1 when the server closes its side. A read timeout throws
                    // out of the loop and leaves response holding the characters read so far,
                    // which are still checked below.
                    for (int intC = reader.read(); intC != -1; intC = reader.read()) {
                        messages.append((char) intC);
                        Logger.info(logTag, "doSocket read:"+messages);
                        response = messages.toString();
                    }
                    Logger.info(logTag, "doSocket msg3:"+callback.buildRequest()+"\nread msg:"+response+"\ntmp:"+tempData);

                }catch(Exception e) {
                    e.printStackTrace();
                }finally{
                    // 关闭socket和相关的reader和writer
                    try {
                        Logger.debug("msg","** Socket close **");
                        if (writer != null) {
                            writer.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Outcomes: null gives onError(null), and "" gives onResponse(""). Text that
                // parses as a JSON object gives onResponse with the unchanged text. Anything else,
                // including a JSON array or a reply cut short by a timeout, gives onError with the
                // parse exception.
                if(response != null){
                    if(response.isEmpty()){
                        notifySuccess("");
                    }else {
                        try {
                            // check json is success
                            JSONObject jsonObject = new JSONObject(response);
                            notifySuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            notifyError(e);
                        }
                    }
                }else {
                    notifyError(null);
                }
            }
        }).start();
    }

    /**
     * Supplies the request text and receives the outcome; both result methods run on the main
     * thread.
     */
    public interface SocketCallback {
        void onResponse(String jsonResponse) throws JSONException;
        void onError(Exception error);
        String buildRequest() throws JSONException;
    }
}
