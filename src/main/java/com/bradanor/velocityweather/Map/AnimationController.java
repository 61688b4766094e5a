/*
 * Plays a timed sequence of map frames across several animations, driven by posts to a Handler on
 * the creating thread. Starting from stopped passes through LOADING: the provider's animations
 * load in a background AsyncTask, and on completion their dates are snapped into a regular time
 * grid by buildFrames. PreloadTask then fills the grid on a single-thread executor. Meanwhile
 * advanceFrame keeps reposting itself, showing a frame only once every animation is ready for it.
 * The frames, progress, animations list and the loadTask/prepareTask fields are shared by all
 * these steps; a non-null loadTask holds back both playback and preloading.
 */
package com.bradanor.velocityweather.Map;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.util.Log;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import static com.bradanor.velocityweather.Map.WeatherMapView.ANIMATION_LOADING;
import static com.bradanor.velocityweather.Map.WeatherMapView.ANIMATION_PAUSED;
import static com.bradanor.velocityweather.Map.WeatherMapView.ANIMATION_PLAYING;
import static com.bradanor.velocityweather.Map.WeatherMapView.ANIMATION_STOPPED;

/**
 * Drives frame playback on the main-thread Handler. Its states are WeatherMapView's: PLAYING plays,
 * PAUSED pauses, STOPPED stops and clears, and LOADING loads frames and then switches to PLAYING.
 */
final class AnimationController {
  public interface AnimationControllerListener {
    void onAnimationProgressChanged(AnimationController animationController, Date currentDate, int progress);

    void onAnimationPrepare(AnimationController animationController);

    void onAnimationStart(AnimationController animationController);

    void onAnimationPause(AnimationController animationController);

    void onAnimationStop(AnimationController animationController);

    void onAnimationLoadingStart(AnimationController animationController);

    void onAnimationLoadingProgressChanged(AnimationController animationController, int completed, int total);

    void onAnimationLoadingFinish(AnimationController animationController);
  }

  /**
   * Pause between frames while playing; loopDelayMs is the longer pause after the last frame
   * before playback wraps to progress 0.
   */
  long              frameDelayMs = 100;
  long              loopDelayMs = 1000;
  private final AnimationProvider       provider;
  final AnimationControllerListener  listener;
  private List      frames;
  /**
   * Progress of the frame nearest the current time, set by buildFrames; reset returns here.
   */
  private int       startProgress;
  private int       progress; // 0...100
  private Handler   handler;
  int state;
  /**
   * Replaced on a background thread by the provider's list when frames are collected.
   */
  List animations;
  private Runnable frameRunnable;
  /**
   * Non-null while frames are being collected; advanceFrame and startPreload wait until it is
   * cleared.
   */
  private AsyncTask loadTask;
  /**
   * The PreloadTask in flight; PreloadTask clears this itself when it finishes.
   */
  AsyncTask prepareTask;
  /**
   * One thread, so a new preload waits until any cancelled one has finished.
   */
  private ThreadPoolExecutor executor;

  AnimationController(AnimationProvider provider, AnimationControllerListener listener) {
    this.frames = new ArrayList();
    this.startProgress = 0;
    this.progress = 0;
    this.handler = new Handler();
    this.executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
    this.state = ANIMATION_STOPPED;
    this.animations = new ArrayList();
    this.provider = provider;
    this.listener = listener;
    this.frameRunnable = new Runnable() {
      public final void run() {
        advanceFrame();
      }
    };
  }

  /**
   * Maps 0..100 linearly onto the frame list, e.g. 11 frames at progress 35 gives round(0.35 * 10)
   * = round(3.5) = 4; with one frame every progress gives 0.
   */
  final int getFrameIndex() {
    return Math.round((float)this.progress / 100.0F * (float)(this.frames.size() - 1));
  }

  /**
   * Pauses and jumps back to the frame nearest the current time.
   */
  final void reset() {
    this.pause();
    this.progress = this.startProgress;
    this.showFrame((ProductInstance)this.frames.get(this.getFrameIndex()));
  }

  /**
   * Pausing first stops the pending runnable from replacing the chosen frame with the next one.
   */
  final void seekTo(@IntRange(from = 0L, to = 100L) int progress) {
    this.pause();
    this.progress = progress;
    int frameIndex = this.getFrameIndex();

    try {
      ProductInstance frame = (ProductInstance)this.frames.get(frameIndex);
      this.showFrame(frame);
    } catch (IndexOutOfBoundsException e) {
      Log.e("AnimationController", e.getMessage());
    }

  }

  final void toggle() {
    // From stopped, this goes through LOADING so frames are loaded before playing.
    this.setState(this.state == ANIMATION_STOPPED ? ANIMATION_LOADING : ANIMATION_PLAYING);
  }

  final void stop() {
    if (this.state != ANIMATION_STOPPED) {
      this.setState(ANIMATION_STOPPED);
    }

  }

  final void pause() {
    // Only PLAYING can pause, so a pause during LOADING or STOPPED has no effect.
    if (this.state == ANIMATION_PLAYING) {
      this.setState(ANIMATION_PAUSED);
    }

  }

  /**
   * A stopped controller ignores this. The frame is rescheduled after reloading only when the
   * state is PLAYING.
   */
  final void prepare() {
    if (this.state != ANIMATION_STOPPED) {
      this.listener.onAnimationPrepare(this);
      // Drops the pending frame so it is not drawn from the list that loadFrames is about to
      // clear.
      this.cancelFrame();
      this.loadFrames();
      if (this.state == ANIMATION_PLAYING) {
        this.scheduleFrame();
      }

    }
  }

  final int getState() {
    return this.state;
  }

  private void setState(int state) {
    // The loop lets LOADING hand over to PLAYING in the same call: loading starts, then the first
    // frame is scheduled and start is reported. Every other state returns after one pass.
    while(state != this.state) {
      this.state = state;
      switch(this.state) {
        case ANIMATION_PLAYING:
          this.scheduleFrame();
          this.listener.onAnimationStart(this);
          return;
        case ANIMATION_PAUSED:
          this.cancelFrame();
          this.listener.onAnimationPause(this);
          return;
        case ANIMATION_STOPPED:
          this.cancelFrame();
          this.progress = 0;
          this.frames.clear();
          Iterator iterator = this.animations.iterator();

          while(iterator.hasNext()) {
            Animation animation = (Animation)iterator.next();
            animation.isLoaded();
            animation.reset();
          }

          // Reports progress 0 with the current date so listeners can reset their display.
          this.listener.onAnimationProgressChanged(this, new Date(), 0);
          this.listener.onAnimationStop(this);
          return;
        case ANIMATION_LOADING:
          this.listener.onAnimationPrepare(this);
          this.loadFrames();
          state = ANIMATION_PLAYING;
          break;
      }
    }

  }

  private void scheduleFrame() {
    // Posted without delay; advanceFrame schedules every later run itself.
    this.handler.post(this.frameRunnable);
  }

  private void cancelFrame() {
    // Removes the pending runnable whether it was posted plainly or with a delay, which halts the
    // playback loop.
    this.handler.removeCallbacks(this.frameRunnable);
  }

  void showFrame(ProductInstance frame) {
    Iterator iterator = this.animations.iterator();

    while(iterator.hasNext()) {
      Animation animation = (Animation)iterator.next();
      animation.display(frame);
    }

    // Reports the stored progress, not one derived from the frame's position.
    this.listener.onAnimationProgressChanged(this, frame.date, this.progress);
  }

  /**
   * Starts a fresh collection; any earlier collection or preload is cancelled so that only the
   * newest results reach the frame list.
   */
  private void loadFrames() {
    this.frames.clear();
    if (this.loadTask != null) {
      this.loadTask.cancel(true);
    }
    // The running preload holds the frames just cleared; it ends without showing one of them.
    if (this.prepareTask != null) {
      this.prepareTask.cancel(true);
    }

    AsyncTask task = new AsyncTask() {
      protected final Object doInBackground(Object[] params) {
        return this.collectFrames();
      }

      protected final void onPostExecute(Object frames) {
        List collected = (List)frames;
        super.onPostExecute(collected);
        AnimationController.this.loadTask = null;
        // An empty collection, or a state of STOPPED by the time it arrives, stops the controller
        // instead of building frames.
        if (AnimationController.this.state != ANIMATION_STOPPED && collected != null && collected.size() > 0) {
          // Grid spacing in minutes: the largest scale among loaded animations other than
          // FixedAnimation, and at least 1.
          float interval = AnimationController.this.getMaxScale();
          AnimationController.this.buildFrames(collected, interval);
          if (!AnimationController.this.frames.isEmpty()) {
            AnimationController.this.startPreload(AnimationController.this.frames);
          }

        } else {
          AnimationController.this.stop();
        }
      }

      // Blocks this background thread until each animation has answered its load once; the latch
      // count equals the number of animations, so an empty list returns at once. Frames are kept
      // only from animations that report themselves loaded.
      private List collectFrames() {
        AnimationController.this.animations = AnimationController.this.provider.getAnimations(AnimationController.this);
        final CountDownLatch latch = new CountDownLatch(AnimationController.this.animations.size());
        final List collected = new ArrayList();
        Iterator iterator = AnimationController.this.animations.iterator();

        while(iterator.hasNext()) {
          Animation animation = (Animation)iterator.next();
          animation.load(new Animation.AnimationLoadListener() {
            public final void onLoad(Animation animation, List frames) {
              if (frames != null && animation.isLoaded()) {
                collected.addAll(frames);
              }

              latch.countDown();
            }
          });
        }

        try {
          latch.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        // A cancelled collection yields null instead of its frames.
        return !this.isCancelled() ? collected : null;
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
    // onPostExecute runs later on the main thread, so it still sees and clears this field.
    this.loadTask = task;
  }

  void advanceFrame() {
    // Until frames and animations exist and collection has finished, the runnable reposts itself
    // with no delay.
    if (this.frames != null && !this.frames.isEmpty() && this.animations != null && !this.animations.isEmpty() && this.loadTask == null) {
      int frameIndex = this.getFrameIndex();
      ProductInstance frame = (ProductInstance)this.frames.get(frameIndex);
      boolean ready = true;
      Iterator iterator = this.animations.iterator();

      while(iterator.hasNext()) {
        Animation animation = (Animation)iterator.next();
        animation.update();
        // One animation not ready for this frame keeps frameIndex unchanged, so the same frame is
        // retried after frameDelayMs.
        if (animation.isReady(frame)) {
          animation.display(frame);
        } else {
          ready = false;
        }
      }

      if (ready) {
        ++frameIndex;
        this.listener.onAnimationProgressChanged(this, frame.date, this.progress);
      }

      if (frameIndex > this.frames.size() - 1) {
        this.progress = 0;
        this.handler.postDelayed(this.frameRunnable, this.loopDelayMs);
      } else {
        // Progress now points at the next frame, e.g. 11 frames with index 3 shown gives round(400
        // / 10) = 40.
        this.progress = Math.round((float)(frameIndex * 100) / (float)(this.frames.size() - 1));
        this.handler.postDelayed(this.frameRunnable, this.frameDelayMs);
      }
    } else {
      this.handler.post(this.frameRunnable);
    }

  }

  float getMaxScale() {
    float max = 1.0F;
    Iterator iterator = this.animations.iterator();

    while(iterator.hasNext()) {
      Animation animation = (Animation)iterator.next();
      // Animations not yet loaded and FixedAnimation instances do not affect the grid spacing.
      if (!(animation instanceof FixedAnimation) && animation.isLoaded() && animation.getScale() > max) {
        max = animation.getScale();
      }
    }

    return max;
  }

  // Snaps the loaded time range to a grid of "interval" minutes and starts at the frame nearest to now.
  void buildFrames(List frames, float interval) {
    List result = new ArrayList();
    // Sorted ascending by date so the first and last entries bound the range.
    Collections.sort(frames, new Comparator() {
      public final int compare(Object o1, Object o2) {
        ProductInstance lhs = (ProductInstance)o1;
        ProductInstance rhs = (ProductInstance)o2;
        return lhs.date.compareTo(rhs.date);
      }
    });
    Date firstDate = ((ProductInstance)frames.get(0)).date;
    Date lastDate = ((ProductInstance)frames.get(frames.size() - 1)).date;
    // The interval is truncated to whole minutes, e.g. 5.0 gives 300000 ms.
    long step = (long)((int)interval * 60 * 1000);
    long remainder = firstDate.getTime() % step;
    long delta;
    // Rounds the first date to the nearest grid point: with a 5-minute step, 12:07 (remainder 2
    // min) becomes 12:05 and 12:08 (remainder 3 min) becomes 12:10.
    if (remainder >= step / 2L) {
      delta = -(step - remainder);
    } else {
      delta = remainder;
    }

    final Date startDate = new Date(firstDate.getTime() - delta);
    // The last date is always floored, e.g. 12:58 becomes 12:55.
    delta = lastDate.getTime() % step;
    Date endDate = new Date(lastDate.getTime() - delta);
    Date now = new Date();
    int i = 0;
    int nearestIndex = 0;
    long nearestDistance = Long.MAX_VALUE;

    // Walks backwards from endDate one interval at a time down to startDate, so result is
    // newest-first and i counts steps back from the end.
    while (true) {
      Date date = new Date(endDate.getTime() - (long)(i * interval * 60.0F * 1000.0F));
      if (date.compareTo(startDate) < 0) {
        break;
      }

      delta = Math.abs(date.getTime() - now.getTime());
      if (delta < nearestDistance) {
        nearestDistance = delta;
        nearestIndex = i;
      }

      result.add(new ProductInstance(date, date));
      ++i;
    }

    // When the last date lies over a minute off the grid, one more real date is added: appended at
    // the end (first after reversing) when the first date is still in the future, otherwise
    // inserted at the front (last after reversing).
    if (Math.abs(lastDate.getTime() - endDate.getTime()) > 60000L) {
      if (firstDate.getTime() - now.getTime() > 0L) {
        result.add(new ProductInstance(firstDate, firstDate));
      } else {
        result.add(0, new ProductInstance(lastDate, lastDate));
      }
    }

    // Converts the newest-first index to oldest-first progress, e.g. 12 frames with nearestIndex 2
    // gives (int)(100 - 200 / 11) = 81.
    this.startProgress = (int)(100.0F - (float)(nearestIndex * 100) / (float)(result.size() - 1));
    Collections.reverse(result);
    this.frames = result;
  }

  void startPreload(List frames) {
    // Preloading waits until frame collection has finished.
    if (this.loadTask == null && frames != null && !frames.isEmpty()) {
      // Drops any queued preload; only the running one can still occupy the thread.
      this.executor.getQueue().clear();
      // Replacing a preload cancels it without announcing a second loading start; listeners hear
      // start once per loading run.
      if (this.prepareTask != null) {
        this.prepareTask.cancel(true);
      } else {
        Log.d("prepareForAnimation", "Animation Loading Started");
        this.listener.onAnimationLoadingStart(this);
      }

      this.prepareTask = (new PreloadTask(this, frames)).executeOnExecutor(this.executor, new Object[0]);
    }
  }
}
