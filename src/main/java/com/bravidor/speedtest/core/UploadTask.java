/*
 * Streams blocks of bytes over a raw socket until the shared result reports the test finished or
 * the task is told to stop. run makes up to three connection attempts, each to the given server's
 * host:port or to the default upload endpoint, then calls upload. upload starts the service's
 * sampling timer and loops writing blocks, recording each block's size in the result. Any
 * IOException during connect or upload uses up one attempt, and after three failures the listener
 * gets a ServiceException.
 */
package com.bravidor.speedtest.core;

import android.os.SystemClock;
import android.text.TextUtils;

import com.bravidor.friend.Server;
import com.bravidor.util.IoUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class UploadTask implements Runnable {

    private static final String TAG = "UploadTask";

    private Socket socket;
    private OutputStream os;
    /**
     * Default 1024-byte block, replaced by a larger block when a server is given.
     */
    private byte[] uploadData = new byte[1024];//send data size
    private static final String SERVER_DATA = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final int id; //task id
    private OnDetectSpeedListener mListener;
    private volatile boolean isDone = false;  //stops the upload loop once set
    private final ResourceProduct result;
    private final BaseSpeedTestService mService;
    private static final String VERIFY_CODE = "YOUR_VERIFY_CODE";
    private final Server server;
    /**
     * Bytes written per loop pass and counted in the result; it is kept equal to uploadData's
     * length.
     */
    private int len = 0;

    public UploadTask(BaseSpeedTestService mService, ResourceProduct result, OnDetectSpeedListener mListener, int id, Server server) {
        this.result = result;
        this.mListener = mListener;
        this.id = id;
        len = uploadData.length;
        this.mService = mService;
        this.server = server;
    }

    @Override
    public void run() {
    	
        // Three attempts. A successful upload returns at once, and the finally block still runs on
        // that return.
        for (int i = 3; i > 0; i--) {
            try {
    			if (server != null) {
    				String host = server.getHost();
    				if (!TextUtils.isEmpty(host)) {
    					// The host is expected as "ip:port", and the part after the first colon is
    					// parsed as the port.
    					String hostAndPort[] = host.split(":");
    					String ip = hostAndPort[0];
    					int port = Integer.parseInt(hostAndPort[1]);
                	    
    					connect(ip, port);
    				} else {
    					connect("upload.speedtest.example", Constant.UPLOAD_PORT);
    				}
    			} else {
    				connect("upload.speedtest.example", Constant.UPLOAD_PORT);
    			}
                //start upload
                upload();
                return;

            } catch (SocketException e) {
                SystemClock.sleep(100);
                e.printStackTrace();
            } catch (IOException e) {
                SystemClock.sleep(100);
                e.printStackTrace();
            } finally {
                // Closes the socket and its stream after each attempt, also after a failed write.
                IoUtil.close(socket);
            }
        }

        // while the connection can't setup successfully after 3 times then stop upload task.
        if (mListener != null) {
            mListener.onError(new ServiceException());
        }

    }

    /**
     * onStart fires on every successful connection, so a task that retries can report a start more
     * than once.
     */
    private void connect(String ip, int port) throws IOException, SocketException {

        socket = new Socket(ip, port);
        socket.setKeepAlive(true);

        if (mListener != null) {
            mListener.onStart();
        }
    }

    /**
     * Only flags the task: the write loop checks isDone before its next block. With the listener
     * cleared, no onStart or onError reaches it afterwards.
     */
    public void disconnect() {
    	try {
            mListener = null;
            isDone = true;
    	} catch(Exception e) {
    		
    	}
    }

    private void upload() throws IOException {

        if (socket == null) {
            return;
        }
        os = socket.getOutputStream();

        if (os != null) {


        	if (server != null) {
            	// no verify code for a given server, upload a larger block instead
        		
                int count = Math.round(50000f / 72);
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < count; i++) {
                    sb.append(SERVER_DATA);
                }
                uploadData = sb.toString().getBytes();
                len = uploadData.length;
        	} else {
            	// send verify code
            	os.write(VERIFY_CODE.getBytes());
        	}

        	//start timer before uploading.
            mService.startTimer();

            // Both branches write the same way. For any other net type nothing is written, and the
            // streams are closed straight away.
            switch (result.getNetType()) {
                case Constant.NET_MOBILE:
                    while (!result.isFinish() && !isDone) {

                        os.write(uploadData, 0, len);
                        os.flush();
                        result.write(len);

                    }
                    break;
                case Constant.NET_WIFI:
                    while (!result.isFinish() && !isDone) {
                        os.write(uploadData, 0, len);
                        os.flush();
                        result.write(len);
                    }
                    break;
            }

            // Streams are closed here only when the loop ends normally. An exception skips this and
            // goes back to the retry loop, whose finally closes the socket.
            if (os != null) {
                os.close();
            }
            if (socket != null) {
                socket.close();
            }
        }
    }
}
