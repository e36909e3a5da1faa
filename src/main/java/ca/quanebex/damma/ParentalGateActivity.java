/*
 * Shows a parental check before the subscription screen: three distinct random digits from 1 to 9
 * appear as Arabic words with images, and the user must tap the same digits in order. Each tap
 * fills the next box; after the third, a full match opens SubscriptionActivity for a result, while
 * any miss draws a new set. A spoken message plays on open and on request, and when the
 * subscription screen returns the gate closes itself.
 */
package ca.quanebex.damma;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ParentalGateActivity extends Activity
{
  /**
   * Created lazily on first play and reused; onPause, onDestroy and onBackPressed rely on it being
   * set.
   */
  private MediaPlayer mediaPlayer = null;

  /**
   * Position of the next answer box, 0 to 3; taps are ignored at 3 until a refresh resets it.
   */
  private int counter = 0;
  /**
   * Target digit for each position, filled by onRefreshBtnClick.
   */
  private List<Integer> ianswer = Arrays.asList(-1, -1, -1);
  /**
   * Whether each tapped digit matched; Arrays.asList lists are fixed-size, so only set() is used
   * on these.
   */
  private List<Boolean> banswer = Arrays.asList(false, false, false);

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_parental_gate);
    onRefreshBtnClick(null);
    onPlayParentMessageClick(null);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The player is created in onCreate through onPlayParentMessageClick, so it is set by the time
    // this runs. Paused, not stopped, so a later tap can start the message again.
    mediaPlayer.pause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    mediaPlayer.release();
  }

  @Override
  public void onBackPressed()
  {
    mediaPlayer.stop();
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Any return from the subscription screen, whatever its result, also closes the gate.
    onBackPressed();
  }

  public void GotoSubscriptionActivity()
  {
    mediaPlayer.stop();
    startActivityForResult(new Intent(this,SubscriptionActivity.class),21);

  }

  private void resetBoxImage()
  {
    ImageView B1 = findViewById(R.id.box_1);
    ImageView B2 = findViewById(R.id.box_2);
    ImageView B3 = findViewById(R.id.box_3);

    B1.setImageResource(R.drawable.ic_box);
    B2.setImageResource(R.drawable.ic_box);
    B3.setImageResource(R.drawable.ic_box);
  }

  public void onPlayParentMessageClick(View v)
  {
    if (mediaPlayer == null)
      mediaPlayer = MediaPlayer.create(this, R.raw.parental_gate);

    if ( ! mediaPlayer.isPlaying()) // check to see if the MediaPlayer object is playing
      mediaPlayer.start();          // no need to call prepare(); create() does that for you
  }

  private TextView getTextViewByIndex(int index)
  {
    if (index == 0)
      return findViewById(R.id.text_1);
    else if (index == 1)
      return findViewById(R.id.text_2);
    else
      return findViewById(R.id.text_3);
  }

  private ImageView getImageViewByIndex(int index)
  {
    if (index == 0)
      return findViewById(R.id.image_1);
    else if (index == 1)
      return findViewById(R.id.image_2);
    else
      return findViewById(R.id.image_3);
  }

  public void onRefreshBtnClick(View v)
  {
    // Index 0 is an empty placeholder so each digit 1 to 9 indexes its own word and image
    // directly.
    List<String> num = Arrays.asList("",
        "واحد",
        "إثنان",
        "ثلاثة",
        "أربعة",
        "خمسة",
        "ستة",
        "سبعة",
        "ثمانية",
        "تسعة");
    List<Integer> img = Arrays.asList(0, R.drawable.ic_one, R.drawable.ic_two,
        R.drawable.ic_three,R.drawable.ic_four,R.drawable.ic_five,R.drawable.ic_six,
        R.drawable.ic_seven,R.drawable.ic_eight,R.drawable.ic_nine);

    counter = 0;
    resetBoxImage();

    // pick three distinct digits, retrying on duplicates
    StringBuilder answer = new StringBuilder();
    int i = 0;
    while (i < 3)
    {
      Random rndNum = new Random();
      // nextInt(9) gives 0 to 8, so adding 1 yields 1 to 9.
      int number = rndNum.nextInt(9) + 1;
      String val = String.format(Locale.ENGLISH, "%d", number);
      // Digits are single characters, so a substring check on the joined string finds repeats;
      // e.g. with "37" drawn, another 3 is redrawn without advancing i.
      if (answer.toString().contains(val))
        continue;
      getTextViewByIndex(i).setText(num.get(number));
      getImageViewByIndex(i).setImageResource(img.get(number));
      ianswer.set(i, number);
      answer.append(val);
      i++;
    }
  }

  public void onNumBtnClick(View v)
  {
    List<Integer> img = Arrays.asList(0, R.drawable.ic_n1, R.drawable.ic_n2, R.drawable.ic_n3,
        R.drawable.ic_n4,R.drawable.ic_n5,R.drawable.ic_n6,R.drawable.ic_n7,R.drawable.ic_n8,
        R.drawable.ic_n9);


    if (counter < 3)
    {
      // Each number button's tag holds its digit as text.
      int numPressed = Integer.parseInt(v.getTag().toString());
      // Compared with the target at this position, so order matters; e.g. targets 3, 7, 1 with
      // taps 7, 3, 1 fail.
      banswer.set(counter, ianswer.get(counter) == numPressed);

      ImageView b ;
      if (counter == 0)
        b = findViewById(R.id.box_1);
      else if (counter == 1)
        b = findViewById(R.id.box_2);
      else
        b = findViewById(R.id.box_3);
      b.setImageResource(img.get(numPressed));
      counter++;
      if (counter == 3)
      {
        // All three must match; any miss redraws the digits and clears the boxes.
        if ((banswer.get(0)) && (banswer.get(1)) && (banswer.get(2)) )
          GotoSubscriptionActivity();
        else
          onRefreshBtnClick(null);
      }
    }
  }

}
