/*
 * Process-wide bitmap cache with two layers: soft references in memory keyed by URL, backed by PNG
 * files in a folder on external storage named by the URL's hash. The download methods fetch on the
 * calling thread and keep the URL in loadingUrls during the fetch, so isLoading can report work in
 * progress. They store the result in both layers, and two of them broadcast actionImageLoaded
 * whether or not the fetch succeeded. getBitmap checks memory and then disk, and never the
 * network.
 */
package com.example.servicejar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImageCache {
    private ImageCache() {
    	memoryCache = Collections.synchronizedMap(new HashMap());
    	   
        //获取当前外部存储的状态
        String state = Environment.getExternalStorageState();  
      
        //判断外部存储是否可用，如果不可用则仅使用内存缓存
        externalAvailable = state.equals(Environment.MEDIA_MOUNTED);
        // The disk layer is enabled only if storage was mounted when the singleton was built; this
        // is not checked again later.
        loadingUrls = Collections.synchronizedSet(new HashSet());
        if (externalAvailable) {  
        	cacheDir = Environment.getExternalStorageDirectory().toString()
        			+"/jalvaza_download/SingleSpirit/table/";   
            try {
    			File file = new File(Environment.getExternalStorageDirectory(), "/jalvaza_download/SingleSpirit/table/");
    			if (!file.exists()) {
    				file.mkdirs();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        } 
    }
    
    private static ImageCache instance = null;
    /**
     * Synchronized lazy creation, so concurrent first calls still get one instance.
     */
    public static synchronized ImageCache getInstance() {
        if(instance == null)
            instance = new ImageCache();
        return instance;
    }

    /**
     * Values are soft references, so the garbage collector may reclaim bitmaps under memory
     * pressure; getBitmap then falls back to disk.
     */
    private static Map memoryCache;
    private boolean externalAvailable = false;
    private Set loadingUrls;
    private String cacheDir;
    /**
     * A missing file raises FileNotFoundException, an IOException, which is caught here, so the
     * method returns null.
     */
    private Bitmap loadBitmapFromDisk(String url)
    {  
    	Bitmap bitmap = null;
    	String image = fileNameFor(url);
    	
    	if (image != null) {  
    		String filePathResolved = cacheDir + "/" + image;
    		try {
    			FileInputStream input = new FileInputStream(filePathResolved);
    			bitmap = BitmapFactory.decodeStream(input);
    			input.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return bitmap;
    } 

    /**
     * Uses the URL's String hashCode in decimal, which can be negative, such as "-12345". Two URLs
     * with the same hash share one file.
     */
    private static String fileNameFor(String url) {   
        return String.valueOf(url.hashCode()) ;   
    } 
    
    /**
     * 该方法本身会下载图片，不另外开辟线程
     */
    public Bitmap downloadBitmap(String url, Context context) {
    	Bitmap bitmap = null;
    	try {
    		if(loadingUrls != null) {
    			loadingUrls.add(url);
    		}
            URL imageUrl = new URL(url);
    	    InputStream input = null;
            //建立一个远程连接句柄，此时尚未真正连接  
    	    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();

            input = conn.getInputStream();
    	    bitmap = BitmapFactory.decodeStream(input);
    	    // A failed decode still stores a soft reference to null; getBitmap treats that as a
    	    // miss and tries the disk.
    	    memoryCache.put(url, new SoftReference(bitmap));
    	    
    	    if(externalAvailable && bitmap != null) {
    	    	String fileName = ImageCache.fileNameFor(url);
            	String filePathResolved = cacheDir + "/" + fileName; 
            	FileOutputStream fos = new FileOutputStream(filePathResolved);
            	// PNG is lossless, so the quality value 100 has no effect on it.
            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            	fos.close();
            	// JPEG是有损压缩
    	    }
    	    
            //关闭数据流  
            input.close();  
            //断开连接，释放资源 
            conn.disconnect();
            loadingUrls.remove(url);
            context.sendBroadcast(new Intent(ObjectStore.actionImageLoaded)); 
    	} catch (IOException e) {
    		e.printStackTrace();
    		loadingUrls.remove(url);
    		context.sendBroadcast(new Intent(ObjectStore.actionImageLoaded)); 
    		bitmap = null;
    	}
        return bitmap;
    }
    
    /**
	 * 下载图片后通过Handler发送消息10 -- 该方法本身会下载图片，不另外开辟线程
	 */
	public Bitmap downloadBitmapNotify(String url, Context context, Handler mHandler) {
		Bitmap bitmap = null;
		try {
			if (loadingUrls != null) {
				loadingUrls.add(url);
			}
			URL imageUrl = new URL(url);
			InputStream input = null;
			// 建立一个远程连接句柄，此时尚未真正连接
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();

			input = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			memoryCache.put(url, new SoftReference(bitmap));

			if (externalAvailable && bitmap != null) {
				String fileName = ImageCache.fileNameFor(url);
				String filePathResolved = cacheDir + "/" + fileName;
				FileOutputStream fos = new FileOutputStream(filePathResolved);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				// JPEG是有损压缩
			}

			mHandler.sendEmptyMessage(10);
			// 关闭数据流
			input.close();
			// 断开连接，释放资源
			conn.disconnect();
			loadingUrls.remove(url);
			context.sendBroadcast(new Intent(ObjectStore.actionImageLoaded));
		} catch (IOException e) {
			e.printStackTrace();
			loadingUrls.remove(url);
			context.sendBroadcast(new Intent(ObjectStore.actionImageLoaded));
			bitmap = null;
		}
		return bitmap;
	}
    
    /**
     * Sends no broadcast. With addToCache false, the bitmap is only returned, and neither the
     * memory map nor the disk is touched.
     */
    public Bitmap downloadBitmapToCache(String url, boolean addToCache) {
    	Bitmap bitmap = null;
    	try {
    		if(loadingUrls != null) {
    			loadingUrls.add(url);
    		}
        	
            URL imageUrl = new URL(url);
    	    InputStream input = null;
            //建立一个远程连接句柄，此时尚未真正连接  
    	    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            
            input = conn.getInputStream();
    	    bitmap = BitmapFactory.decodeStream(input);
    	    
    	    //放在需要放在缓存里面
    	    if(addToCache) {
    	    	memoryCache.put(url, new SoftReference(bitmap));
    	    	if (externalAvailable && bitmap != null) {
    	    		String fileName = ImageCache.fileNameFor(url);
    	    		String filePathResolved = cacheDir + "/" + fileName; 

    	    		FileOutputStream fos = new FileOutputStream(filePathResolved);
    	    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    	    		fos.close();
    	    		// JPEG是有损压缩
    	    	}
    	    }

            
            //关闭数据流  
            input.close();  
            //断开连接，释放资源 
            conn.disconnect();
            
    		
            loadingUrls.remove(url);
    	} catch (IOException e) {
    		e.printStackTrace();
    		loadingUrls.remove(url);
    		bitmap = null;
    	}
        return bitmap;
    }
    
    /**
     * True only while a download method is between adding and removing this URL.
     */
    public boolean isLoading(String url) {
    	if (loadingUrls != null && loadingUrls.contains(url))
    		return true; 
    	return false;
    }
    /**
     * Lookup order is memory first, then disk when storage was available. A disk hit is put back
     * into memory so the next call skips decoding.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        
      //向内存空间请求图片资源   
        if (memoryCache.containsKey(url))  
        {  
          //重新封装，保证线程安全   
            synchronized (memoryCache)  
            {  
              //取出软引用空间   
                SoftReference sr = (SoftReference) memoryCache.get(url);  
                if (sr != null) {
                  //从软引用空间获得Bitmap对象   
                    bitmap = (Bitmap) sr.get();  
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            }  
        } 
        
      //若Bitmap对象为null   
        if ((bitmap == null) && externalAvailable)  {  
          //从SDCARD空间请求图片资源   
            bitmap = loadBitmapFromDisk(url);  
          //再次保存在内存空间   
        	if(bitmap != null) {
        		memoryCache.put(url, new SoftReference(bitmap)); 	
        	}
        }  
        return bitmap;
    }
    
}
