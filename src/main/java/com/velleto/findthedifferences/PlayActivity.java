/*
 * Runs one single-player level. It parses the level list from an XML asset, picks the level
 * matching the stored stage, loads its two photos, and restores the found differences, time left,
 * errors and hints from Prefs. A touch on either photo is mapped from displayed to bitmap pixels
 * and tested against the level's circles. A hit adds its id to hitPoints and draws a marker on
 * both photos; a miss spends an error and spins the error image. A CountDownTimer runs between
 * onResume and onPause, and onPause saves progress unless the level has ended. Running out of time
 * opens LostActivity, while the last marker's animation writes the score, unlocks the next level
 * and shows a success dialog.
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
import com.velleto.findthedifferences.db.LockInfoDB;
import com.velleto.findthedifferences.db.StatusInfoDB;
import com.velleto.findthedifferences.utility.Common;
import com.velleto.findthedifferences.utility.DifferencePoint;
import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.DifferencesXMLHandler;
import com.velleto.findthedifferences.utility.Prefs;
import com.velleto.findthedifferences.utility.SaundProgressBar;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Single-player level: the level whose number is the stored stage, against the clock. Leaving it
 * stores its progress, so HomeActivity's Resume continues it.
 */
public class PlayActivity extends Activity {
    private RotateAnimation animateError; // to rotate the error image on a wrong touch
    private Animation animateHit; // carries the end-of-level listener for the last marker
    /**
     * Layout params taken from imgError1 and reused for both error images, so both are moved to
     * the same spot.
     */
    private RelativeLayout.LayoutParams errorLParams;
    private CountDownTimer countDownTimer; // runs only while the level is in front
    /**
     * The level being played, chosen in setGameImages; its points carry the detected flags that
     * the hit test relies on.
     */
    private DifferencesInfo differencesInfo;
    /**
     * Every level parsed from the XML asset, in file order; unlockNextLevel picks the next level
     * by this order.
     */
    private ArrayList<DifferencesInfo> differencesInfos;
    int gameLevelDuration; // level duration in milliseconds
    int gameResumeAt; // time left in milliseconds
    private boolean playSound;
    private boolean levelOver; // set once the level is won or lost, so its progress is not stored
    private SaundProgressBar timperProgressBar; // shows the remaining level time
    private TouchImage imgGamePhoto1;
    private TouchImage imgGamePhoto2;
    ImageView imgError1;
    ImageView imgError2;
    ImageView imgHint;
    ImageView imgSound;
    RelativeLayout layMainPlay1;
    RelativeLayout layMainPlay2;
    TextView tvhintCount;
    private int hitHeight; // the size of the hit marker in pixels
    int hitWidth;
    private Bitmap bitmapImage1;
    private Bitmap bitmapImage2;
    private ArrayList<Integer> hitPoints; // the ids of the differences found
    /**
     * The count of points in the current level; the level is won once hitPoints reaches this size.
     */
    int numOfDifferencs = 0;
    int numOfErrors = 0; // allowed errors left
    int numOfHints = 0;
    /**
     * Restored from Prefs so that markers of a resumed level can be placed before the photos are
     * laid out, then overwritten by the pre-draw listener in setImageViewBitmap.
     */
    int scaledHeight; // the displayed size of the photos
    int scaledWidth;
    private int currentStage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. initData gives the duration that findId sets as the progress
        // maximum. allSharePrefData loads the stage and found ids that setGameImages needs. findId
        // parses the levels and finds the views before listeners and images are attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        initData();

        allSharePrefData();

        findId();

        allClickListener();

        setGameImages();
    }

    private void initData() {
        // levelDuration is in seconds, so for example 60 becomes 60000 ms; this is the bar's
        // maximum and the base of the score time.
        gameLevelDuration = this.getResources().getInteger(R.integer.levelDuration) * 1000;
        // The marker size in dp, converted to pixels for this screen's density, serves as both
        // width and height when centring markers.
        hitHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                this.getResources().getInteger(R.integer.hitCircle), this
                        .getResources().getDisplayMetrics());
        hitWidth = hitHeight;
    }

    private void allSharePrefData() {
        gameResumeAt = Prefs.getResumePref(getApplicationContext());
        currentStage = Prefs.getStagePref(getApplicationContext());
        hitPoints = Prefs.getPointsPref(getApplicationContext());
        playSound = Prefs.getSoundPref(getApplicationContext());
        numOfErrors = Prefs.getErrorsPref(getApplicationContext());
        numOfHints = Prefs.getHintsPref(getApplicationContext());
        scaledHeight = Prefs.getScaleHPref(getApplicationContext());
        scaledWidth = Prefs.getScaleWPref(getApplicationContext());
    }

    private void findId() {
        parseXML(this.getResources().getString(R.string.imageLocation));

        timperProgressBar = findViewById(R.id.timperProgressBar);
        timperProgressBar.setMax(gameLevelDuration);
        layMainPlay1 = findViewById(R.id.layMainPlay1);
        layMainPlay2 = findViewById(R.id.layMainPlay2);
        imgSound = findViewById(R.id.imgSound);
        imgError1 = findViewById(R.id.imgError1);
        imgError2 = findViewById(R.id.imgError2);
        tvhintCount = findViewById(R.id.tvhintCount);
        imgHint = findViewById(R.id.imgHint);
        errorLParams = (RelativeLayout.LayoutParams) imgError1.getLayoutParams();
        imgGamePhoto1 = findViewById(R.id.imgGamePhoto1);
        imgGamePhoto2 = findViewById(R.id.imgGamePhoto2);
    }

    private void allClickListener() {
        // Turns errorNumRotations full turns about the image's own centre; its listener shows the
        // error images and plays the error sound.
        animateError = new RotateAnimation(0.0f,
                360.0f * getResources().getInteger(R.integer.errorNumRotations),
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animateError.setDuration(getResources().getInteger(R.integer.errorDuration));
        animateError.setAnimationListener(new errorAnimation());

        // This single scale_down instance carries the level-done listener; every other marker
        // loads its own copy without it.
        animateHit = AnimationUtils.loadAnimation(PlayActivity.this, R.anim.scale_down);
        animateHit.setAnimationListener(new levelDoneAnimation());

        // Either photo may be touched: a difference found is marked on both.
        View.OnTouchListener photoTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press acts; returning true for every action keeps the rest of the
                // gesture with this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The hit test marks a matching point detected, so touching a found difference
                    // again matches no undetected circle and counts as a miss.
                    DifferencePoint differencePoint = CheckForDetection((int) event.getX(), (int) event.getY());
                    if (differencePoint != null) {
                        // The id is added before AnimateHit, so the last find makes
                        // hitPoints.size() reach numOfDifferencs and selects animateHit.
                        hitPoints.add(differencePoint.getID());
                        AnimateHit(differencePoint, true);
                    } else {
                        --numOfErrors; // one allowed error used
                        AnimateError((int) event.getX(), (int) event.getY());
                    }
                    // After the hit test, the press is still handed to the view's own touch
                    // handling.
                    v.onTouchEvent(event);
                }
                return true;
            }
        };
        imgGamePhoto1.setOnTouchListener(photoTouch);
        imgGamePhoto2.setOnTouchListener(photoTouch);

        imgSound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The new setting is shown at once and stored in Prefs, whose clears leave it in
                // place.
                playSound = !playSound;
                SetGameStatusOnScreen();
                Prefs.setSoundPref(getApplicationContext(), playSound);
            }
        });

        imgHint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A hint marks the first difference not yet found as found.
                for (int id = 0; numOfHints > 0 && id < numOfDifferencs; id++) {
                    // Ids are tried from 0 upward, so with found ids {0, 2} the hint picks 1. The
                    // detected flag is set by hand here because no touch test ran.
                    if (!hitPoints.contains(id)) {
                        numOfHints--;
                        differencesInfo.getPoint(id).setDetected(true);
                        hitPoints.add(id);
                        AnimateHit(differencesInfo.getPoint(id), true);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Plays the hit sound, refreshes the hint count and sound icon, and places a marker on both
     * photos at the same bitmap point.
     */
    private void AnimateHit(DifferencePoint differencePoint, boolean animate) {
        PlaySound(R.raw.hit);

        SetGameStatusOnScreen();

        AnimateHit(layMainPlay1, bitmapImage1, differencePoint.getPosX(),
                differencePoint.getPosY(), animate);
        AnimateHit(layMainPlay2, bitmapImage2, differencePoint.getPosX(),
                differencePoint.getPosY(), animate);
    }

    private void AnimateHit(RelativeLayout relativeLayout, Bitmap bitmapImage,
                            int x, int y, boolean animate) {
        // From bitmap pixels to displayed pixels, the marker centred on the point.
        int scaledx = (int) (x * (float) scaledWidth / (float) bitmapImage.getWidth());
        int scaledy = (int) (y * (float) scaledHeight / (float) bitmapImage.getHeight());

        ImageView im = new ImageView(this);
        im.setImageResource(R.drawable.hit);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Aligned to the parent's left, so the margins position the marker from the photo's
        // top-left corner.
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Example: a point at x=200 on an 800-pixel-wide bitmap shown 400 wide gives scaledx 100.
        // With a 40-pixel marker, the left margin is 80 and the right margin is 400-(100+20)=280.
        lParams.setMargins(scaledx - (hitWidth / 2), scaledy - (hitHeight / 2),
                scaledWidth - (scaledx + (hitWidth / 2)),
                scaledHeight - (scaledy + (hitHeight / 2)));
        im.setLayoutParams(lParams);
        if (animate) {
            // Only the last marker carries the listener that ends the level.
            if (hitPoints.size() < numOfDifferencs) {
                im.startAnimation(AnimationUtils.loadAnimation(PlayActivity.this, R.anim.scale_down));
            } else {
                im.startAnimation(animateHit);
            }
        }
        relativeLayout.addView(im);
    }

    /**
     * Must run after parseXML and allSharePrefData, because it needs the level list, the stored
     * stage and the found ids.
     */
    private void setGameImages() {
        // The level is the one whose number is the stored stage.
        for (DifferencesInfo info : differencesInfos) {
            // If two levels share a number, the one later in the file is kept.
            if (info.nLevel == currentStage)
                differencesInfo = info;
        }
        // readDBData must follow the level choice, since it looks up that level's stored result.
        readDBData();
        numOfDifferencs = differencesInfo.getPointsCount();

        bitmapImage1 = Common.loadImageFromAsset(PlayActivity.this,
                differencesInfo.getImageLocation1());
        bitmapImage2 = Common.loadImageFromAsset(PlayActivity.this,
                differencesInfo.getImageLocation2());
        setImageViewBitmap(imgGamePhoto1, bitmapImage1);
        setImageViewBitmap(imgGamePhoto2, bitmapImage2);

        // A resumed level marks its found points again, without the animation.
        for (int i = 0; i < hitPoints.size(); i++) {
            // Points are found by id and flagged detected again, because a freshly parsed level
            // starts with no point detected.
            DifferencePoint point = differencesInfo.getPoint(hitPoints.get(i));
            point.setDetected(true);
            AnimateHit(layMainPlay1, bitmapImage1, point.getPosX(), point.getPosY(), false);
            AnimateHit(layMainPlay2, bitmapImage2, point.getPosX(), point.getPosY(), false);
        }

        SetGameStatusOnScreen();
        // The bar starts from the stored time left, which is the full duration for a new level.
        timperProgressBar.setProgress(gameResumeAt);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clock runs only while the level is in front, from the time left.
        if (!levelOver) {
            // A new timer is built each time from gameResumeAt, which onTick keeps current, so
            // returning continues from where the clock stopped; it ticks every 100 ms.
            InitializeGameTimer(gameResumeAt, 100);
            countDownTimer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the level (Back, or the app going to the background) stores its progress and
        // stops the clock, so a left level's timer never opens the lost screen.
        if (!levelOver) {
            countDownTimer.cancel();
            SaveSharedPreferences();
        }
    }

    /**
     * Centres the error image on the touch point using imgError1's measured size; both error
     * images then get the same params object.
     */
    private void AnimateError(int x, int y) {
        errorLParams.leftMargin = x - imgError1.getWidth() / 2;
        errorLParams.topMargin = y - imgError1.getHeight() / 2;
        imgError1.setLayoutParams(errorLParams);
        imgError1.startAnimation(animateError);
        imgError2.setLayoutParams(errorLParams);
        imgError2.startAnimation(animateError);
    }

    private void InitializeGameTimer(long begin, long interval) {
        countDownTimer = new CountDownTimer(begin, interval) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick shows and records the time left, which onPause then saves.
                timperProgressBar.setProgress((int) millisUntilFinished);
                gameResumeAt = (int) millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Time is up: the progress is cleared and the stage kept.
                levelOver = true;
                // clearPref also removes the stage, so the stage is written back right after to
                // keep the player on this level.
                Prefs.clearPref(getApplicationContext());
                Prefs.setStagePref(getApplicationContext(), currentStage);
                // LostActivity is started before this activity finishes.
                startActivity(new Intent(PlayActivity.this, LostActivity.class));
                PlayActivity.this.finish();
            }
        };
    }

    /**
     * Listener on animateHit, which only the last marker of a level runs.
     */
    class levelDoneAnimation implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation arg0) {
            // Checks again that every difference has been found before ending the level.
            if (hitPoints.size() >= numOfDifferencs) {
                levelOver = true;
                // Stops the clock so that onFinish cannot also fire for a won level.
                countDownTimer.cancel();

                // The result is written the first time the level is won, or when the new time is
                // no worse than the stored one.
                int scoreduration = (gameLevelDuration - gameResumeAt) / 1000;
                // getDuration comes from readDBData; with a stored 20 seconds, a new 17 or 20 is
                // written and a 21 is not.
                if (!differencesInfo.isCompleted() || differencesInfo.getDuration() >= scoreduration) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                    // The row id is the level number minus one. The errors stored are those used,
                    // errorsAllowed minus errors left; for example, 3 allowed with 1 left stores
                    // 2.
                    DBHelper.setScore(getApplicationContext(), differencesInfo.nLevel - 1,
                            formatter.format(new Date()), scoreduration,
                            getResources().getInteger(R.integer.errorsAllowed) - numOfErrors);
                }
                // Progress is cleared after the unlock, so the saved single-player state no longer
                // points into this won level.
                unlockNextLevel();
                Prefs.clearPref(getApplicationContext());

                AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
                builder.setTitle(R.string.success_title);
                builder.setIcon(R.drawable.win);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller receives RESULT_OK once the dialog's OK is pressed.
                        setResult(RESULT_OK);
                        PlayActivity.this.finish();
                    }
                });
                builder.show();
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

    /**
     * When the spin starts, the sound plays and both error images appear; when it ends they are
     * hidden again.
     */
    class errorAnimation implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation arg0) {
            PlaySound(R.raw.error);
            imgError1.setVisibility(View.VISIBLE);
            imgError2.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            imgError1.setVisibility(View.INVISIBLE);
            imgError2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the bitmap and, on the first draw after layout, reads the drawable's bounds into
     * scaledWidth and scaledHeight, which the hit test and markers use.
     */
    private void setImageViewBitmap(final TouchImage tImageView, Bitmap b) {
        tImageView.setImageBitmap(b);

        // read the displayed image size once it has been laid out
        tImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        Rect rect = tImageView.getDrawable().getBounds();
                        // Both photos report into the same fields, so the one drawn last sets
                        // them.
                        scaledHeight = rect.height();
                        scaledWidth = rect.width();
                        // The listener removes itself, so each image's size is read only once.
                        tImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Returning true lets this draw go ahead.
                        return true;
                    }
                });
    }

    // Each sound gets its own player, which releases itself once playback finishes.
    private void PlaySound(int sound) {
        // With sound off, no player is created.
        if (playSound) {
            MediaPlayer mp = MediaPlayer.create(PlayActivity.this, sound);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        }
    }

    /**
     * Shows the hints left and the sound icon; errors and time are not shown here.
     */
    private void SetGameStatusOnScreen() {
        tvhintCount.setText(Integer.toString(numOfHints));
        imgSound.setImageResource(playSound ? R.drawable.sound : R.drawable.mute);
    }

    /**
     * Writes every single-player value that allSharePrefData reads back, except the sound setting,
     * which is stored when toggled.
     */
    private void SaveSharedPreferences() {
        Prefs.setResumePref(getApplicationContext(), gameResumeAt);
        Prefs.setStagePref(getApplicationContext(), currentStage);
        Prefs.setPointsPref(getApplicationContext(), hitPoints);
        Prefs.setErrorsPref(getApplicationContext(), numOfErrors);
        Prefs.setHintsPref(getApplicationContext(), numOfHints);
        Prefs.setScaleHPref(getApplicationContext(), scaledHeight);
        Prefs.setScaleWPref(getApplicationContext(), scaledWidth);
    }

    private DifferencePoint CheckForDetection(int x, int y) {
        // From displayed pixels back to bitmap pixels.
        int origX = (int) (x * ((float) bitmapImage1.getWidth() / (float) scaledWidth));
        int origY = (int) (y * ((float) bitmapImage1.getHeight() / (float) scaledHeight));
        // Passing true marks the hit point detected, so it cannot be found twice.
        return differencesInfo.isPointInRadius(origX, origY, true);
    }

    // The stored result of this level, for the rule that keeps the best time.
    private void readDBData() {
        // The database is opened and closed around this single query.
        StatusInfoDB scores = new StatusInfoDB(getApplicationContext());
        scores.open();
        Cursor c = scores.getScore(differencesInfo.nLevel - 1);
        // No row means the level has never been won; completed and duration then keep their
        // defaults.
        if (c.getCount() > 0) {
            differencesInfo.setCompleted(true);
            // getScore has already moved the cursor onto the row, so its columns can be read
            // directly.
            differencesInfo.setDuration(c.getInt(c.getColumnIndex("duration")));
        }
        c.close();
        scores.close();
    }

    // The next level in file order, if there is one, is stored unlocked (0).
    private void unlockNextLevel() {
        // The next level is the following entry in the parsed list, not the stage number plus one.
        int next = differencesInfos.indexOf(differencesInfo) + 1;
        if (next < differencesInfos.size()) {
            // For example, if the next entry is level 4, its lock row has _id 3 and locked 0.
            int nextLevel = differencesInfos.get(next).nLevel;
            LockInfoDB lockInfoDB = new LockInfoDB(this);
            lockInfoDB.open();
            Cursor cur = lockInfoDB.getLockInfoByLevel(nextLevel);
            // An existing row for that level is updated by _id; otherwise a new row is inserted.
            if (cur.getCount() > 0)
                lockInfoDB.updateLockInfo(nextLevel - 1, nextLevel, 0);
            else
                lockInfoDB.createLockInfo(nextLevel - 1, nextLevel, 0);
            cur.close();
            lockInfoDB.close();
        }
    }

    // The levels in file order.
    private void parseXML(String filePathParsed) {
        // Any read or parse error is printed, and differencesInfos keeps its earlier value.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            DifferencesXMLHandler differenceParser = new DifferencesXMLHandler();
            xr.setContentHandler(differenceParser);
            // The asset path comes from the imageLocation string resource.
            InputStream in = getBaseContext().getAssets().open(filePathParsed);
            xr.parse(new InputSource(in));
            differencesInfos = differenceParser.getDiffList();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
