/*
 * Runs a two-player spot-the-difference round on one screen: stages are parsed from an asset XML
 * file, shuffled, matched against saved database results, and shown as paired images that either
 * player taps. A tap is mapped from view to bitmap coordinates and checked against the current
 * stage's difference points. A hit records the point ID, scores for the player whose image was
 * tapped and draws that player's marker on both images; a miss costs an allowed error and spins an
 * error image. A countdown timer keeps the time left in gameResumeAt and opens the lost screen
 * when it runs out, unless pauseFlag is set. When the last point's shared animation ends, the
 * stage result goes to the database and play moves either to an intermediate screen or, after
 * levelMultiNum stages, to a final result dialog, while progress is saved to preferences in
 * onPause and reloaded by the same setup order in onCreate and onRestart.
 */
package com.velleto.findthedifferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleto.findthedifferences.db.DBHelper;
import com.velleto.findthedifferences.db.StatusInfoDB;
import com.velleto.findthedifferences.utility.Common;
import com.velleto.findthedifferences.utility.DifferencePoint;
import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.DifferencesXMLHandler;
import com.velleto.findthedifferences.utility.Prefs;
import com.velleto.findthedifferences.utility.SaundProgressBar;

import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Game state lives in the fields below, which the touch listeners, timer callbacks and animation
 * listeners all read and change.
 */
public class PlayMultiActivity extends Activity {
    /**
     * One rotation shared by both error images, so each miss restarts it on both; its listener
     * shows the images at the start and hides them at the end.
     */
    private RotateAnimation animateError; // to rotate the error image when
    // game error occurs
    private Animation animateHit; // to scale the point circle image when a hit
    /**
     * Taken from imgError1 and applied to imgError2 as well, so both error images always share the
     * same margins.
     */
    private RelativeLayout.LayoutParams errorLParams;
    private CountDownTimer countDownTimer; // to handle the count down for the
    // current game level
    private DifferencePoint differencePoint;
    private DifferencesInfo differencesInfo;
    /**
     * All stages from the XML in shuffled order; currentStage counts from 1 into this list.
     */
    private ArrayList<DifferencesInfo> differencesInfos;
    /**
     * Milliseconds once initData has run; it is also the progress bar maximum and the mark of a
     * stage that has not started.
     */
    int gameLevelDuration;  //-  level duration
    /**
     * Time left in milliseconds, refreshed on each tick; setGameImages treats a value equal to
     * gameLevelDuration as a fresh stage and anything else as a resumed one.
     */
    int gameResumeAt;  //-     resume游戏Timer的值，剩余时间  
    private boolean playSound;
    String sourceXML;
    /**
     * Set while NextGameActivity is in front, so a timer that finishes then does not open
     * LostActivity.
     */
    private boolean pauseFlag;
    private float rotateFrom; // the angle to start rotating the image from
    private float rotateTo; // the angle to rotate the image to
    private SaundProgressBar timperProgressBar; // shows the remaining level time
    private TouchImage imgGamePhoto1;   //-  左侧游戏图片的控件  
    private TouchImage imgGamePhoto2;   //-  右侧游戏图片的控件  
    ImageView imgError1;    //- 错误点击图  
    ImageView imgError2;    //- 错误点击图
    ImageView imgHint;  //-  提示按钮  
    ImageView imgSound; // sound button 控制音效  
    RelativeLayout layMainPlay1;
    RelativeLayout layMainPlay2;
    TextView tvCountPlayer1;    //-  player1 分数显示文本
    TextView tvCountPlayer2;    //-  player2 分数显示文本
    TextView tvhintCount;   //-  显示目前提示的次数  
    /**
     * Pixels, converted from the hitCircle dp resource; half of it is subtracted so each marker
     * centres on its point.
     */
    private int hitHeight; // the height of the area where we accept the touch
    int hitWidth;   //-  我们所接受点击点宽度的区域 
    private Bitmap bitmapImage1; //- imgGamePhoto 的bitmap
    private Bitmap bitmapImage2;    //-  imgGamePhoto 的bitmap
    /**
     * Its size, compared with numOfDifferencs, decides when a stage is done, and it also gives how
     * many marker views to remove from the end of each layout.
     */
    private ArrayList<Integer> hitPoints; // the index of the different points
    // detected
    int levelPass = 1; // the number of the completed game levels
    int numOfDifferencs = 0; // number of the different points in the current
    // game level
    int numOfErrors = 0;    //-  当前checkpoint 的Game errors 状况
    /**
     * Displayed size of the drawable, read in setImageViewBitmap; CheckForDetection divides and
     * AnimateHit multiplies by the ratio of this to the bitmap size.
     */
    int scaledHeight;   //-  the height of the scaled version of bitmap
    int scaledWidth;    //-  the width of the scaled version of bitmap
    int scoreIncrement; // the score increment value for each correct click
    private int currentStage = 0;   //-  标记切换的关数  
    int totalScorePlayer1 = 0; // 总计分 Player1
    int totalScorePlayer2 = 0; // 总计分 Player2
    int levelMultiNum;  //-  muliplayer模式下，定义了游戏关数  
    int numOfHints = 0; // FOR USER TO use IN THE GAME
    private final long shuffleSeed = System.nanoTime(); // the stage order of this run

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_multi);

        // Order matters: initData fills the resource values, allSharePrefData loads the saved
        // stage and hit points, findId parses the stages and binds the views, and allClickListener
        // attaches to those views before setGameImages shows the stage and starts the timer.
        initData();

        allSharePrefData();

        findId();

        allClickListener();

        setGameImages(currentStage);

    }

    private void initData() {
        pauseFlag = false;
        rotateFrom = 0.0f;
        // A whole number of turns: an errorNumRotations of 2 spins the error image from 0 to 720
        // degrees.
        rotateTo = 360.0f * this.getResources().getInteger(R.integer.errorNumRotations);

        sourceXML = this.getResources().getString(R.string.imageLocation);

       // 資源設定
        scoreIncrement = this.getResources().getInteger(R.integer.scoreIncrement ); //-  設定加分  
        gameLevelDuration = this.getResources().getInteger(R.integer.levelDuration);  //-  Time 資源  
        levelMultiNum = this.getResources().getInteger(R.integer.numberofchallenges) ; //- 設定multiplayer模式下的關數  
        gameLevelDuration *= 1000; // convert the level duration from seconds to milliseconds

        // Converts hitCircle from dp to pixels for this screen, so a value of 30 at a density of
        // 2.0 gives 60 pixels; the same value is used for width and height.
        hitHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                this.getResources().getInteger(R.integer.hitCircle), this
                        .getResources().getDisplayMetrics());
        hitWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                this.getResources().getInteger(R.integer.hitCircle), this
                        .getResources().getDisplayMetrics());
        // allSharePrefData runs right after this in both onCreate and onRestart and replaces it
        // with the saved count.
        numOfErrors = this.getResources().getInteger(R.integer.errorsAllowed); //- 初始化允許的錯誤點擊次數  
    }

    /**
     * Reloads every saved field; code that clears the preferences calls it afterwards so the
     * fields match what is left stored.
     */
    private void allSharePrefData() {
        // get the shared preferences data
        gameResumeAt = Prefs.getResumeMultiPref(getApplicationContext());
        currentStage = Prefs.getStageMultiPref(getApplicationContext());
        hitPoints = Prefs.getPointsMultiPref(getApplicationContext());
        playSound = Prefs.getSoundPref(getApplicationContext());
        numOfErrors = Prefs.getErrorsMultiPref(getApplicationContext());
        numOfHints = Prefs.getHintsPref(getApplicationContext());
        scaledHeight = Prefs.getScaleHPref(getApplicationContext());
        scaledWidth = Prefs.getScaleWPref(getApplicationContext());
        totalScorePlayer1 = Prefs.getTotalsPlayer1Pref(getApplicationContext());
        totalScorePlayer2 = Prefs.getTotalsPlayer2Pref(getApplicationContext());
   }

    /**
     * Parses the stage list and reads saved results before binding views; both must be done before
     * setGameImages indexes differencesInfos.
     */
    private void findId() {
        // parse the XMl data
        parseXML(this.getResources().getString(R.string.imageLocation));

        // get the saved data from the game database.
        readDBData();

        timperProgressBar = findViewById(R.id.timperProgressBar);
        // Maximum in milliseconds, the same unit onTick passes to setProgress.
        timperProgressBar.setMax(gameLevelDuration);

        layMainPlay1 = findViewById(R.id.layMainPlay1);
        layMainPlay2 = findViewById(R.id.layMainPlay2);

        imgSound = findViewById(R.id.imgSound);

        tvCountPlayer1 = findViewById(R.id.tvCountPlayer1);
        tvCountPlayer2 = findViewById(R.id.tvCountPlayer2);

        imgError1 = findViewById(R.id.imgError1);
        imgError2 = findViewById(R.id.imgError2);

        tvhintCount = findViewById(R.id.tvhintCount);

        imgHint = findViewById(R.id.imgHint);

        errorLParams = (RelativeLayout.LayoutParams) imgError1.getLayoutParams();

        imgGamePhoto1 = findViewById(R.id.imgGamePhoto1);
        imgGamePhoto2 = findViewById(R.id.imgGamePhoto2);

    }

    private void allClickListener() {
        // set the rotation of the error image that shows when the user clicks a
        // wrong hit point
        animateError = new RotateAnimation(rotateFrom, rotateTo,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animateError.setDuration(getResources().getInteger(R.integer.errorDuration));
        animateError.setRepeatCount(0);
        animateError.setAnimationListener(new errorAnimation());

        animateHit = AnimationUtils.loadAnimation(PlayMultiActivity.this,
                R.anim.scale_down);
        animateHit.setAnimationListener(new levelDoneAnimation());

        imgGamePhoto1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event is judged, so a drag or a lift never scores or costs an
                // error.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only the first bitmap's size is used for the mapping, so both listeners
                    // convert taps against bitmapImage1.
                    differencePoint = CheckForDetection(bitmapImage1,
                            bitmapImage2, (int) event.getX(), (int) event.getY());
                    if (differencePoint != null) {
                        // The ID is recorded before AnimateHit runs, because AnimateHit compares
                        // hitPoints.size() with numOfDifferencs to choose the animation that ends
                        // the stage.
                        hitPoints.add(differencePoint.getID());
                        totalScorePlayer1++; // add point for user to total //
                        AnimateHit(differencePoint,true,1);
                    } else {
                        --numOfErrors; // PENALTY FOR WRONG ANSWER
                         AnimateError((int) event.getX(), (int) event.getY());

                    }
                    // Passes the event on to the view's own handling; the listener still returns
                    // true and consumes it.
                    v.onTouchEvent(event);
                }
                return true;
            }
        });
        // Same as the left image, except a hit scores for player 2 and draws the player 2 marker.
        imgGamePhoto2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    differencePoint = CheckForDetection(bitmapImage1,
                            bitmapImage2, (int) event.getX(), (int) event.getY());
                    if (differencePoint != null) {
                        hitPoints.add(differencePoint.getID());
                        totalScorePlayer2++; // add point for user to total //
                        AnimateHit(differencePoint, true,2);
                    } else {
                        --numOfErrors; // PENALTY FOR WRONG ANSWER
                         AnimateError((int) event.getX(), (int) event.getY());

                    }
                    v.onTouchEvent(event);
                }
                return true;
            }
        });

        imgSound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles sound and stores it at once instead of waiting for onPause.
                playSound = !playSound;
                if (playSound) {
                    imgSound.setImageResource(R.drawable.sound);
                } else {
                    imgSound.setImageResource(R.drawable.mute);
                }

                Prefs.setSoundPref(getApplicationContext(), playSound);
            }
        });

        imgHint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

    }

    private void AnimateHit(DifferencePoint differencePoint, boolean animate) {
        if (playSound) {
            MediaPlayer mp = MediaPlayer.create(PlayMultiActivity.this,
                    R.raw.hit);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });

            mp.start();
        }

        // reset the status information on screen //
        SetGameStatusOnScreen();

        AnimateHit(layMainPlay1, bitmapImage1, differencePoint.getPosX(),
                differencePoint.getPosY(), animate);
        AnimateHit(layMainPlay2, bitmapImage2, differencePoint.getPosX(),
                differencePoint.getPosY(), animate);
    }

    private void AnimateHit(RelativeLayout relativeLayout, Bitmap bitmapImage,
                            int x, int y, boolean animate) {

        float sphWidth = (float) scaledWidth / (float) bitmapImage.getWidth();
        float sphHeight = (float) scaledHeight / (float) bitmapImage.getHeight();
        int scaledx = (int) (x * sphWidth);
        int scaledy = (int) (y * sphHeight);

        ImageView im = new ImageView(this);
        im.setImageResource(R.drawable.hit);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lParams.setMargins(scaledx - (hitWidth / 2), scaledy - (hitHeight / 2),
                (int) (bitmapImage.getWidth() * sphWidth)
                        - (scaledx + (hitWidth / 2)), (int) (bitmapImage
                .getHeight() * sphHeight)
                - (scaledy + (hitHeight / 2)));
        im.setLayoutParams(lParams);
        if (animate) {
            if (hitPoints.size() < numOfDifferencs) {
                Animation a = AnimationUtils.loadAnimation(
                        PlayMultiActivity.this, R.anim.scale_down);
                im.startAnimation(a);
            } else {
                im.startAnimation(animateHit);
            }

        }
        relativeLayout.addView(im);
    }

    private void setGameImages(int stage) {
        // For a fresh stage, removes the last hitPoints.size() children of each layout, the
        // markers drawn for recorded points; with an empty list nothing is removed.
        if (gameResumeAt == gameLevelDuration) {
            // the first time the current game image is loaded
            layMainPlay1.removeViewsInLayout(layMainPlay1.getChildCount()
                    - hitPoints.size(), hitPoints.size());
            layMainPlay2.removeViewsInLayout(layMainPlay2.getChildCount()
                    - hitPoints.size(), hitPoints.size());

        }

        // currentStage counts from 1, so stage 1 reads the first entry of the shuffled list.
        differencesInfo = differencesInfos.get(stage - 1);
        // get the number of points in the current game image
        numOfDifferencs = differencesInfo.getPointsCount();

        // load the game images
        bitmapImage1 = Common.loadImageFromAsset(PlayMultiActivity.this,
                differencesInfo.getImageLocation1());
        bitmapImage2 = Common.loadImageFromAsset(PlayMultiActivity.this,
                differencesInfo.getImageLocation2());
        setImageViewBitmap(imgGamePhoto1, bitmapImage1);
        setImageViewBitmap(imgGamePhoto2, bitmapImage2);

        // On resume, the saved IDs are flagged as detected in the stage data freshly parsed in
        // findId.
        if (gameResumeAt != gameLevelDuration) {
            // the game was resumed while it was in progress, mark the already
            // hit points as detected
            for (int i = 0; i < hitPoints.size(); i++) {
                differencePoint = differencesInfo.getPoint(hitPoints.get(i));
                differencesInfo.getPoint(hitPoints.get(i)).setDetected(true);

            }
        }

        // reset the status information on screen //
        SetGameStatusOnScreen();

        // The timer counts down from the time left, ticking every 100 ms. It replaces the one
        // started before, as onRestart and onActivityResult both come here on the same return.
        if (countDownTimer != null) countDownTimer.cancel();
        // The timer runs from the time left, so a resumed stage continues from where it stopped.
        InitializeGameTimer(gameResumeAt, 100);
        countDownTimer.start();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is saved each time the screen loses the foreground, so onRestart or a later
        // onCreate can reload it.
        SaveSharedPreferences();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The clock stops while the screen is hidden; onRestart starts it again from the time left.
        countDownTimer.cancel();
    }

    @Override
    protected void onRestart() {
         super.onRestart();
        // Repeats the whole onCreate setup on the already inflated layout, re-parsing the stages
        // and re-reading preferences and stored results.
        initData();

        allSharePrefData();

        findId();

        allClickListener();

        setGameImages(currentStage);

 }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        final Intent intent = new Intent(this, NextGameActivity.class);

        // Clears the multiplayer preferences but writes back the stage and both totals, then
        // reloads every field from them, so the fields now hold only what survived the clear.
        Prefs.clearMultiPref(getApplicationContext());
        Prefs.setStageMultiPref(getApplicationContext(), currentStage);
        Prefs.setTotalsPlayer1Pref(getApplicationContext(), totalScorePlayer1);
        Prefs.setTotalsPlayer2Pref(getApplicationContext(), totalScorePlayer2);

        allSharePrefData();

        // Set before NextGameActivity opens so the still running timer cannot open LostActivity
        // while that screen is in front.
        pauseFlag = true;
        startActivityForResult(intent, 0); // "0" is the requestCode.

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used by both onBackPressed and levelDoneAnimation; the result
        // code and data are not read. Reloading the stage starts a new timer from gameResumeAt.
        if (requestCode == 0) {
             setGameImages(currentStage);
            pauseFlag = false;
        }

    }

    private void SetGameStatusOnScreen() {
        // Refreshes the hint count, both player totals and the sound icon from the fields; it runs
        // after each hit and on each stage load.
        tvhintCount.setText((Integer.toString(numOfHints)));
        tvCountPlayer1.setText(getResources().getString(R.string.player1score) + " : "+Integer.toString(totalScorePlayer1));
        tvCountPlayer2.setText(getResources().getString(R.string.player2score) + " : "+Integer.toString(totalScorePlayer2));
        if (playSound) {
            imgSound.setImageResource(R.drawable.sound);
        } else {
            imgSound.setImageResource(R.drawable.mute);
        }
    }

    private void SaveSharedPreferences() {
        // save the shared preferences data
        Prefs.setMultiResumePref(getApplicationContext(), gameResumeAt);
        Prefs.setStageMultiPref(getApplicationContext(), currentStage);
        Prefs.setSoundPref(getApplicationContext(), playSound);
        Prefs.setPointsMultiPref(getApplicationContext(), hitPoints);
        Prefs.setErrorsMultiPref(getApplicationContext(), numOfErrors);
        Prefs.setHintsPref(getApplicationContext(), numOfHints);
        Prefs.setScaleHPref(getApplicationContext(), scaledHeight);
        Prefs.setScaleWPref(getApplicationContext(), scaledWidth);
        Prefs.setTotalsPlayer1Pref(getApplicationContext(), totalScorePlayer1);
        Prefs.setTotalsPlayer2Pref(getApplicationContext(), totalScorePlayer2);
    }

    private DifferencePoint CheckForDetection(Bitmap fromImage,
                                              Bitmap toImage, int x, int y) {
        // Maps a view coordinate to bitmap pixels by the ratio of bitmap size to displayed size:
        // with a 1200-pixel-wide bitmap shown 600 wide, a tap at x = 250 becomes 500. The stage
        // data then returns the matched point, and null is treated as a miss.
        int origX = (int) (x * ((float) fromImage.getWidth() / (float) scaledWidth));
        int origY = (int) (y * ((float) fromImage.getHeight() / (float) scaledHeight));
        return differencesInfo.isPointInRadius(origX, origY, true);
    }

private void AnimateHit(DifferencePoint differencePoint, boolean animate,int playerNo) {
    if (playSound) {
        // A new player is created per hit and released in its completion callback, so overlapping
        // hits each play their own sound.
        MediaPlayer mp = MediaPlayer.create(PlayMultiActivity.this,
                R.raw.hit);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        mp.start();
    }

    // reset the status information on screen //
    SetGameStatusOnScreen();

    // The same bitmap point gets a marker on both layouts, so both players see every find.
    AnimateHit(layMainPlay1, bitmapImage1, differencePoint.getPosX(),
            differencePoint.getPosY(), animate,playerNo);
    AnimateHit(layMainPlay2, bitmapImage2, differencePoint.getPosX(),
            differencePoint.getPosY(), animate,playerNo);
}
    private void AnimateHit(RelativeLayout relativeLayout, Bitmap bitmapImage,
                            int x, int y, boolean animate,int playerNo) {

        float sphWidth = (float) scaledWidth / (float) bitmapImage.getWidth();
        float sphHeight = (float) scaledHeight / (float) bitmapImage.getHeight();
        int scaledx = (int) (x * sphWidth);
        int scaledy = (int) (y * sphHeight);

        ImageView im = new ImageView(this);
        // The marker image tells which player found the point.
        if (playerNo==1) im.setImageResource(R.drawable.player1);
        else im.setImageResource(R.drawable.player2);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Left and top margins centre a hitWidth by hitHeight box on the point; right and bottom
        // margins are the distance from that box to the far edges of the scaled image. With
        // scaledWidth 600 over a 1200-pixel bitmap, a point at x = 400 maps to 200, and a hitWidth
        // of 40 gives a left margin of 180 and a right margin of 600 - 220 = 380.
        lParams.setMargins(scaledx - (hitWidth / 2), scaledy - (hitHeight / 2),
                (int) (bitmapImage.getWidth() * sphWidth)
                        - (scaledx + (hitWidth / 2)), (int) (bitmapImage
                .getHeight() * sphHeight)
                - (scaledy + (hitHeight / 2)));
        im.setLayoutParams(lParams);
        if (animate) {
            // While points remain, each marker gets its own scale_down with no listener; once all
            // are recorded the shared animateHit is used, and its end runs levelDoneAnimation.
            if (hitPoints.size() < numOfDifferencs) {
                Animation a = AnimationUtils.loadAnimation(
                        PlayMultiActivity.this, R.anim.scale_down);
                im.startAnimation(a);
            } else {
                im.startAnimation(animateHit);
            }

        }
        // Markers are appended at the end of the layout, which is why stage cleanup removes the
        // last hitPoints.size() children.
        relativeLayout.addView(im);
    }

    private void AnimateError(int x, int y) {

        // Centres the error image on the tap using imgError1's current size; imgError2 gets the
        // same params and the same animation, so both show the miss at one spot.
        errorLParams.leftMargin = x - imgError1.getWidth() / 2;
        errorLParams.topMargin = y - imgError1.getHeight() / 2;
        imgError1.setLayoutParams(errorLParams);
        imgError1.startAnimation(animateError);

        imgError2.setLayoutParams(errorLParams);
        imgError2.startAnimation(animateError);
    }

    private void InitializeGameTimer(long begin, long interval) {
        // Builds the timer without starting it; callers start it. Each tick stores the time left
        // in gameResumeAt, the value SaveSharedPreferences writes on pause.
        countDownTimer = new CountDownTimer(begin, interval) {

            @Override
            public void onTick(long millisUntilFinished) {
                timperProgressBar.setProgress((int) millisUntilFinished);
                gameResumeAt = (int) millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Skipped while pauseFlag is set; otherwise only the stage is kept in the
                // preferences before the lost screen opens and this one finishes.
                if (!pauseFlag) {

                    Prefs.clearMultiPref(getApplicationContext());
                    Prefs.setStageMultiPref(getApplicationContext(),
                            currentStage);
                    allSharePrefData();
                    startActivity(new Intent(PlayMultiActivity.this, LostActivity.class));
                    PlayMultiActivity.this.finish();
                }

            }
        };
    }

    class levelDoneAnimation implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation arg0) {
            // when all points are found, save the stage result into the database.

            if (hitPoints.size() >= numOfDifferencs) {

                // Whole seconds used, truncated: a 60000 ms level with 42500 ms left gives 17500
                // ms, so 17.
                int scoreduration = (gameLevelDuration - gameResumeAt) / 1000;
                // A result is stored when the stage had none, or when the new time is no slower
                // than the stored one; an equal time replaces it too.
                if (!differencesInfos.get(currentStage - 1).isCompleted()
                        || differencesInfos.get(currentStage - 1).getDuration() >= scoreduration) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                    differencesInfos.get(currentStage - 1).setCompleted(true);
                    differencesInfos.get(currentStage - 1).setDatePlayed(formatter.format(new Date()));
                    differencesInfos.get(currentStage - 1).setDuration(scoreduration);
                    // Errors made are the allowed count minus those left, so 5 allowed with 3 left
                    // stores 2.
                    differencesInfos.get(currentStage - 1).setErrors(getResources().getInteger(R.integer.errorsAllowed) - numOfErrors);
                   
                    // The row key is the stage's level number less one, the same key readDBData
                    // reads, so the shuffled position does not matter.
                    DBHelper.setScore(getApplicationContext(), differencesInfos.get(currentStage - 1).nLevel - 1,
                            differencesInfos.get(currentStage - 1).getDatePlayed(),
                            differencesInfos.get(currentStage - 1).getDuration(),
                            differencesInfos.get(currentStage - 1).getErrors());

                }

                // Each found point added one marker to each layout, so hitPoints.size() is the
                // number to remove from the end of both.
                layMainPlay1.removeViewsInLayout(layMainPlay1.getChildCount()
                        - hitPoints.size(), hitPoints.size());
                layMainPlay2.removeViewsInLayout(layMainPlay2.getChildCount()
                        - hitPoints.size(), hitPoints.size());
                // The timer stops before the stage index moves, so it no longer ticks or finishes
                // for the stage just won.
                countDownTimer.cancel();
                hitPoints.clear();
                currentStage++;
                // levelPass starts at 1, so with levelMultiNum of 3 it reaches 4 after the third
                // stage and the final result follows.
                levelPass++;

                // levelPass counts the stages played from 1, so going past levelMultiNum means the
                // run has played every multiplayer stage.
                if (levelPass > levelMultiNum) {
                    // all stages played: show the final result
                    String title = getString(R.string.success_title);
                    // Fills the success pattern with both totals, then appends the winner text or,
                    // on equal totals, the draw text.
                    String message = MessageFormat.format(getString(R.string.success_multi), totalScorePlayer1, totalScorePlayer2);
                    if(totalScorePlayer1 > totalScorePlayer2)
                        message += getString(R.string.player1win);
                    else if(totalScorePlayer1 < totalScorePlayer2)
                            message += getString(R.string.player2win);
                        else message += getString(R.string.gamedraw);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayMultiActivity.this);
                    builder.setMessage(message);
                    builder.setTitle(title);
                    builder.setIcon(R.drawable.win);

                    builder.setNeutralButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // OK leaves for the home screen and closes this one.
                                    startActivity(new Intent(PlayMultiActivity.this, HomeActivity.class));
                                    PlayMultiActivity.this.finish();
                                }
                            });

                    builder.show();

                    // clear the shared preferences data

                    Prefs.clearMultiPref(getApplicationContext());
                    // The preferences are cleared and the fields reloaded while the dialog is
                    // still open, so the fields reflect the cleared state behind it.
                    allSharePrefData();
                } else {

                    final Intent intent = new Intent(PlayMultiActivity.this, NextGameActivity.class);

                    // Keeps the next stage, the hints and both totals for the next screen; the
                    // rest is cleared and the fields reloaded to match.
                    Prefs.clearMultiPref(getApplicationContext());
                    Prefs.setStageMultiPref(getApplicationContext(), currentStage);
                    Prefs.setHintsPref(getApplicationContext(), numOfHints);
                    Prefs.setTotalsPlayer1Pref(getApplicationContext(), totalScorePlayer1);
                    Prefs.setTotalsPlayer2Pref(getApplicationContext(), totalScorePlayer2);

                    allSharePrefData();

                    pauseFlag = true;
                    startActivityForResult(intent, 0); // "0" is the requestCode.

                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }

    }

    class errorAnimation implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation arg0) {
            // The error sound plays at the start, with a player released in its own completion
            // callback.
            if (playSound) {
                MediaPlayer mp = MediaPlayer.create(PlayMultiActivity.this,
                        R.raw.error);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                mp.start();
            }
            // Both error images are visible only while the rotation runs.
            imgError1.setVisibility(View.VISIBLE);
            imgError2.setVisibility(View.VISIBLE);

        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // Hidden again at the end so they stay out of sight between misses.
            imgError1.setVisibility(View.INVISIBLE);
            imgError2.setVisibility(View.INVISIBLE);

        }

    }

    private void setImageViewBitmap(TouchImage tImageView, Bitmap b) {
        // Sets the bitmap, then waits for the next pre-draw pass to read the drawable's bounds
        // into scaledWidth and scaledHeight; both images write the same fields, so the one read
        // last sets them.
        tImageView.setImageBitmap(b);

        // read the displayed image size once it has been laid out
        tImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    public boolean onPreDraw() {
                        Rect rect = tImageView.getDrawable().getBounds();
                        scaledHeight = rect.height();
                        scaledWidth = rect.width();
                        // Removed after one reading, so each call measures once.
                        tImageView.getViewTreeObserver().removeOnPreDrawListener(
                                this);
                        return true;
                    }
                });
    }
    private void readDBData() {
        // For each stage in list order, a stored row is copied in and the stage marked completed
        // and unlocked; the first stage without a row is only unlocked and the loop stops there. A
        // null cursor skips that stage and the loop goes on, and any exception is printed with the
        // stages keeping what was set so far.
        try {
            StatusInfoDB scores = new StatusInfoDB(
                    this.getApplicationContext());
            scores.open();
            // Each stage reads the database row of its level, whatever the shuffled order.
            for (int i = 0; i < differencesInfos.size(); i++) {
                Cursor c = scores.getScore(differencesInfos.get(i).nLevel - 1);
                if (c != null) {
                    if (c.getCount() > 0) {
                        differencesInfos
                                .get(i)
                                .setDatePlayed(
                                        (c.getString(c
                                                .getColumnIndex("updateDate"))));
                        differencesInfos
                                .get(i)
                                .setDuration(
                                        (c.getInt(c
                                                .getColumnIndex("duration"))));
                        differencesInfos
                                .get(i)
                                .setErrors(
                                        (c.getInt(c
                                                .getColumnIndex("errors"))));

                        differencesInfos.get(i).setCompleted(true);
                        differencesInfos.get(i).setUnlocked(true);
                        c.close();
                    } else {
                        // unlock the first unplayed stage and stop
                        differencesInfos.get(i).setUnlocked(true);
                        c.close();
                        // Ends the loop, since the next i++ leaves i past the last index.
                        i = differencesInfos.size();
                    }
                }
            }
            scores.close();
        }  catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Helper method to parse the differences XML file from the assets
    // and shuffle the resulting list of stages
    private void parseXML(String filePathParsed) {
        try {
            // A SAX parse of the asset through DifferencesXMLHandler, which supplies the stage
            // list.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            DifferencesXMLHandler differenceParser = new DifferencesXMLHandler();
            xr.setContentHandler(differenceParser);
            InputStream in = getBaseContext().getAssets().open(filePathParsed);
            InputSource inputSource = new InputSource(in);
            xr.parse(inputSource);
            differencesInfos = differenceParser.getDiffList();
            // The stage order is shuffled with a seed taken once per screen, so each run plays the
            // stages in a different order and the re-parse in onRestart keeps it.
            Collections.shuffle(differencesInfos, new Random(shuffleSeed));
            in.close();

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

}
