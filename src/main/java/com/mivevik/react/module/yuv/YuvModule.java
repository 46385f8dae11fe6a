/*
 * Downloads one raw frame per call from a byte range of a remote resource, caches it as a file at
 * a caller-given path and settles a React Native promise with that path. fetch returns the path at
 * once when the file already exists; otherwise it queues a FetchThread on a five-thread pool. Its
 * run reads the range with fetchData, checks the length and content, and passes the bytes to
 * createFile, which writes them through a temporary file. The pool is the only shared state and is
 * shut down by invalidate.
 */
package com.mivevik.react.module.yuv;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YuvModule extends ReactContextBaseJavaModule {

  private ExecutorService executorService;

  public YuvModule(ReactApplicationContext context) {
      super(context);
      executorService = Executors.newFixedThreadPool(5);
  }

  @ReactMethod
  public void fetch(String url, int begin, int width, int height, String format, String pic, Promise promise) {
      File f = new File(pic);
      if(f.exists()) {
          if(null != promise) {
              promise.resolve(pic);
          }
          return;
      }
      FetchThread t = new FetchThread(url, begin, width, height, format, pic, promise);
      executorService.execute(t);
  }

    @Override
    public String getName() {
        return "Yuv";
    }

    @Override
    public void invalidate() {
        // The host drops this module on reload; its pool's idle threads would otherwise stay.
        executorService.shutdown();
    }

    private byte[] fetchData(String urlPath, int begin, int end){
        HttpURLConnection conn = null;
        InputStream inStream = null;
        try {
            URL url=new URL(urlPath);
            conn=(HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3 * 1000);//设置连接超时时间为3秒
            conn.setReadTimeout(5 * 1000);//设置读取超时时间为5秒
            conn.setRequestMethod("GET");//设置请求方式为GET


            // The Range end is inclusive, so begin 0 and end 99 ask for 100 bytes; a server that
            // ignores Range answers 200 with the whole body, which is accepted here and left to
            // the caller's length check.
            conn.setRequestProperty("Range", "bytes=" + begin + "-" + end);

            int code = conn.getResponseCode();//访问返回状态码
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL){
                inStream = conn.getInputStream();//获取响应的输入流对象

                byte[]buffer=new byte[1024];
                int len=-1;
                ByteArrayOutputStream outStream=new ByteArrayOutputStream();
                while((len=inStream.read(buffer))!=-1){
                    outStream.write(buffer,0,len);
                }
                return outStream.toByteArray();
            }else{
                // This exception is caught just below and wrapped again, so callers get a
                // RuntimeException whose cause carries this message.
                throw new RuntimeException(conn.getResponseMessage() + " (response code: " + code + ")");
            }
        }catch(Throwable t){
            throw new RuntimeException(t);
        }finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    private void createFile(byte[] byts, String strFileName)
    {
        OutputStream outStream = null;
        File part = null;
        try{
            // With no slash in strFileName, lastIndexOf gives -1 and substring throws, which the
            // catch below rethrows wrapped in a RuntimeException.
            String dir = strFileName.substring(0, strFileName.lastIndexOf('/'));
            File fileDir=new File(dir);
            if(!fileDir.exists()){
                fileDir.mkdirs();
            }

            File file = new File(strFileName);
            if(file.exists()){
                file.delete();
            }

            // The frame is written beside pic and renamed to it once whole, or fetch would take a
            // half-written file for a finished result.
            part = File.createTempFile("yuv", ".part", fileDir);
            outStream = new FileOutputStream(part);
            outStream.write(byts);
            outStream.close();
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part + " to " + file);
            }

        } catch (Exception e) {
            // Removes the temporary file so that a failed write leaves neither a partial target
            // nor a stray .part file behind.
            if (null != part) {
                part.delete();
            }
            throw new RuntimeException(e);
        } finally {
            if (null != outStream) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class FetchThread extends Thread {
        private String url;
        private int begin;
        private int width;
        private int height;
        private String format;
        private String pic;
        private Promise promise;

        public FetchThread(String url, int begin, int width, int height, String format, String pic, Promise promise) {
            this.url = url;
            this.begin = begin;
            this.width = width;
            this.height = height;
            this.format = format;
            this.pic = pic;
            this.promise = promise;
        }

        @Override
        public void run() {
            try {
                // Two bytes per pixel, so a 640 by 480 frame needs 614400 bytes, requested as
                // begin through begin + 614399.
                int size = width * height * 2;

                byte[] bytes = fetchData(url, begin, begin + size - 1);
                // The body must match the requested size exactly, and one under 30 bytes is
                // rejected before YuvDataKit.isYuvDataError is called with that count.
                if (bytes.length != size || bytes.length < 30 || YuvDataKit.isYuvDataError(bytes, 30)) {
                    throw new RuntimeException("original data error");
                }

                createFile(bytes, pic);

                if (null != promise) {
                    promise.resolve(pic);
                }

            } catch (Throwable t) {
                // Network, validation and file-writing failures all end here, so a non-null
                // promise is settled once for each queued fetch.
                t.printStackTrace();
                if (null != promise) {
                    promise.reject(t);
                }
            }
        }
    }
}
