package ru.zenrenix.www.media;

import ru.zenrenix.www.SoundManager;

/**
 * The one instance through which the newer code plays sounds; SoundManager does the playing.
 */
public class SoundWrapper {

  private static SoundWrapper instance;

  /**
   * Synchronized so that two threads cannot make two instances; the instance holds no state and
   * passes each call to SoundManager.
   */
  public static synchronized SoundWrapper getInstance() {
    if (instance == null)
      instance = new SoundWrapper();
    return instance;
  }

  public void playEvent(SoundEvents event) {
    SoundManager.playEvent(event);
  }

  /** Reads the amount out: "to pay", the roubles and kopecks, "thank you". */
  public void playPrice(float amount) {
    SoundManager.playPrice(amount);
  }

  /** Plays a sound the server sent, saved under that name in the app's files dir. */
  public void playResFile(String resFile) {
    // The file is added to SoundManager's queue, then the queue is started.
    SoundManager.addToResFile(resFile);
    SoundManager.playQueue();
  }

  public void stop() {
    SoundManager.stopEvent();
  }
}
