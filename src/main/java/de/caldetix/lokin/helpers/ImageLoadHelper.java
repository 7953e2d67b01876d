/*
 * Wraps Universal Image Loader. init configures its shared instance with memory and disk caching
 * as defaults, and loadImage shows a URI in an ImageView with an optional placeholder and an
 * optional success or error callback. init has to run before any loadImage call, because every
 * load goes through that shared instance.
 */
package de.caldetix.lokin.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoadHelper {
  
  public static void init(Activity activity) {
    DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
        .cacheOnDisk(true).build();
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
        .defaultDisplayImageOptions(defaultOptions)
        .imageDownloader(new BaseImageDownloader(activity)).build();
    ImageLoader.getInstance().init(config);
  }
  
  public static void loadImage(String uri, final ImageView imgView) {
    loadImage(uri, imgView, -1, null);
  }
  
  public static void loadImage(String uri, final ImageView imgView, int placeHolder) {
    loadImage(uri, imgView, placeHolder, null);
  }
  
  public static void loadImage(String uri, final ImageView imgView, int placeHolder,
      final ImageReady callback) {
    DisplayImageOptions opt;
    // A value of -1 means no placeholder; any other value is the drawable shown while loading, for
    // an empty URI and on failure. Both branches cache in memory and on disk.
    if (placeHolder != -1)
      opt = new DisplayImageOptions.Builder().cacheInMemory(true)
          .showImageOnLoading(placeHolder).showImageForEmptyUri(placeHolder)
          .showImageOnFail(placeHolder).cacheOnDisk(true).build();
    else
      opt = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    
    // onError fires on failure and onSuccess only when a bitmap arrived. Start and cancel are
    // ignored, so a cancelled load triggers neither callback.
    ImageLoader.getInstance().displayImage(uri, imgView, opt, new ImageLoadingListener() {
      
      @Override
      public void onLoadingStarted(String imageUri, View view) {
        
      }
      
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (callback != null)
          callback.onError();
      }
      
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (callback != null && loadedImage != null)
          callback.onSuccess();
      }
      
      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        
      }
    });
  }
  
  /**
   * Outcome notification for the four-argument loadImage; it may be null there.
   */
  public interface ImageReady {
    public void onSuccess();
    
    public void onError();
  }
}
