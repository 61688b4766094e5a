/*
 * Fills an already built frame list for every animation of its controller, reporting progress
 * until all frames are done. The background thread posts each animation's loadFrames call to the
 * main looper, counts the DoneCallback calls and waits on a latch until they catch up with the
 * expected total or cancellation intervenes. Afterwards, on the main thread, it clears the
 * controller's prepareTask, reports the finish and redraws the current frame if playback is
 * paused.
 */
package com.bradanor.velocityweather.Map;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

final class PreloadTask extends AsyncTask {
  AtomicInteger      total = new AtomicInteger(0);
  AtomicInteger      completed = new AtomicInteger(0);
  final AnimationController controller;
  final List     frames;

  PreloadTask(AnimationController controller, List frames) {
    this.controller = controller;
    this.frames = frames;
  }

  /**
   * Blocks the background thread until every frame is done or the task is cancelled.
   */
  protected final Object doInBackground(Object[] params) {
    return this.preload();
  }

  protected final void onPostExecute(Object result) {
    super.onPostExecute((Void)result);
    this.controller.prepareTask = null;
    Log.d("prepareForAnimation", "Animation Loading Finished");
    this.controller.listener.onAnimationLoadingFinish(this.controller);
    // While paused, the now-loaded frame at the current progress is shown; a playing controller
    // picks frames up in advanceFrame.
    if (this.controller.state == WeatherMapView.ANIMATION_PAUSED) {
      ProductInstance instance = (ProductInstance)this.frames.get(this.controller.getFrameIndex());
      this.controller.showFrame(instance);
    }

  }

  protected final void onProgressUpdate(Object[] values) {
    // values[0] is the number of frames completed and values[1] the expected total.
    Integer[] progress = (Integer[])values;
    super.onProgressUpdate(progress);
    Log.d("prepareForAnimation", "Animation Loading Progress " + progress[0] + "/" + progress[1]);
    this.controller.listener.onAnimationLoadingProgressChanged(this.controller, progress[0], progress[1]);
  }

  private final Void preload() {
    // Released once, by the last completion or by a cancellation path. E.g. two animations
    // returning 3 and 4: total goes 2 to 4 to 7, and the seventh onDone releases it.
    final CountDownLatch latch = new CountDownLatch(1);
    total.set(this.controller.animations.size());
    Iterator iterator = this.controller.animations.iterator();

    while(iterator.hasNext()) {
      final Animation animation = (Animation)iterator.next();
      if (!this.isCancelled()) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
          public final void run() {
            // total counts 1 for each animation until its loadFrames has returned its own count,
            // so completed cannot catch up while one is still to come; completed counts
            // DoneCallback calls.
            total.addAndGet(-1 + animation.loadFrames(frames, new Animation.DoneCallback() {
              public final void onDone() {
                // After cancellation each callback releases the latch directly so the wait ends.
                if (!isCancelled()) {
                  publishProgress(new Integer[]{completed.incrementAndGet(), total.get()});
                  if (completed.get() != total.get()) {
                    return;
                  }
                }

                latch.countDown();
              }
            }));
          }
        });
      } else {
        // A cancellation seen before posting releases the latch, so the wait ends without the
        // remaining animations.
        latch.countDown();
      }
    }

    try {
      latch.await();
    } catch (InterruptedException e) {
    }

    return null;
  }
}
