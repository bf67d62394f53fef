/*
 * Builds a queue of sound clips and plays them one after another through a single MediaPlayer,
 * driven by messages to a Handler. playPrice turns an amount into a spoken sequence of raw
 * resources, and playEvent maps an event to a user-chosen file or a built-in resource. Both then
 * call playQueue, which posts a message only when nothing is playing. Each handler message
 * releases the finished player, drops the queue head and starts the next entry, and the completion
 * listener posts the following message. Playback runs only while isPlay or isAlert is set, and
 * alert mode replaces the whole queue with the alert file.
 */
package ru.zenrenix.www;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;

import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.utils.Logger;

public class SoundManager {

  /**
   * Gate for the handler: when false and no alert is active, a handler message empties the queue
   * instead of playing it.
   */
  private static boolean isPlay;
  /**
   * While true, playEvent, playPrice and playSectionSoundFiles add nothing, and each handler
   * message replaces the queue with the alert file, so the alert repeats until stopEvent clears
   * this flag.
   */
  private static boolean isAlert = false;

  public static void setIsPlay(boolean pIsPlay) {
    isPlay = pIsPlay;
    // Turning playback off also releases the current player and ends any alert.
    if (!isPlay) {
      stopEvent();
    }
  }

  public static void playAlert() {
    // An empty alert preference leaves alert mode off and plays nothing.
    if (!Preferences.getAlertSound().equals(""))
    {
      isAlert = true;
      playQueue();
    }
    else
      isAlert = false;
  }

  /**
   * Queues topay, then the millions, thousands, rubles and kopecks sections, then thank, and
   * starts the queue. The sign of the amount is dropped. Example: 1234567.89 gives 1 million, 234
   * thousand, 567 rubles and 89 kopecks.
   */
  public static void playPrice(double amnt)
  {
    
    if (isAlert)
      return;

    addToRes(R.raw.topay);
    
    double am = Math.abs(amnt);
    // The cast to int happens before the modulo, so each section is taken from the whole part of
    // the amount; amounts above the int range are clamped by the cast.
    int num1000000 = (int)am % 1_000_000_000 / 1_000_000;
    int num1000 = (int)am % 1_000_000 / 1_000;
    int num1 = (int)am % 1_000;
    // Kopecks are the fraction times 100, rounded, so 0.89 yields 89 even if the product comes out
    // slightly below it.
    int kop = (int)Math.round((am - Math.floor(am)) * 100);
    // Millions and rubles pass male as true, thousands and kopecks false, which selects the n1_fem
    // and n2_fem clips for those two sections.
    if (num1000000 != 0)
      playSectionSoundFiles(num1000000, true, "1000000");
    if (num1000 != 0)
      playSectionSoundFiles(num1000, false, "1000");
    if (num1 == 0 && (num1 != 0 || num1000 != 0 || num1000000 != 0))
      addToRes(R.raw.rub_multi_gen);
    else
      playSectionSoundFiles(num1, true, "rub");
    // Zero kopecks add nothing, so a whole amount goes straight from the ruble section to thank.
    if (kop != 0)
      playSectionSoundFiles(kop, false, "kop");

    addToRes(R.raw.thank);
    playQueue();
  }

  /**
   * Queues the clips for one section of up to three digits, followed by the unit word named by
   * sectFileName: "1000000", "1000" and "rub" pick their own unit clips, and any other value picks
   * the kopeck ones. Zero voices n0 plus the _multi_gen unit.
   */
  private static void playSectionSoundFiles(int number, boolean male, String sectFileName) {
    
    if (isAlert)
      return;
    
    if (number == 0)
    {
      addToRes(R.raw.n0);
      
      if (sectFileName.equals("1000000"))
        addToRes(R.raw.n1000000_multi_gen);
      else if (sectFileName.equals("1000"))
        addToRes(R.raw.n1000_multi_gen);
      else if (sectFileName.equals("rub"))
        addToRes(R.raw.rub_multi_gen);
      else 
        addToRes(R.raw.kop_multi_gen);
    }
    else
    {
      // Only the last three digits are used; e.g. 1234 gives num100 = 2, num10 = 3, num1 = 4.
      int num100 = number % 1000 / 100;
      int num10 = number % 100 / 10;
      int num1 = number % 10;

      int sectFinish;
      // The unit form follows the last digit unless the tens digit is 1. A final 1 takes the plain
      // clip, a final 2 to 4 the _gen clip, and anything else, including 11 to 19, the _multi_gen
      // clip. Example: 21 gives rub, 23 gives rub_gen, 13 and 25 give rub_multi_gen.
      if (num1 == 1 && num10 != 1)
      {
        if (sectFileName.equals("1000000"))
          sectFinish = R.raw.n1000000;  
        else if (sectFileName.equals("1000"))
          sectFinish = R.raw.n1000;  
        else if (sectFileName.equals("rub"))
          sectFinish = R.raw.rub;
        else
          sectFinish = R.raw.kop; 
      }
      else if ((num1 == 2 || num1 == 3 || num1 == 4) && num10 != 1)
      {
        if (sectFileName.equals("1000000"))
          sectFinish = R.raw.n1000000_gen;     
        else if (sectFileName.equals("1000"))
          sectFinish = R.raw.n1000_gen;     
        else if (sectFileName.equals("rub"))
          sectFinish = R.raw.rub_gen;   
        else
          sectFinish = R.raw.kop_gen;   
      }
      else 
      {
        if (sectFileName.equals("1000000"))
          sectFinish = R.raw.n1000000_multi_gen;     
        else if (sectFileName.equals("1000"))
          sectFinish = R.raw.n1000_multi_gen;     
        else if (sectFileName.equals("rub"))
          sectFinish = R.raw.rub_multi_gen;  
        else
          sectFinish = R.raw.kop_multi_gen;   
      }

      // Hundreds are one clip each, n100 to n900.
      if (num100 != 0)
        switch (num100 * 100) {
        case 100:
          addToRes(R.raw.n100);
          break;
        case 200:
          addToRes(R.raw.n200);
          break;
        case 300:
          addToRes(R.raw.n300);
          break;
        case 400:
          addToRes(R.raw.n400);
          break;
        case 500:
          addToRes(R.raw.n500);
          break;
        case 600:
          addToRes(R.raw.n600);
          break;
        case 700:
          addToRes(R.raw.n700);
          break;
        case 800:
          addToRes(R.raw.n800);
          break;
        case 900:
          addToRes(R.raw.n900);
          break;
        }
      // Tens 2 to 9 get a tens clip followed by a units clip; tens 0 and 1 are handled in the else
      // branch below.
      if (num10 != 0 && num10 != 1)
      {
        switch (num10 * 10) {
        case 10:
          addToRes(R.raw.n10);
          break;
        case 20:
          addToRes(R.raw.n20);
          break;
        case 30:
          addToRes(R.raw.n30);
          break;
        case 40:
          addToRes(R.raw.n40);
          break;
        case 50:
          addToRes(R.raw.n50);
          break;
        case 60:
          addToRes(R.raw.n60);
          break;
        case 70:
          addToRes(R.raw.n70);
          break;
        case 80:
          addToRes(R.raw.n80);
          break;
        case 90:
          addToRes(R.raw.n90);
          break;
        }
        if (num1 != 0)
        {
          // In female sections a final 1 or 2 uses n1_fem or n2_fem; other digits share the plain
          // clips.
          if (!male && (num1 == 1 || num1 == 2))
            switch(num1)
            {
              case 1:
                addToRes(R.raw.n1_fem); break;
              case 2:
                addToRes(R.raw.n2_fem); break;
            }
          else
            switch (num1) {
            case 1:
              addToRes(R.raw.n1);
              break;
            case 2:
              addToRes(R.raw.n2);
              break;
            case 3:
              addToRes(R.raw.n3);
              break;
            case 4:
              addToRes(R.raw.n4);
              break;
            case 5:
              addToRes(R.raw.n5);
              break;
            case 6:
              addToRes(R.raw.n6);
              break;
            case 7:
              addToRes(R.raw.n7);
              break;
            case 8:
              addToRes(R.raw.n8);
              break;
            case 9:
              addToRes(R.raw.n9);
              break;
            }
        }
      }
      else
      {
        // With no tens the units digit is voiced alone; a hundreds-only value such as 300 adds
        // nothing here.
        if (num10 == 0 && num1 != 0)
        {
          if (!male && (num1 == 1 || num1 == 2))
            switch(num1)
            {
              case 1:
                addToRes(R.raw.n1_fem); break;
              case 2:
                addToRes(R.raw.n2_fem); break;
            }
          else
            switch (num1) {
            case 1:
              addToRes(R.raw.n1);
              break;
            case 2:
              addToRes(R.raw.n2);
              break;
            case 3:
              addToRes(R.raw.n3);
              break;
            case 4:
              addToRes(R.raw.n4);
              break;
            case 5:
              addToRes(R.raw.n5);
              break;
            case 6:
              addToRes(R.raw.n6);
              break;
            case 7:
              addToRes(R.raw.n7);
              break;
            case 8:
              addToRes(R.raw.n8);
              break;
            case 9:
              addToRes(R.raw.n9);
              break;
            }
        }
        else if (num10 == 1)
        {
          switch (num10 * 10 + num1){
          case 11:
            addToRes(R.raw.n11);
            break;
          case 12:
            addToRes(R.raw.n12);
            break;
          case 13:
            addToRes(R.raw.n13);
            break;
          case 14:
            addToRes(R.raw.n14);
            break;
          case 15:
            addToRes(R.raw.n15);
            break;
          case 16:
            addToRes(R.raw.n16);
            break;
          case 17:
            addToRes(R.raw.n17);
            break;
          case 18:
            addToRes(R.raw.n18);
            break;
          case 19:
            addToRes(R.raw.n19);
            break;
          default:
            addToRes(R.raw.n10);
            break;
          }         
        }
      }      
      // The unit clip is queued after the digits. Example: 112 with male and "rub" queues n100,
      // n12, rub_multi_gen.
      addToRes(sectFinish);
    }
  }

  /**
   * Pending clips in play order; index 0 is the entry the player is playing or about to start, and
   * it is removed when that player is released.
   */
  private static ArrayList<SoundPlay> soundQueue = new ArrayList<SoundPlay>();

  /**
   * A file path from preferences takes priority over the built-in resource. PrizeOrder has only a
   * resource, and LoseLocation and NewLocation have only a preference file, so those two stay
   * silent when the preference is empty.
   */
  public static void playEvent(SoundEvents e) {
    if (isAlert)
      return;
    
    String file = "";
    int res = 0;
    switch (e) {
    case Message:
      res = R.raw.r_tele4;
      file = Preferences.getMessageSound();
      break;
    case Disconnect:
      res = R.raw.power;
      file = Preferences.getDisconnectSound();
      break;
    case FreeOrder:
      res = R.raw.inv1;      
      file = Preferences.getFreeOrderSound();
      break;
    case IncomingOrder:
      res = R.raw.protect;
      file = Preferences.getOrderSound();
      break;
    case InternalMessage:
      res = R.raw.talk;
      file = Preferences.getIntMessageSound();
      break;
    case PrizeOrder:
      res = R.raw.prize;
      break;
    case RefuseOrder:
      res = R.raw.basetry;
      file = Preferences.getRefuseSound();
      break;
    case LoseLocation:
      file = Preferences.getLoseLocationSound();
      break;
    case NewLocation:
      file = Preferences.getNewLocationSound();
      break;
    }

    // Returning here avoids kicking the handler when nothing was queued.
    if (res == 0 && file.equals(""))
      return;

    if (!file.equals(""))
      addToFile(file);
    else if (res != 0)
      addToRes(res);
    playQueue();
  }

  /**
   * Resource entries carry empty strings, which is how the handler tells them apart from file
   * entries.
   */
  public static void addToRes(int resId) {
    soundQueue.add(new SoundPlay(resId, "", ""));
  }

  /**
   * The entry names a file in the app's private storage, opened through openFileInput; resId -1
   * keeps it off the resource path.
   */
  public static void addToResFile(String resFile) {
    soundQueue.add(new SoundPlay(-1, resFile, ""));
  }

  /**
   * The entry holds a path passed directly to MediaPlayer.setDataSource.
   */
  public static void addToFile(String file) {
    soundQueue.add(new SoundPlay(-1, "", file));
  }

  /**
   * Non-null while a clip is playing, or has finished but has not yet been released by the next
   * handler message.
   */
  private static MediaPlayer player = null;
  /**
   * Uptime at start, used by the completion listener to time the next message.
   */
  private static long startPlayingTime;

  /**
   * Handles one step of the queue per message: it releases the previous player and drops its
   * entry, then starts the new head. Start failures are logged, the head is dropped and another
   * message is posted so the queue keeps moving.
   */
  private static Handler playHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (!isPlay && !isAlert) {
        soundQueue.clear();
        return;
      }
      
      if (player != null) {
        player.release();
        player = null;
        soundQueue.remove(0);
      }
      
      if (isAlert)
      {
        soundQueue.clear();
        soundQueue.add(new SoundPlay(-1, "", Preferences.getAlertSound()));
      }
        
      if (!soundQueue.isEmpty() && player == null) {
        // Resource entries are those with both strings empty; a resId of zero or less with no file
        // is left at the head without starting anything.
        if (soundQueue.get(0).file.equals("") && soundQueue.get(0).resFile.equals("")) {
          if (soundQueue.get(0).resId > 0) {
            try {
              player = MediaPlayer.create(Core.getMainContext(),
                  soundQueue.get(0).resId);
              player.start();
              startPlayingTime = SystemClock.uptimeMillis();
              player.setOnCompletionListener(onPlayerComplete);
            }
            catch(Exception e)
            {
              Logger.error("playHandler " + soundQueue.get(0).resId + " error: " + e.toString());
              player = null;
              soundQueue.remove(0);
              // Posting again tries the next entry, since the failing one was removed.
              playHandler.sendEmptyMessage(0);
            }
          }
        }
        else {
          try {
            // File entries call prepare before start because a bare MediaPlayer has no data source
            // until one is set here.
            player = new MediaPlayer();
            if (!soundQueue.get(0).resFile.equals(""))
            {
              player.setDataSource(Core.getMainContext().openFileInput(soundQueue.get(0).resFile).getFD());
            }
            else if (!soundQueue.get(0).file.equals(""))
            {
              player.setDataSource(soundQueue.get(0).file);
            }
            else{
              player.release();
              player = null;
              playHandler.sendEmptyMessage(0);
            }
            player.prepare();
            player.start();
            
            startPlayingTime = SystemClock.uptimeMillis();
            player.setOnCompletionListener(onPlayerComplete);
          }
          catch(Exception e)
          {
            Logger.error("playHandler " + soundQueue.get(0).file + " error: " + e.toString());
            player = null;
            soundQueue.remove(0);
            playHandler.sendEmptyMessage(0);
          }
        }
      }
    }
  };
  
  // Schedules the next queued sound once the full duration of the current one has passed
  private static MediaPlayer.OnCompletionListener onPlayerComplete = new MediaPlayer.OnCompletionListener() {
    public void onCompletion(MediaPlayer mp) {
      // The delay is measured from the start time, not from now; if the duration has already
      // passed, Handler treats the negative delay as zero.
      playHandler.sendEmptyMessageDelayed(0, startPlayingTime + player.getDuration() - SystemClock.uptimeMillis());
    }
  };

  /**
   * Clearing pending messages first keeps a delayed completion message and this one from both
   * advancing the queue, which would release and skip the clip just started.
   */
  public static void playQueue() {
    if (player == null || !player.isPlaying()) {
      playHandler.removeMessages(0);
      playHandler.sendEmptyMessage(0);
    }
  }

  /**
   * Releases the current clip and drops its entry without posting a message, so the rest of the
   * queue waits for the next playQueue call.
   */
  public static void stopEvent() {
    isAlert = false;
    if (player != null) {
      player.release();
      player = null;
      soundQueue.remove(0);
    }
  }

  /**
   * Queue entry: the handler uses file or resFile when either is non-empty, and otherwise resId.
   */
  public static class SoundPlay {
    public int resId = 0;
    public String file = "";
    public String resFile = "";

    public SoundPlay(int pResId, String pResFile, String pFile) {
      resId = pResId;
      resFile = pResFile;
      file = pFile;
    }
  }
}
