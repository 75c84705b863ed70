/*
 * Plays audio files found on device storage while drawing live sound data, and manages the screens
 * and settings around that. onCreate builds the whole view tree in code: a drawer, a background
 * column holding the spectrum view, the waveform strip and an ad banner, then contentFrame for the
 * control panel and menu button, and overlayFrame on top for modal panels. checkPermissions, or
 * onRequestPermissionsResult after a request, starts the Visualizer and the Vic activity, and
 * starts the threads that fill trackGroups. The MediaScanner thread walks storage and writes the
 * paths to the ".list" file, and the PlaylistLoader thread reads that file and groups the paths by
 * directory. Playback state is shared by every handler through folderIndex and trackIndex, which
 * point into trackGroups. Choices are kept through IntFileStore under "fon", "spec", "poly" and
 * ".raz".
 */
package com.it.continuityofideas.speakersimulator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class Bss extends Activity implements View.OnClickListener
{
    /**
     * Holds the control panel, the menu button scroller and the policy panel. Its touch listener
     * shows or hides the control panel on each tap, and its return value decides whether the touch
     * is consumed.
     */
    FrameLayout contentFrame;

    /**
     * Created in onCreate before anything reads it. onCreate reads ".raz" and "fon" through it,
     * and the MediaScanner thread writes ".raz" through it once the first scan is done.
     */
    IntFileStore settingsStore;

    /**
     * Passed to startActivityForResult for Vic. onActivityResult runs showPolicyOnce only when it
     * gets this code back, whatever the result code is.
     */
    private final int activityRequestCode = 567456;

    /**
     * Whole-display pixel size, read once in onCreate. Every panel width, height and position
     * below is derived from these two values, so they must be set before any build method runs.
     */
    private float screenWidth = 0F;
    private float screenHeight = 0F;

    /**
     * These four views are created in buildControlPanel. The play methods, onClick and the
     * completion listener write to trackNameView and playButton, so those callers rely on
     * buildControlPanel having already run in onCreate.
     */
    private TextView trackNameView;
    private TextView durationView;
    private TextView positionView;
    private TextView playButton;

    /**
     * waveformView receives waveform bytes; speakerView, the SpectrumView, receives FFT bytes.
     */
    private WaveformView waveformView;
    private SpectrumView speakerView;

    /**
     * The vertical column behind everything: visualizer frame, spacer row, waveform row, then the
     * ad row. Its background drawable follows the "fon" mode number in onCreate and in
     * showBackgroundPanel.
     */
    private LinearLayout backgroundLayout;
    /**
     * 60% of the screen height. It holds speakerView and an empty transparent container.
     */
    private FrameLayout visualizerFrame;
    /**
     * The top layer for modal panels. A child count above zero means a panel is showing, so the
     * drawer buttons check it before they open another panel.
     */
    private FrameLayout overlayFrame;
    private LinearLayout controlPanel;

    /**
     * Set to 60% of screenHeight in onCreate. It is passed with the full width to every
     * speakerView.configure call, so a mode switch keeps the view the same size.
     */
    private float visualizerHeight;
    /**
     * 15% of screenHeight. It sets the height of the ad row, the top inset of the modal panels and
     * the gap kept below the control panel.
     */
    private float bottomBarHeight;

    private MediaPlayer mediaPlayer;
    private Handler messageHandler;

    ScrollView menuScroll;

    /**
     * Holds the open track-list panel, at most one at a time. Its back button removes element 0
     * from overlayFrame.
     */
    ArrayList<LinearLayout> trackPanels = new ArrayList<>(1);
    /**
     * These two lists run in parallel with the rows of the open track list. Position i in
     * trackViews is also track i of the folder being shown, and onClick relies on that when it
     * matches a tapped view by id.
     */
    ArrayList<Integer> trackIds = new ArrayList<>();
    ArrayList<TextView> trackViews = new ArrayList<>();

    /**
     * These two lists run in parallel with the rows of the folder panel. Position i matches
     * trackGroups and folderNames at index i.
     */
    ArrayList<Integer> folderIds = new ArrayList<>();
    ArrayList<TextView> folderViews = new ArrayList<>();

    /**
     * Index into trackGroups of the folder whose track is current. trackIndex is the position
     * within that folder.
     */
    private int folderIndex = 0;
    private int folderCount = 0;
    /**
     * View ids given out to rows, one per row, and never reset. Old and new rows therefore never
     * share an id. The gap between the starting values keeps folder and track rows on screen
     * together apart until 32000 folder rows have been built.
     */
    private int nextTrackId = 35555;
    private int nextFolderId = 3555;
    private int previousTrackIndex = 0;
    /**
     * The folder whose track list was opened last. onClick copies it into folderIndex when a track
     * row is tapped, so playback moves to that folder.
     */
    private int selectedFolderIndex = 0;

    private int trackIndex = 0;
    /**
     * Loaded from ".raz". While it is 0, MediaScanner starts a PlaylistLoader after it writes the
     * list, then stores 1, so later scans only refresh the file.
     */
    private int scanDone = 0;

    /**
     * Both values are in milliseconds. getProgressPercent updates them while the player is
     * playing.
     */
    float currentPosition = 0F;
    float trackDuration = 0F;

    boolean busy = false;
    /**
     * Returned by the overlayFrame touch listener. While it is true, touches on the overlay are
     * consumed and do not reach the layers below.
     */
    private boolean menuOpen = false;

    /**
     * PlaylistLoader starts a follow-up MediaScanner only while this is true, then clears it. In
     * one activity instance only the first load triggers a rescan.
     */
    private boolean firstScan = true;

    /**
     * One list of absolute file paths per directory. folderNames holds the directory at the same
     * index. The loader threads fill both, and the UI thread reads them.
     */
    ArrayList<ArrayList<String>> trackGroups = new ArrayList<>();
    ArrayList<String> folderNames = new ArrayList<>();

    /**
     * Returned by the contentFrame touch listener. showPermissionDeniedPanel sets it to false.
     */
    private boolean touchEnabled = true;

    Visualizer visualizer = null;

    /**
     * Given both to setCaptureSize and as the capture rate of setDataCaptureListener. That rate is
     * in milliHertz, so callbacks are asked for about 19.5 times a second.
     */
    private final int captureSize = 19456;

    private boolean ready = true;
    /**
     * Set to 1 on the first showPolicyOnce call, so the policy panel shows at most once per
     * activity instance, whatever the stored flag says.
     */
    private int polyInitDone = 0;

    private DrawerLayout drawerLayout;

    /**
     * Flipped on each tap of contentFrame. False means the control panel is attached and the menu
     * button is scrolled into view.
     */
    public boolean panelHidden = false;
    /**
     * 1 after RECORD_AUDIO is known to be granted, 0 after a request or a denial.
     */
    private int audioPermissionState = 0;
    private final int permissionRequestCode = 348799;
    /**
     * Passed to MobileAds.initialize and to the banner's setAdUnitId in onCreate.
     */
    private final String admobAppId = "YOUR_ADMOB_APP_ID";
    private final String admobBannerId = "YOUR_ADMOB_BANNER_UNIT_ID";

    int columns = 2;

    AdView adView;

    /**
     * Set by updateOrientation. buildMenuButton uses it to pick the menu button height.
     */
    boolean isLandscape;

    /**
     * Text size taken from the shorter side: divided by 45 when the longer side is at most 1280
     * px, and by 90 when it is over; a square screen counts as portrait. Example: 1080x1920 gives
     * 12 and 480x800 gives 10. setTextSize reads the value as sp.
     */
    private  int computeTextSize()
    {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int deviceWidth;
        int deviceHeight;

        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;

        int adaptSize = 0;

        if(deviceWidth<=deviceHeight)
        {
            if(deviceHeight<=1280)
            {
                adaptSize = deviceWidth/45;
            }

            if(deviceHeight>1280)
            {
                adaptSize = deviceWidth/90;
            }
        }

        if(deviceWidth>deviceHeight)
        {
            if(deviceWidth<=1280)
            {
                adaptSize = deviceHeight/45;
            }
            if(deviceWidth>1280)
            {
                adaptSize = deviceHeight/90;
            }
        }
        return adaptSize;

    }

    /**
     * Same branch rule as computeTextSize but with divisors 60 and 110, for the smaller time
     * labels. Example: 1080x1920 gives 1080/110 = 9, and 480x800 gives 480/60 = 8.
     */
    private  int computeSmallTextSize()
    {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int deviceWidth;
        int deviceHeight;

        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;

        int adaptSize = 0;

        if(deviceWidth<=deviceHeight)
        {
            if(deviceHeight<=1280)
            {
                adaptSize = deviceWidth/60;
            }

            if(deviceHeight>1280)
            {
                adaptSize = deviceWidth/110;
            }
        }

        if(deviceWidth>deviceHeight)
        {
            if(deviceWidth<=1280)
            {
                adaptSize = deviceHeight/60;
            }
            if(deviceWidth>1280)
            {
                adaptSize = deviceHeight/110;
            }
        }
        return adaptSize;

    }

    /**
     * On API 23 and later, three separate checks run in turn. If audio is granted, the visualizer
     * and Vic start. If both storage permissions are granted, the track list is loaded. If any of
     * the three is denied, all three are requested, and the answer arrives in
     * onRequestPermissionsResult. Below 23, permissions come with installation and onCreate has
     * already started the loader threads, so only the visualizer and Vic are started here.
     */
    private void checkPermissions()
    {

        String [] permissions = new String [3];
        permissions[0]= Manifest.permission.RECORD_AUDIO;
        permissions[1]= Manifest.permission.READ_EXTERNAL_STORAGE;
        permissions[2]= Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (Build.VERSION.SDK_INT >= 23)
        {

            // The Visualizer uses session 0, the output mix, which needs RECORD_AUDIO. That is why
            // enableVisualizer only runs behind this check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {

                enableVisualizer();

                startVicActivity();

                audioPermissionState = 1;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                try {

                    // A saved ".list" means an earlier scan finished. PlaylistLoader can then fill
                    // the folders at once and start a refresh scan itself. With no list, a full
                    // scan runs first and starts the loader when it is done.
                    File file = new File(this.getFilesDir() + "/.list");
                    if (file.exists() == true) {

                        PlaylistLoader load_list = new Bss.PlaylistLoader();
                        load_list.start();

                    } else {

                        MediaScanner load_dirs = new Bss.MediaScanner();
                        load_dirs.start();

                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // One request covers all three permissions, in the same order as the permissions
            // array. onRequestPermissionsResult relies on that order when it reads grantResults.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                try {
                    requestPermissions(permissions, permissionRequestCode);

                    audioPermissionState = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }


        }


        else
        {
            enableVisualizer();

            startVicActivity();

            audioPermissionState = 1;
        }

    }

    /**
     * The result comes back to onActivityResult under activityRequestCode, which then shows the
     * policy panel once.
     */
    private void startVicActivity() {
        Intent vic = new Intent(this, Vic.class);
        startActivityForResult(vic, activityRequestCode);
    }

    /**
     * Shown when audio is refused. It turns off touch handling on contentFrame and puts a dim
     * layer and a message panel into overlayFrame. The only way out here is the exit text, which
     * finishes the activity.
     */
    private void showPermissionDeniedPanel()
    {

        touchEnabled = false;

        // The panel is 3/4 of the width and half the height, centred. Example at 1080x1920:
        // 810x960 placed at x = 135, y = 480.
        int panelWidth = ((int)screenWidth/4*3);

        LinearLayout panel = new LinearLayout(this);
        ViewGroup.LayoutParams panelParams = new ViewGroup.LayoutParams(panelWidth,
                (int)screenHeight/2);
        panel.setLayoutParams(panelParams);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(245, 35, 35, 35));

        LinearLayout.LayoutParams menuItemParam;

// всплывающая функция
        int panelHeight = ((int)screenHeight)/2;

        TextView message = new TextView(this);
        message.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, panelHeight/3*2));
        message.setTextColor(Color.RED);
        message.setTextSize(computeTextSize());
        message.setGravity(8);
        // Padding is 1/14 of the panel height. The message takes the top 2/3 and the exit text the
        // bottom 1/3.
        int padding = panelHeight/14;
        message.setPadding(padding, padding, padding, padding);
        message.setText(getResources().getString(R.string.permot));
        panel.addView(message);

        View divider = new View(this);
        menuItemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                2);
        menuItemParam.leftMargin = panelHeight/10;
        menuItemParam.rightMargin = panelHeight/10;
        divider.setBackgroundColor(Color.WHITE);

        panel.addView(divider, menuItemParam);

        TextView exit = new TextView(this);
        exit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, panelHeight/3));
        exit.setTextColor(Color.LTGRAY);
        exit.setTextSize(computeTextSize());
        exit.setGravity(Gravity.CENTER);
        exit.setText(getResources().getString(R.string.permnet));
        exit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                try {

                    finish();
				
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
        panel.addView(exit);

        int x_start = (int)screenWidth/4/2;
        int y_start = ((int)screenHeight)/4;

        panel.setX(x_start);
        panel.setY(y_start);

        View dimLayer = new View(this);
        LinearLayout.LayoutParams dimLayerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        dimLayer.setBackgroundColor(Color.argb(120, 200, 200, 200));

        // The dim layer is added before the panel, so the panel is drawn over it.
        overlayFrame.addView(dimLayer, dimLayerParams);
        overlayFrame.addView(panel);
    }

    /**
     * Orientations other than landscape or portrait leave isLandscape unchanged, and it starts as
     * false.
     */
    private void updateOrientation()
    {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
              isLandscape = true;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
              isLandscape = false;
    }

    /**
     * While playing, it reads the duration and position in milliseconds, stores them in the fields
     * and writes both as hh:mm:ss into the labels. It returns position over duration as a
     * percentage. Example: 245000 ms shows 00:04:05, and a position of 61000 ms shows 00:01:01 and
     * returns about 24.9. SeekBarView calls it on every frame it draws.
     */
    public Float getProgressPercent()

    {

        float result = 0;

        float currentDuration = 0;

        float totalDuration = 0;

        if (mediaPlayer != null && mediaPlayer.isPlaying())

        {


            totalDuration = trackDuration = mediaPlayer.getDuration();



            long duration = (int) totalDuration;
            // Hours are ms / 3600000. Minutes are whole minutes modulo 60. Seconds come from the
            // remainder below one minute.
            int durationHours = (int) (duration / (1000 * 60 * 60));
            int durationMinutes = (int) (duration / (1000 * 60) % 60);
            int durationSeconds = (int) (duration % (1000 * 60) / 1000);

            String durationString = String.format("%02d:%02d:%02d", durationHours, durationMinutes, durationSeconds);

            currentDuration = currentPosition = mediaPlayer.getCurrentPosition();



            long progress = (int) currentDuration;
            int progressHours = (int) (progress / (1000 * 60 * 60));
            int progressMinutes = (int) (progress / (1000 * 60) % 60);
            int progressSeconds = (int) (progress % (1000 * 60) / 1000);

            String progressString = String.format("%02d:%02d:%02d", progressHours, progressMinutes, progressSeconds);


            durationView.setText(durationString);

            positionView.setText(progressString);

        }

        result = ((currentDuration / totalDuration) * 100);

        return result;

    }



    /**
     * Has no effect unless the player is playing. Example: 50 on a 200000 ms track seeks to 100000
     * ms.
     */
    public void seekToPercent(float percent)

    {

        if (mediaPlayer != null && mediaPlayer.isPlaying())

        {

            float duration = mediaPlayer.getDuration() * percent / 100f;
            mediaPlayer.seekTo((int) duration);

        }

    }



    /**
     * reset returns the player to its idle state, which setDataSource requires; it also lets a
     * stopped player be reused. prepare runs synchronously on the calling thread before start.
     */
    public void playFile(String filepath)
    {

        mediaPlayer.reset();

        try {

            mediaPlayer.setDataSource(filepath);
            mediaPlayer.prepare();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mediaPlayer.start();
    }

    /**
     * Opens over the folder panel a list of the file names in trackGroups[index]. Each row gets a
     * fresh id and this activity as its click listener, so onClick can map the tap back to a track
     * index. The back icon removes only this panel and leaves the folder panel underneath.
     */
    public void showTrackList(String folderName, int index) {

        LinearLayout.LayoutParams params;

        LinearLayout panel = new LinearLayout(Bss.this);
        int panelWidth = ((int) screenWidth / 4 * 3);

        // The panel fills the space between the top and bottom bars. Example at 1920 tall: the bar
        // is 288, so the panel is 1344 tall, starting at y = 288.
        int panelHeight = (int) screenHeight - (int) bottomBarHeight * 2;

        int x_start = (int) screenWidth / 4 / 2;
        int y_start = (int) bottomBarHeight;

        panel.setLayoutParams(new ViewGroup.LayoutParams(panelWidth, panelHeight));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(255, 35, 35, 35));
        // The empty listener makes the panel consume its own taps. Without it, a tap inside the
        // panel would reach the overlayFrame listener and close every panel.
        panel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        int backIconWidth = (int) screenWidth * 15 / 100;

        panel.setX(x_start);
        panel.setY(y_start);

        trackPanels.add(panel);

        LinearLayout panel_header = new LinearLayout(Bss.this);
        panel_header.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight / 8));
        panel_header.setOrientation(LinearLayout.HORIZONTAL);
        panel_header.setBackgroundColor(Color.TRANSPARENT);
        panel.addView(panel_header);

        TextView backIcon = new TextView(Bss.this);
        backIcon.setLayoutParams(new ViewGroup.LayoutParams(backIconWidth, LinearLayout.LayoutParams.FILL_PARENT));
        backIcon.setGravity(Gravity.CENTER_VERTICAL);
        backIcon.setBackgroundColor(Color.TRANSPARENT);
        backIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.spiback, 0, 0);
        int verticalPadding_2 = panelHeight/32;
        backIcon.setPadding(0,verticalPadding_2,0,0);
        backIcon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                try {

                    // Clearing the track lists stops onClick from matching rows that are no longer
                    // shown. The folder rows are then marked again so the playing folder stands
                    // out.
                    overlayFrame.removeView(trackPanels.get(0));
                    trackPanels.clear();

                    trackIds.clear();
                    trackViews.clear();

                    for (int i = 0; i < folderViews.size(); i++) {

                        if (i == folderIndex) {

                            folderViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.papka, 0, R.drawable.pleshka, 0);

                        } else {

                            folderViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.papka, 0, R.drawable.proza, 0);

                        }

                    }



                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        });

        panel_header.addView(backIcon);

        TextView title = new TextView(Bss.this);
        title.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setTextSize(computeTextSize());
        title.setTextColor(Color.WHITE);
        title.setText(folderName);
        panel_header.addView(title);

        View divider = new View(Bss.this);
        divider.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider.setBackgroundResource(R.drawable.polosa);
        panel.addView(divider);

        final ScrollView trackScroll = new ScrollView(Bss.this);
        ViewGroup.LayoutParams trackScrollParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight - panelHeight / 8 - divider.getLayoutParams().height);
        trackScroll.setLayoutParams(trackScrollParams);
        trackScroll.setFillViewport(true);
        trackScroll.setBackgroundColor(Color.TRANSPARENT);

        panel.addView(trackScroll);

        LinearLayout trackList = new LinearLayout(Bss.this);
        trackList.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        trackList.setOrientation(LinearLayout.VERTICAL);
        trackList.setBackgroundColor(Color.TRANSPARENT);
        trackList.setGravity(Gravity.CENTER);

        trackScroll.addView(trackList);

        for (int i1 = 0; i1 < trackGroups.get(index).size(); i1++) {



            TextView curr_track = new TextView(Bss.this);
            ViewGroup.LayoutParams currTrackParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    panelHeight / 8);
            curr_track.setLayoutParams(currTrackParams);
            curr_track.setGravity(Gravity.CENTER);
            curr_track.setBackgroundColor(Color.TRANSPARENT);
            curr_track.setTextSize(computeTextSize());
            curr_track.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
            curr_track.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vdisk, 0,
                    (folderIndex == index && i1 == trackIndex) ? R.drawable.pleshka : R.drawable.proza, 0);
            curr_track.setText(getFileName(trackGroups.get(index).get(i1)));


            int horizontalPadding = panelWidth/20;
            curr_track.setPadding(horizontalPadding, 0, horizontalPadding, 0);


            curr_track.setOnClickListener(this);
            curr_track.setId(nextTrackId);

            trackIds.add(nextTrackId);

            trackViews.add(curr_track);

            nextTrackId++;

            trackList.addView(curr_track);

            View trackDivider = new View(Bss.this);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
            params.leftMargin = panelWidth/16;
            params.rightMargin = panelWidth/16;

            trackDivider.setBackgroundResource(R.drawable.polosa);

            trackList.addView(trackDivider, params);

        }

        overlayFrame.addView(panel);

        Animation scaleAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.razmer);
        panel.startAnimation(scaleAnimation);
        menuOpen = true;
    }

    /**
     * Returns the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole
     * string comes back.
     */
    public String getFileName(String path) {

        return path.substring(path.lastIndexOf("/")+1, path.length());
    }

    /**
     * Panel width depends on the aspect ratio. A height over width of 1.6 or more gives almost the
     * full width with 2 px margins; otherwise the panel is 3/4 of the width, centred. Height is a
     * third minus 80 above 1280 px, and a quarter minus 40 otherwise. Example at 1080x1920: ratio
     * 1.78, width 1076 at x = 2, height 560, y = 1920 - 288 - 560 = 1072. Inside, the panel splits
     * into 30% name, 10% seek row and 60% buttons.
     */
    public void buildControlPanel() {

        int x_start;
        int panelWidth;
        int panelHeight;

        controlPanel = new LinearLayout(Bss.this);

        if (screenHeight/screenWidth >= 1.6F) {

            x_start = 2;

            panelWidth = (int)screenWidth - 4;
        }

        else {

            x_start = ((int)screenWidth/4)/2;

            panelWidth = (int)screenWidth/4*3;
        }

        if (screenHeight > 1280) {
            panelHeight = ((int) screenHeight) / 3 - 80;
        } else {
            panelHeight = ((int) screenHeight) / 4 - 40;
        }

        controlPanel.setLayoutParams(new ViewGroup.LayoutParams(panelWidth, panelHeight));
        controlPanel.setOrientation(LinearLayout.VERTICAL);
        controlPanel.setBackgroundColor(Color.argb(120, 35, 35, 35));
        controlPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        int y_end = ((int) screenHeight) - (int) bottomBarHeight - panelHeight;

        controlPanel.setX(x_start);
        controlPanel.setY(y_end);

        int horizontalPadding = panelWidth*5/100;

        float trackNameHeight = (int)(panelHeight*30/100);

        trackNameView = new TextView(Bss.this);
        trackNameView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int)trackNameHeight));
        trackNameView.setGravity(8);
        int verticalPadding = (int)(trackNameHeight*15/100);
        trackNameView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
        trackNameView.setBackgroundColor(Color.TRANSPARENT);
        trackNameView.setTextSize(computeTextSize());
        trackNameView.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        trackNameView.setText(getResources().getString(R.string.scans));

        // The loader threads may not have filled trackGroups yet, so get can throw. The scanning
        // text then stays until the handler's message 1 sets the name.
        try {
            if (trackGroups != null) {
                trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(trackIndex)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        controlPanel.addView(trackNameView);

        LinearLayout bottomLayout = new LinearLayout(Bss.this);

        float bottomLayoutSize = (int)(panelHeight*10/100);

        LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int)bottomLayoutSize);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setBackgroundColor(Color.TRANSPARENT);
        bottomLayoutParams.gravity = Gravity.CENTER;
        controlPanel.addView(bottomLayout, bottomLayoutParams);

        positionView = new TextView(this);
        // Each time label is three paddings wide minus a half-padding margin, and the seek bar
        // takes the rest. Example: width 1076 gives padding 53, margin 26, labels 133, seek bar
        // 1076 - 318 = 758.
        int horizontalMargin = horizontalPadding/2;
        LinearLayout.LayoutParams positionViewParams = new LinearLayout.LayoutParams(
                horizontalPadding*3 - horizontalMargin,
                LinearLayout.LayoutParams.FILL_PARENT);
        positionViewParams.leftMargin = horizontalMargin;
        positionView.setGravity(Gravity.CENTER);
        positionView.setBackgroundColor(Color.TRANSPARENT);
        positionView.setTextSize(computeSmallTextSize());
        positionView.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        positionView.setText("00:00:00");

        bottomLayout.addView(positionView, positionViewParams);

        SeekBarView seekbar = new SeekBarView(Bss.this);
        seekbar.setLayoutParams(new ViewGroup.LayoutParams(panelWidth - 2*horizontalPadding*3,
                (int)bottomLayoutSize));
        seekbar.setBackgroundColor(Color.TRANSPARENT);
        // SeekBarView draws from the sizes given here, not from its measured size, so these must
        // match its layout params.
        seekbar.setSize(panelWidth - 2*horizontalPadding*3, (int)bottomLayoutSize);
        bottomLayout.addView(seekbar);

        durationView = new TextView(this);
        LinearLayout.LayoutParams durationViewParams = new LinearLayout.LayoutParams(
                horizontalPadding*3 - horizontalMargin,
                LinearLayout.LayoutParams.FILL_PARENT);
        durationViewParams.rightMargin = horizontalMargin;
        durationView.setLayoutParams(new ViewGroup.LayoutParams(
                horizontalPadding*3,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        durationView.setGravity(Gravity.CENTER);
        durationView.setBackgroundColor(Color.TRANSPARENT);
        durationView.setTextSize(computeSmallTextSize());
        durationView.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        durationView.setText("00:00:00");

        // addView with params replaces the params set on durationView above, so durationViewParams
        // decides its size.
        bottomLayout.addView(durationView, durationViewParams);

        LinearLayout panel_header = new LinearLayout(this);
        float buttonRowHeight = (int)(panelHeight*60/100);
        LinearLayout.LayoutParams panelHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int)buttonRowHeight);

        // The button row gets a top margin of 20% of its own height. The same value is used as the
        // top padding of each icon.
        verticalPadding = (int)(buttonRowHeight*20/100);
        panelHeaderParams.topMargin = verticalPadding;
        panel_header.setOrientation(LinearLayout.HORIZONTAL);
        panel_header.setBackgroundColor(Color.TRANSPARENT);
        controlPanel.addView(panel_header, panelHeaderParams);

        TextView prev_icon = new TextView(this);
        prev_icon.setLayoutParams(new ViewGroup.LayoutParams(panelWidth/3,
                LinearLayout.LayoutParams.FILL_PARENT));
        prev_icon.setGravity(Gravity.CENTER);
        prev_icon.setBackgroundColor(Color.TRANSPARENT);
        prev_icon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.movel, 0, 0);
        prev_icon.setPadding(0, verticalPadding, 0, 0);
        // Press shows the highlighted icon, and release steps back and restores the normal one.
        // Returning true keeps the view receiving events, so the up event arrives.
        prev_icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    prev_icon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.movel_neon, 0, 0);
                }
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    try {
                        playPrevious();

                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    prev_icon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.movel, 0, 0);
                }
                return true;
            }
        });

        panel_header.addView(prev_icon);

        playButton = new TextView(this);
        playButton.setLayoutParams(new ViewGroup.LayoutParams(panelWidth/3, LinearLayout.LayoutParams.FILL_PARENT));
        playButton.setGravity(Gravity.CENTER);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play, 0, 0);
        playButton.setPadding(0, verticalPadding, 0, 0);
        // Toggles playback. When stopped, playCurrentTrack starts the current track again from its
        // beginning, because playFile resets the player first.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mediaPlayer != null) {
                    try
                    {
                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.stop();
                            playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play, 0, 0);
                        }
                        else
                        {
                            playCurrentTrack();
                            playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop, 0, 0);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

        });

        panel_header.addView(playButton);

        TextView next_icon = new TextView(this);
        next_icon.setLayoutParams(new ViewGroup.LayoutParams(panelWidth/3, LinearLayout.LayoutParams.FILL_PARENT));
        next_icon.setGravity(Gravity.CENTER);
        next_icon.setBackgroundColor(Color.TRANSPARENT);
        next_icon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mover, 0, 0);
        next_icon.setPadding(0, verticalPadding, 0, 0);
        next_icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    next_icon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mover_neon, 0, 0);
                }
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    try {

                        playNext();

                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    next_icon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mover, 0, 0);
                }
                return true;
            }
        });

        panel_header.addView(next_icon);

        // The contentFrame tap handler removes and re-adds this same instance, so controlPanel
        // must stay pointing at the attached panel.
        contentFrame.addView(controlPanel);

        Animation scaleAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.razmer);
        controlPanel.startAnimation(scaleAnimation);

    }

    /**
     * Each call makes a new IntFileStore over this context. Values go in under the given key and
     * come back through loadSetting.
     */
    public void saveSetting(String key, int value) {
        IntFileStore store = new IntFileStore(this);
        store.writeInt(key, value);
    }

    public int loadSetting(String key) {
        IntFileStore store = new IntFileStore(this);
        return store.readInt(key);
    }

    /**
     * Shows one row per directory in trackGroups, with the playing folder marked. Rows get fresh
     * ids and this activity as their listener, so a tap reaches onClick, which opens showTrackList
     * for that index. The dim layer goes in before the panel, so it lies beneath it.
     */
    public void showFolderPanel() {

        LinearLayout.LayoutParams params;

        LinearLayout panel = new LinearLayout(Bss.this);
        int panelWidth = ((int) screenWidth / 4 * 3);

        int panelHeight = (int) screenHeight - (int) bottomBarHeight * 2;

        int x_start = (int) screenWidth / 4 / 2;
        int y_start = (int) bottomBarHeight;

        panel.setLayoutParams(new ViewGroup.LayoutParams(panelWidth, panelHeight));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(245, 35, 35, 35));
        panel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        panel.setX(x_start);
        panel.setY(y_start);

        TextView title = new TextView(this);
        title.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight / 8));
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setTextSize(computeTextSize());
        title.setTextColor(Color.WHITE);
        title.setText(getResources().getString(R.string.papka));
        panel.addView(title);

        View divider = new View(this);
        divider.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider.setBackgroundResource(R.drawable.polosa);
        panel.addView(divider);

        final ScrollView itemScroll = new ScrollView(this);
        ViewGroup.LayoutParams itemScrollParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight - panelHeight / 8 - divider.getLayoutParams().height);
        itemScroll.setLayoutParams(itemScrollParams);
        itemScroll.setFillViewport(true);
        itemScroll.setBackgroundColor(Color.TRANSPARENT);

        panel.addView(itemScroll);

        LinearLayout itemList = new LinearLayout(Bss.this);
        itemList.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        itemList.setOrientation(LinearLayout.VERTICAL);
        itemList.setBackgroundColor(Color.TRANSPARENT);
        itemList.setGravity(Gravity.CENTER);

        itemScroll.addView(itemList);

        // Reads trackGroups and folderNames at the same index, so a loader thread must add to both
        // together.
        for (int i = 0; i < trackGroups.size(); i++) {

            TextView curr_item = new TextView(Bss.this);
            ViewGroup.LayoutParams currTrackParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    panelHeight / 8);
            curr_item.setLayoutParams(currTrackParams);
            curr_item.setGravity(Gravity.CENTER);
            curr_item.setBackgroundColor(Color.TRANSPARENT);
            curr_item.setTextSize(computeTextSize());
            curr_item.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
            curr_item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.papka, 0, (i == folderIndex) ? R.drawable.pleshka : R.drawable.proza, 0);
            curr_item.setText(folderNames.get(i));

            int horizontalPadding = panelWidth/20;
            curr_item.setPadding(horizontalPadding, 0, horizontalPadding, 0);

            curr_item.setOnClickListener(this);
            curr_item.setId(nextFolderId);

            folderIds.add(nextFolderId);

            folderViews.add(curr_item);

            nextFolderId++;
            // folderCount counts the rows built. The overlay close paths reset it to zero.
            folderCount++;

            itemList.addView(curr_item);

            View currTrackDivider = new View(Bss.this);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
            params.leftMargin = panelWidth/16;
            params.rightMargin = panelWidth/16;

            currTrackDivider.setBackgroundResource(R.drawable.polosa);

            itemList.addView(currTrackDivider, params);

        }

        View dimLayer = new View(this);
        dimLayer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        dimLayer.setBackgroundColor(Color.argb(70, 15, 15, 15));
        overlayFrame.addView(dimLayer);

        Animation alphaAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.prozt);
        dimLayer.startAnimation(alphaAnimation);

        overlayFrame.addView(panel);

        Animation scaleAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.razmer);
        panel.startAnimation(scaleAnimation);
        menuOpen = true;
    }

    /**
     * Plays and names the track at folderIndex, trackIndex. An empty folder list makes get throw,
     * and the play button handler catches it.
     */
    public void playCurrentTrack() {

        playFile(trackGroups.get(folderIndex).get(trackIndex));
        trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(trackIndex)));
    }

    /**
     * At an index above 0 it moves back one. The new track plays only if something is playing;
     * otherwise only the index moves, and the play button starts from there. At index 0 a playing
     * track restarts from the first entry and the index stays 0.
     */
    public void playPrevious() {

        if (trackIndex > 0) {

            if (mediaPlayer.isPlaying()) {

                playFile(trackGroups.get(folderIndex).get(trackIndex - 1));
                trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(trackIndex - 1)));
            }

            previousTrackIndex = trackIndex;
            trackIndex--;
        } else {

            if (mediaPlayer.isPlaying()) {

                playFile(trackGroups.get(folderIndex).get(0));
                trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(0)));
                previousTrackIndex = trackIndex;
            }

        }
    }

    /**
     * Moves forward one and wraps to 0 after the last entry. Example: a folder of 3 at index 2
     * goes to 0. As in playPrevious, the track plays only when the player is already playing.
     */
    public void playNext() {

        if (trackIndex < trackGroups.get(folderIndex).size() - 1) {

            if (mediaPlayer.isPlaying()) {

                playFile(trackGroups.get(folderIndex).get(trackIndex + 1));
                trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(trackIndex + 1)));
            }

            previousTrackIndex = trackIndex;
            trackIndex++;
        } else {
            if (mediaPlayer.isPlaying()) {
                playFile(trackGroups.get(folderIndex).get(0));

                trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(0)));
            }

            previousTrackIndex = trackIndex;
            trackIndex = 0;
        }
    }

    /**
     * Five swatches set colours 1 to 5 on waveformView and save the choice under "spec". Picking
     * one closes every overlay view.
     */
    public void showColorPanel() {

        LinearLayout panel = new LinearLayout(Bss.this);
        int panelWidth = ((int) screenWidth / 4 * 3);

        int panelHeight = (int) screenHeight - (int) bottomBarHeight * 2;

        int x_start = (int) screenWidth / 4 / 2;
        int y_start = (int) bottomBarHeight;

        panel.setLayoutParams(new ViewGroup.LayoutParams(panelWidth, panelHeight));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(245, 35, 35, 35));
        panel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        panel.setX(x_start);
        panel.setY(y_start);

        TextView p_header = new TextView(this);
        p_header.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight / 8));
        p_header.setGravity(Gravity.CENTER);
        p_header.setBackgroundColor(Color.TRANSPARENT);
        p_header.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vverx, 0, 0);
        panel.addView(p_header);

        View divider = new View(this);
        divider.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider.setBackgroundResource(R.drawable.polosa);
        panel.addView(divider);

        final ScrollView itemScroll = new ScrollView(this);
        ViewGroup.LayoutParams itemScrollParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight - panelHeight / 8 * 2 - 6);
        itemScroll.setLayoutParams(itemScrollParams);
        itemScroll.setFillViewport(true);
        itemScroll.setBackgroundColor(Color.TRANSPARENT);

        panel.addView(itemScroll);

        View divider2 = new View(this);
        divider2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider2.setBackgroundResource(R.drawable.polosa);
        panel.addView(divider2);

        LinearLayout list = new LinearLayout(Bss.this);
        list.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.TRANSPARENT);
        list.setGravity(Gravity.CENTER);

        itemScroll.addView(list);

        TextView redSwatch = new TextView(this);
        // Each swatch is half the scroll height, so two show at once and the rest scroll.
        int iconHeight = itemScrollParams.height / 2;
        int params_topMargin = itemScrollParams.height / 16;
        redSwatch.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, iconHeight));
        redSwatch.setBackgroundResource(R.drawable.spred);
        redSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeAllViews takes away both the dim layer and this panel, which closes the
                // menu in one step.
                overlayFrame.removeAllViews();
                waveformView.setcol(1);
                saveSetting("spec", 1);
                menuOpen = false;
            }
        });

        list.addView(redSwatch);

        TextView greenSwatch = new TextView(this);
        greenSwatch.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, iconHeight));
        greenSwatch.setBackgroundResource(R.drawable.spgreen);
        greenSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayFrame.removeAllViews();
                waveformView.setcol(2);
                saveSetting("spec", 2);
                menuOpen = false;
            }
        });

        list.addView(greenSwatch);

        TextView blueSwatch = new TextView(this);
        blueSwatch.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, iconHeight));
        blueSwatch.setBackgroundResource(R.drawable.spblue);
        blueSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayFrame.removeAllViews();
                waveformView.setcol(3);
                saveSetting("spec", 3);
                menuOpen = false;
            }
        });

        list.addView(blueSwatch);

        TextView whiteSwatch = new TextView(this);
        whiteSwatch.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, iconHeight));
        whiteSwatch.setBackgroundResource(R.drawable.spbel);
        whiteSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayFrame.removeAllViews();
                waveformView.setcol(4);
                saveSetting("spec", 4);
                menuOpen = false;
            }
        });

        list.addView(whiteSwatch);

        TextView cyanSwatch = new TextView(this);
        cyanSwatch.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, iconHeight));
        cyanSwatch.setBackgroundResource(R.drawable.spcian);
        cyanSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayFrame.removeAllViews();
                waveformView.setcol(5);
                saveSetting("spec", 5);
                menuOpen = false;
            }
        });

        list.addView(cyanSwatch);

        TextView footer = new TextView(this);
        footer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, panelHeight / 8));
        footer.setGravity(Gravity.CENTER);
        footer.setBackgroundColor(Color.TRANSPARENT);
        footer.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.vniz);
        panel.addView(footer);

        View dimLayer = new View(this);
        dimLayer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        dimLayer.setBackgroundColor(Color.argb(70, 15, 15, 15));
        overlayFrame.addView(dimLayer);

        Animation alphaAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.prozt);
        dimLayer.startAnimation(alphaAnimation);

        overlayFrame.addView(panel);

        Animation scaleAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.razmer);
        panel.startAnimation(scaleAnimation);
        menuOpen = true;
    }

    public void showInfoPanel() {

        LinearLayout panel = new LinearLayout(Bss.this);
        int panelWidth = ((int) screenWidth / 4 * 3);

        int panelHeight = (int) screenHeight - (int) bottomBarHeight * 2;

        int x_start = (int) screenWidth / 4 / 2;
        int y_start = (int) bottomBarHeight;

        panel.setLayoutParams(new ViewGroup.LayoutParams(panelWidth, panelHeight));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(245, 35, 35, 35));
        panel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        panel.setX(x_start);
        panel.setY(y_start);

        TextView p_header = new TextView(this);
        p_header.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight / 8));
        p_header.setGravity(Gravity.CENTER);
        p_header.setBackgroundColor(Color.TRANSPARENT);
        p_header.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        p_header.setTextSize(computeTextSize());
        p_header.setText(getResources().getString(R.string.opro));
        panel.addView(p_header);

        View divider = new View(this);
        divider.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider.setBackgroundResource(R.drawable.polosa);
        panel.addView(divider);

        TextView item = new TextView(this);
        item.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight - panelHeight / 8 * 2 - 3));
        item.setGravity(Gravity.CENTER);
        item.setBackgroundColor(Color.TRANSPARENT);
        item.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        item.setTextSize(computeTextSize());
        item.setText(getResources().getString(R.string.oprodn));
        panel.addView(item);

        View dimLayer = new View(this);
        dimLayer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        dimLayer.setBackgroundColor(Color.argb(70, 15, 15, 15));
        overlayFrame.addView(dimLayer);

        Animation alphaAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.prozt);
        dimLayer.startAnimation(alphaAnimation);

        overlayFrame.addView(panel);

        Animation scaleAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.razmer);
        panel.startAnimation(scaleAnimation);

        menuOpen = true;
    }

    /**
     * Each mode number sets speakerView, is saved under "fon", and pairs with one background
     * drawable. onCreate maps saved values back to the same drawables, so all three places must
     * change together.
     */
    public void showBackgroundPanel() {

        LinearLayout panel = new LinearLayout(Bss.this);
        int panelWidth = ((int) screenWidth / 4 * 3);

        int panelHeight = (int) screenHeight - (int) bottomBarHeight * 2;

        int x_start = (int) screenWidth / 4 / 2;
        int y_start = (int) bottomBarHeight;

        panel.setLayoutParams(new ViewGroup.LayoutParams(panelWidth, panelHeight));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(245, 35, 35, 35));
        panel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        panel.setX(x_start);
        panel.setY(y_start);

        TextView p_header = new TextView(this);
        p_header.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight / 8));
        p_header.setGravity(Gravity.CENTER);
        p_header.setBackgroundColor(Color.TRANSPARENT);

        p_header.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vverx, 0, 0);
        panel.addView(p_header);

        View divider = new View(this);
        divider.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider.setBackgroundResource(R.drawable.polosa);
        panel.addView(divider);

        final ScrollView itemScroll = new ScrollView(this);
        ViewGroup.LayoutParams itemScrollParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                panelHeight - panelHeight / 8 * 2 - 6);
        itemScroll.setLayoutParams(itemScrollParams);
        itemScroll.setFillViewport(true);
        itemScroll.setBackgroundColor(Color.TRANSPARENT);

        panel.addView(itemScroll);

        View divider2 = new View(this);
        divider2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider2.setBackgroundResource(R.drawable.polosa);
        panel.addView(divider2);

        LinearLayout list = new LinearLayout(Bss.this);
        list.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.TRANSPARENT);
        list.setGravity(Gravity.CENTER);

        itemScroll.addView(list);

        ModeImageView firstModePreview = new ModeImageView(this);
        // 9/16 of the scroll height, passed to each mode preview as its width.
        int previewWidth = itemScrollParams.height / 2 + itemScrollParams.height / 16;
        firstModePreview.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, itemScrollParams.height));
        firstModePreview.setBackgroundColor(Color.TRANSPARENT);
        firstModePreview.setMode(1, previewWidth, itemScrollParams.height);
        firstModePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayFrame.removeAllViews();
                // Uses the same size arguments as onCreate, so switching mode keeps the spectrum
                // filling the visualizer frame.
                speakerView.configure(1, (int)screenWidth, (int)visualizerHeight);
                saveSetting("fon", 1);
                backgroundLayout.setBackgroundResource(R.drawable.korpus3);
                menuOpen = false;
            }
        });

        list.addView(firstModePreview);

        ModeImageView secondModePreview = new ModeImageView(this);
        secondModePreview.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, itemScrollParams.height));
        secondModePreview.setBackgroundColor(Color.TRANSPARENT);
        secondModePreview.setMode(2, previewWidth, itemScrollParams.height);
        secondModePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayFrame.removeAllViews();
                speakerView.configure(2, (int)screenWidth, (int)visualizerHeight);
                saveSetting("fon", 2);
                backgroundLayout.setBackgroundResource(R.drawable.kolonka1);
                menuOpen = false;
            }
        });

        list.addView(secondModePreview);

        ModeImageView thirdModePreview = new ModeImageView(this);
        thirdModePreview.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, itemScrollParams.height));
        thirdModePreview.setBackgroundColor(Color.TRANSPARENT);
        thirdModePreview.setMode(3, previewWidth, itemScrollParams.height);
        thirdModePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayFrame.removeAllViews();
                speakerView.configure(3, (int)screenWidth, (int)visualizerHeight);
                saveSetting("fon", 3);
                backgroundLayout.setBackgroundResource(R.drawable.korpus2);
                menuOpen = false;
            }
        });

        list.addView(thirdModePreview);

        TextView footer = new TextView(this);
        footer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, panelHeight / 8));
        footer.setGravity(Gravity.CENTER);
        footer.setBackgroundColor(Color.TRANSPARENT);
        footer.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.vniz);
        panel.addView(footer);

        View dimLayer = new View(this);
        dimLayer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        dimLayer.setBackgroundColor(Color.argb(70, 15, 15, 15));
        overlayFrame.addView(dimLayer);

        Animation alphaAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.prozt);
        dimLayer.startAnimation(alphaAnimation);

        overlayFrame.addView(panel);

        Animation scaleAnimation = AnimationUtils.loadAnimation(
                Bss.this, R.anim.razmer);
        panel.startAnimation(scaleAnimation);
        menuOpen = true;
    }

    /**
     * Tries up to three times; a visualizer that stays disabled or keeps throwing is left off, so
     * the calling thread, the UI thread for every caller here, goes on.
     */
    public void enableVisualizer() {

        // setupVisualizer already asks for enabling. The loop checks the state and tries again if
        // it did not take.
        setupVisualizer();

        boolean enabled = true;
        int attempts = 0;

        // retry until the visualizer reports itself enabled
        while (enabled == true && attempts++ < 3) {
            try {

                if (visualizer.getEnabled() == false) {

                    visualizer.setEnabled(true);

                } else {

                    enabled = false;
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shown by showPolicyOnce on contentFrame rather than overlayFrame, so the overlay's
     * tap-to-close never removes it. The dim layer's empty click listener consumes taps that would
     * reach the layers below. Only the accept text removes the panel and the dim layer. Example at
     * 1080x1920: 810x1280 at (135, 320).
     */
    public void showPolicyPanel() {

        int panelWidth = ((int) screenWidth / 4 * 3);
        int panelHeight = ((int) screenHeight / 3 * 2);
        int x_start = ((int) screenWidth / 4) / 2;

        LinearLayout policyPanel = new LinearLayout(this);
        ViewGroup.LayoutParams panelParams = new ViewGroup.LayoutParams(panelWidth,
                panelHeight);
        policyPanel.setLayoutParams(panelParams);
        policyPanel.setOrientation(LinearLayout.VERTICAL);
        policyPanel.setBackgroundColor(Color.argb(245, 35, 35, 35));

        policyPanel.setX(x_start);
        policyPanel.setY(((int) screenHeight / 3) / 2);

        LinearLayout.LayoutParams menuItemParam;

        TextView title = new TextView(this);
        // Title and accept rows are a sixth of the panel width minus 2, and the text is four
        // sixths. Example: width 810 gives 133 and 540.
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (panelWidth / 6) - 2));
        title.setTextSize(computeTextSize());
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(6, 6, 6, Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.CYAN);
        title.setText(getResources().getString(R.string.polit));
        policyPanel.addView(title);

        View divider = new View(this);
        menuItemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                3);
        menuItemParam.leftMargin = (int) screenWidth / 14;
        menuItemParam.rightMargin = (int) screenWidth / 14;
        divider.setBackgroundColor(Color.LTGRAY);

        policyPanel.addView(divider, menuItemParam);

        TextView policyText = new TextView(this);
        policyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (panelWidth / 6) * 4));
        policyText.setTextSize(computeTextSize());
        policyText.setTextColor(Color.LTGRAY);
        policyText.setGravity(8);
        policyText.setPadding((int) screenWidth / 24, (int) screenWidth / 24, (int) screenWidth / 24, (int) screenWidth / 24);
        policyText.setBackgroundColor(Color.TRANSPARENT);
        // ScrollingMovementMethod lets the fixed-height text scroll when the policy is longer than
        // the box.
        policyText.setMovementMethod(new ScrollingMovementMethod());
        policyText.setText(getResources().getString(R.string.politex));
        policyPanel.addView(policyText);

        View divider_ = new View(this);
        menuItemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                1);
        menuItemParam.leftMargin = (int) screenWidth / 14;
        menuItemParam.rightMargin = (int) screenWidth / 14;
        divider_.setBackgroundColor(Color.LTGRAY);

        policyPanel.addView(divider_, menuItemParam);

        View dimLayer = new View(this);
        dimLayer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        dimLayer.setBackgroundColor(Color.argb(160, 100, 100, 100));
        dimLayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        PulseTextView acceptButton = new PulseTextView(this);
        acceptButton.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (panelWidth / 6) - 2));
        acceptButton.setTextSize(computeTextSize());
        acceptButton.setTextColor(Color.GREEN);
        acceptButton.setGravity(Gravity.CENTER);
        acceptButton.setBackgroundColor(Color.TRANSPARENT);
        acceptButton.setText(getResources().getString(R.string.polites));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                acceptButton.startAnimation();

                try {
                    contentFrame.removeView(policyPanel);
                    contentFrame.removeView(dimLayer);
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        });

        policyPanel.addView(acceptButton);

        contentFrame.addView(dimLayer);
        contentFrame.addView(policyPanel);
    }

    /**
     * A read failure counts as 0. The flag is written as 1 before the panel shows, so the panel
     * appears on the first run only, even if it is never accepted.
     */
    public void showPolicyOnce() {

        IntFileStore store = new IntFileStore(this);

        int poly;
        try {
            poly = store.readInt("poly");
        } catch (Exception ex) {
            ex.printStackTrace();
            poly = 0;
        }

        if (poly == 0 && polyInitDone == 0) {
            polyInitDone = 1;

            store.writeInt("poly", 1);

            showPolicyPanel();

        } else {

            polyInitDone = 1;
        }
    }


    /**
     * Places a small ScrollView at the top left whose content is twice its own height: the menu
     * button, then an empty view. The contentFrame tap handler scrolls it down to hide the button
     * and up to show it. Example in portrait at 1080x1920: 237 wide and 160 tall.
     */
    public void buildMenuButton() {

        int navHeight;

        if (isLandscape) {
            navHeight = (int) screenHeight / 10;
        } else {
            navHeight = (int) screenHeight / 12;
        }

        int navWidth = (int) screenWidth * 22 / 100;

        FrameLayout menuContainer = new FrameLayout(this);
        menuContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        menuContainer.setBackgroundColor(Color.TRANSPARENT);
        visualizerFrame.addView(menuContainer);

        menuScroll = new ScrollView(this);
        menuScroll.setLayoutParams(new ViewGroup.LayoutParams(navWidth, navHeight));
        menuScroll.setFillViewport(true);
        menuScroll.setVerticalScrollBarEnabled(false);
        menuScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        menuScroll.setX(0);
        menuScroll.setY(0);

        contentFrame.addView(menuScroll);

        LinearLayout menuBar = new LinearLayout(this);
        menuBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, navHeight * 2));
        menuBar.setOrientation(LinearLayout.VERTICAL);
        menuBar.setBackgroundColor(Color.TRANSPARENT);

        menuScroll.addView(menuBar);

        View empty_ = new View(this);
        empty_.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, navHeight));
        empty_.setBackgroundColor(Color.TRANSPARENT);

        TextView menuButton = new TextView(this);
        LinearLayout.LayoutParams menuButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                navHeight);


        menuButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setti, 0, 0, 0);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setPadding((int) (screenWidth * 0.8f / 100f), 0, 0, 0);

        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The drawer was added with Gravity.START in onCreate, so openDrawer with the same
                // gravity finds it.
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        menuBar.addView(menuButton, menuButtonParams);
        menuBar.addView(empty_);
    }

    /**
     * Session 0 attaches the Visualizer to the global output mix, which needs RECORD_AUDIO.
     * SCALING_MODE_AS_PLAYED makes the captured values follow the playback volume. Each call
     * releases the previous Visualizer and creates a new one in the field.
     */
    public void setupVisualizer() {
        if (visualizer != null) {
            visualizer.release();
        }
        visualizer = new Visualizer(0);

        visualizer.setCaptureSize(captureSize);
        visualizer.setScalingMode(Visualizer.SCALING_MODE_AS_PLAYED);

        Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {

                // Waveform bytes reach waveformView only while this activity's player is playing.
                // Otherwise null is passed, so the view stops drawing captured sound from other
                // sources.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    waveformView.setSamples(bytes);
                } else {
                    waveformView.setSamples(null);
                }


            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                speakerView.setFft(bytes);
            }
        };

        // Both waveform and FFT callbacks are asked for, at the rate given by captureSize in
        // milliHertz.
        visualizer.setDataCaptureListener(listener, captureSize, true, true);

        if (visualizer.getEnabled() == false) {

            visualizer.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any result code, so the policy check happens however Vic finishes.
        if (requestCode == activityRequestCode) {
            try {

                showPolicyOnce();

            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }
    }

    @Override
    public void onBackPressed() {

        // With a panel showing, back closes all of them and clears every row list, as a tap on the
        // overlay does. Only with nothing showing does back reach the default handling.
        if (overlayFrame.getChildCount() > 0) {

            overlayFrame.removeAllViews();
            menuOpen = false;
            trackViews.clear();
            trackIds.clear();
            trackPanels.clear();

            folderViews.clear();
            folderIds.clear();
            folderCount = 0;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        // Folder rows are checked first. A match opens that folder's track list and records it as
        // selectedFolderIndex.
        for (int i = 0; i < folderViews.size(); i++) {

            if (folderViews.get(i).getId() == view.getId()) {

                showTrackList(folderNames.get(i), i);
                selectedFolderIndex = i;
                break;
            }
        }

        // A track row match plays trackGroups[selectedFolderIndex][i]. Example: tapping the third
        // row plays entry 2. That makes the shown folder the playing one and sets trackIndex to i.
        for (int i = 0; i < trackViews.size(); i++) {

            if (trackViews.get(i).getId() == view.getId()) {

                // Unmarks the row at the old trackIndex, if the list is that long, before the new
                // row is marked.
                if (trackIndex < trackViews.size()) {

                    trackViews.get(trackIndex).setCompoundDrawablesWithIntrinsicBounds(R.drawable.vdisk, 0, R.drawable.proza, 0);
                }

                folderIndex = selectedFolderIndex;

                playFile(trackGroups.get(folderIndex).get(i));
                trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(i)));
                trackViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.vdisk, 0, R.drawable.pleshka, 0);
                trackIndex = i;

                playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop, 0, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which is called further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        settingsStore = new IntFileStore(this);

        try {
            // ".raz" is read only when its file exists, so on a first run scanDone stays 0.
            File file = new File(this.getFilesDir() + "/.raz");
            if (file.exists() == true) {

                scanDone = settingsStore.readInt(".raz");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The handler is created on the UI thread and bound to its looper, before the loader below
        // API 23 starts. PlaylistLoader sends message 1 so the track name is set on that thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                switch (message.what) {

                    case (1):

                        // With no tracks found get() throws and the scanning text stays, as in
                        // buildControlPanel.
                        try {
                            trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(trackIndex)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        break;

                }

            }
        };

        // Below API 23, checkPermissions starts no loaders, so they start here. The handler above
        // already exists to receive their message.
        if (Build.VERSION.SDK_INT < 23) {
            try {

                File file = new File(this.getFilesDir() + "/.list");
                if (file.exists() == true) {

                    PlaylistLoader load_list = new PlaylistLoader();
                    load_list.start();

                } else {

                    MediaScanner load_dirs = new MediaScanner();
                    load_dirs.start();

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        updateOrientation();

        mediaPlayer = new MediaPlayer();

        try {

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // When a track ends, it moves to the next track in the same folder and updates the row
        // markers. After the last track, get throws, the exception is caught and playback stops.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                try {

                    // The rows on screen are marked only when they are the current folder's.
                    if (selectedFolderIndex == folderIndex && trackIndex < trackViews.size()) {

                        trackViews.get(trackIndex).setCompoundDrawablesWithIntrinsicBounds(R.drawable.vdisk, 0, R.drawable.proza, 0);
                    }

                    playFile(trackGroups.get(folderIndex).get(trackIndex + 1));
                    trackNameView.setText(getFileName(trackGroups.get(folderIndex).get(trackIndex + 1)));
                    trackIndex++;

                    if (selectedFolderIndex == folderIndex && trackIndex < trackViews.size()) {

                        trackViews.get(trackIndex).setCompoundDrawablesWithIntrinsicBounds(R.drawable.vdisk, 0, R.drawable.pleshka, 0);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The DrawerLayout's first child is the content, and the child added with Gravity.START is
        // the sliding drawer.
        drawerLayout = new DrawerLayout(this);
        drawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        drawerLayout.setBackgroundColor(Color.TRANSPARENT);

        setContentView(drawerLayout);

        FrameLayout customLayout = new FrameLayout(this);
        customLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        customLayout.setBackgroundColor(Color.TRANSPARENT);
        drawerLayout.addView(customLayout);

        backgroundLayout = new LinearLayout(this);

        backgroundLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);

        int settings_fon = 0;

        try
        {

            settings_fon = settingsStore.readInt("fon");

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // 0 means no saved choice or a failed read. It gets the same background as mode 1.
        if (settings_fon == 0) {
            backgroundLayout.setBackgroundResource(R.drawable.korpus3);
        }

        if (settings_fon == 1) {
            backgroundLayout.setBackgroundResource(R.drawable.korpus3);
        }

        if (settings_fon == 2) {
            backgroundLayout.setBackgroundResource(R.drawable.kolonka1);
        }

        if (settings_fon == 3) {
            backgroundLayout.setBackgroundResource(R.drawable.korpus2);
        }

        customLayout.addView(backgroundLayout);

        LinearLayout drawerView = new LinearLayout(this);
        // The drawer is two thirds of the screen width.
        DrawerLayout.LayoutParams drawerParams = new DrawerLayout.LayoutParams((int) screenWidth / 3 * 2, ViewGroup.LayoutParams.FILL_PARENT);
        drawerView.setOrientation(LinearLayout.VERTICAL);
        drawerView.setBackgroundColor(Color.argb(230, 35, 35, 35));

        drawerParams.gravity = Gravity.START;
        drawerLayout.addView(drawerView, drawerParams);

        // Each drawer item is 15% of the screen height, with a left padding of 0.8% of the width.
        float drawerToolbarHeight = screenHeight * 15f / 100f;

        float drawerTextLeftPadding = (screenWidth * 0.8f) / 100f;

        TextView folders_btn = new TextView(this);
        LinearLayout.LayoutParams folders_btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int) drawerToolbarHeight);
        folders_btn.setTextSize(computeTextSize());
        folders_btn.setBackgroundColor(Color.TRANSPARENT);
        folders_btn.setGravity(Gravity.CENTER);
        folders_btn.setTypeface(null, Typeface.BOLD);

        folders_btn.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        folders_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.papka, 0, 0, 0);
        folders_btn.setPadding((int)drawerTextLeftPadding, 0, 0, 0);
        folders_btn.setText(getResources().getString(R.string.papka));
        folders_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A panel opens only when the overlay is empty, so drawer taps never stack panels.
                if (overlayFrame.getChildCount()==0) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showFolderPanel();
                }
            }
        });

        drawerView.addView(folders_btn, folders_btnParams);

        View divider1 = new View(this);
        divider1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider1.setBackgroundResource(R.drawable.polosa);
        drawerView.addView(divider1);

        TextView diff_btn = new TextView(this);
        LinearLayout.LayoutParams diff_btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int) drawerToolbarHeight);
        diff_btn.setTextSize(computeTextSize());
        diff_btn.setBackgroundColor(Color.TRANSPARENT);
        diff_btn.setGravity(Gravity.CENTER);
        diff_btn.setTypeface(null, Typeface.BOLD);
        diff_btn.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        diff_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dinamo, 0, 0, 0);
        diff_btn.setPadding((int)drawerTextLeftPadding, 0, 0, 0);
        diff_btn.setText(getResources().getString(R.string.cdiff));
        diff_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayFrame.getChildCount()==0) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showBackgroundPanel();
                }
            }
        });

        drawerView.addView(diff_btn, diff_btnParams);

        View divider2 = new View(this);
        divider2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider2.setBackgroundResource(R.drawable.polosa);
        drawerView.addView(divider2);

        TextView spec_btn = new TextView(this);
        LinearLayout.LayoutParams spec_btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int) drawerToolbarHeight);
        spec_btn.setTextSize(computeTextSize());
        spec_btn.setBackgroundColor(Color.TRANSPARENT);
        spec_btn.setGravity(Gravity.CENTER);
        spec_btn.setTypeface(null, Typeface.BOLD);
        spec_btn.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        spec_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.puls, 0, 0, 0);
        spec_btn.setPadding((int)drawerTextLeftPadding, 0, 0, 0);
        spec_btn.setText(getResources().getString(R.string.cspec));
        spec_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayFrame.getChildCount()==0) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showColorPanel();
                }
            }
        });

        drawerView.addView(spec_btn, spec_btnParams);

        View divider3 = new View(this);
        divider3.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider3.setBackgroundResource(R.drawable.polosa);
        drawerView.addView(divider3);

        TextView opro_btn = new TextView(this);
        LinearLayout.LayoutParams opro_btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int) drawerToolbarHeight);
        opro_btn.setTextSize(computeTextSize());
        opro_btn.setBackgroundColor(Color.TRANSPARENT);
        opro_btn.setGravity(Gravity.CENTER);
        opro_btn.setTypeface(null, Typeface.BOLD);
        opro_btn.setTextColor(Color.parseColor(getResources().getString(R.string.panodin)));
        opro_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.oprog, 0, 0, 0);
        opro_btn.setPadding((int)drawerTextLeftPadding, 0, 0, 0);
        opro_btn.setText(getResources().getString(R.string.opro));
        opro_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayFrame.getChildCount()==0) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showInfoPanel();
                }
            }
        });

        drawerView.addView(opro_btn, opro_btnParams);

        View divider4 = new View(this);
        divider4.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3));
        divider4.setBackgroundResource(R.drawable.polosa);
        drawerView.addView(divider4);

        // The four rows take 60%, 10%, 15% and 15%, which adds up to the full height. Example at
        // 1920: 1152, 192, 288 and 288.
        visualizerHeight = screenHeight * 60f / 100f;
        float controlsHeight = screenHeight * 15f / 100f;
        float topLayoutHeight = screenHeight * 10f / 100f;
        bottomBarHeight = screenHeight * 15f / 100f;

        visualizerFrame = new FrameLayout(this);
        visualizerFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                (int) visualizerHeight));
        visualizerFrame.setBackgroundColor(Color.TRANSPARENT);

        backgroundLayout.addView(visualizerFrame);

        speakerView = new SpectrumView(this);
        speakerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        speakerView.setBackgroundColor(Color.TRANSPARENT);
        int savedValue = loadSetting("fon");
        // Any saved mode above 0 is passed on. Otherwise mode 1 is used, matching the background
        // fallback above.
        if (savedValue > 0) {
            speakerView.configure(savedValue, (int)screenWidth, (int)visualizerHeight);
        }
        else {
            speakerView.configure(1, (int)screenWidth, (int)visualizerHeight);
        }
        visualizerFrame.addView(speakerView);

        View row = new View(this);
        ViewGroup.LayoutParams rowParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                (int) topLayoutHeight);
        row.setLayoutParams(rowParam);
        row.setBackgroundColor(Color.TRANSPARENT);

        backgroundLayout.addView(row);

        LinearLayout waveformLayout = new LinearLayout(this);
        ViewGroup.LayoutParams waveformLayoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int) controlsHeight);
        waveformLayout.setLayoutParams(waveformLayoutParams);
        waveformLayout.setBackgroundColor(Color.TRANSPARENT);
        waveformLayout.setOrientation(LinearLayout.VERTICAL);
        waveformLayout.setGravity(Gravity.CENTER);

        backgroundLayout.addView(waveformLayout);

        waveformView = new WaveformView(this);
        waveformView.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth / 3 * 2,
                (int) controlsHeight));
        waveformView.setSize((int) screenWidth / 3 * 2, (int) controlsHeight);
        waveformView.setBackgroundColor(Color.TRANSPARENT);
        // The stored value goes in as read, including 0 when nothing has been saved.
        waveformView.setcol(loadSetting("spec"));

        waveformLayout.addView(waveformView);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) bottomBarHeight));
        frameLayout.setBackgroundColor(Color.TRANSPARENT);

        backgroundLayout.addView(frameLayout);

        MobileAds.initialize(this, admobAppId);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(admobBannerId);
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()

            {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();

            }

            // On failure the banner is hidden and another ad is requested straight away.
            // onAdLoaded shows the banner again when one arrives.
            @Override
            public void onAdFailedToLoad(int errorCode)

            {
                adView.setVisibility(View.GONE);
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
                super.onAdFailedToLoad(errorCode);
            }

        });

        AdRequest request = new AdRequest.Builder().build();

        adView.loadAd(request);

        LinearLayout.LayoutParams activeAdParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        frameLayout.addView(adView, activeAdParams);

        contentFrame = new FrameLayout(this);
        contentFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        contentFrame.setBackgroundColor(Color.TRANSPARENT);
        // Each finger-up posts a toggle to menuScroll's message queue, so it runs after the
        // current touch has been handled. While the panel is showing, the menu is scrolled down
        // and the panel removed. While it is hidden, the menu is scrolled up and the panel
        // re-added with an animation. panelHidden is flipped after each toggle.
        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    menuScroll.post(new Runnable() {
                        public void run() {
                            if (panelHidden == false) {

                                menuScroll.fullScroll(View.FOCUS_DOWN);

                                try {
                                    contentFrame.removeView(controlPanel);
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                }
                            } else {
                                menuScroll.fullScroll(View.FOCUS_UP);

                                try {
                                    contentFrame.addView(controlPanel);
                                    Animation scaleAnimation = AnimationUtils.loadAnimation(
                                            Bss.this, R.anim.razmer);
                                    controlPanel.startAnimation(scaleAnimation);
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                }

                            }

                            if (panelHidden == false) {
                                panelHidden = true;
                            } else {
                                panelHidden = false;
                            }

                        }
                    });

                }

                return touchEnabled;
            }
        });

        // Order matters here. buildMenuButton needs visualizerFrame and contentFrame.
        // buildControlPanel adds to contentFrame. overlayFrame is added to customLayout last, so
        // it draws above everything.
        buildMenuButton();

        customLayout.addView(contentFrame);

        buildControlPanel();


        overlayFrame = new FrameLayout(this);
        overlayFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        overlayFrame.setBackgroundColor(Color.TRANSPARENT);
        // Any finger-up that reaches the overlay closes every panel and clears all row lists and
        // counters. Panels consume their own taps, so only taps outside them get here.
        overlayFrame.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    overlayFrame.removeAllViews();

                    folderViews.clear();
                    trackIds.clear();
                    folderIds.clear();
                    trackPanels.clear();
                    trackViews.clear();

                    menuOpen = false;
                    folderCount = 0;
                }

                return menuOpen;
            }
        });

        customLayout.addView(overlayFrame);

        // Runs last, because its paths feed data into views built above: the visualizer callbacks
        // write to waveformView and speakerView.
        checkPermissions();

    }

    /**
     * The Visualizer holds an audio session and the player its native resources; both are
     * released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mediaPlayer.release();

        if (visualizer != null) {

            visualizer.setEnabled(false);

            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A cancelled request gives an empty result array and is ignored. Otherwise the entries
        // are audio, read and write, in that order.
        if(requestCode == permissionRequestCode && grantResults.length == 3)
        {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                enableVisualizer();
                startVicActivity();
            }

            if(grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // A denied audio permission puts the blocking panel up, whatever the storage
                // results are.
                showPermissionDeniedPanel();
                audioPermissionState = 0;
            }

            if(grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
            {
                try
                {

                    File file = new File(this.getFilesDir() + "/.list");
                    if (file.exists() == true) {

                        PlaylistLoader load_list = new Bss.PlaylistLoader();
                        load_list.start();

                    } else {

                        MediaScanner load_dirs = new Bss.MediaScanner();
                        load_dirs.start();

                    }

                }
                catch(Exception ex) {

                    ex.printStackTrace();

                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A progress bar drawn on a canvas. The line runs from startX to endX at half height, with a
     * knob at startX + progressX. While playing it takes progressX from getProgressPercent; a drag
     * takes it from the touch position instead.
     */
    class SeekBarView extends View implements View.OnTouchListener {

        private float progressX = 0;
        private float endX;
        private float barHeight;
        private float startX;


        private boolean autoUpdate = true;



        private Paint trackPaint, fillPaint, backgroundPaint, cursorPaint;



        public SeekBarView(Context context) {

            super(context);



            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            trackPaint.setStyle(Paint.Style.STROKE);

            trackPaint.setColor(Color.rgb(121, 87, 53));



            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            fillPaint.setStyle(Paint.Style.FILL);

            fillPaint.setColor(Color.rgb(203, 163, 54));



            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            backgroundPaint.setStyle(Paint.Style.STROKE);

            backgroundPaint.setColor(Color.argb(120, 128, 128, 128));



            cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            cursorPaint.setStyle(Paint.Style.STROKE);

            cursorPaint.setStrokeWidth(1);

            cursorPaint.setColor(Color.rgb(0, 255, 255));



            setOnTouchListener(this);

        }



        private void updateProgress() {

            progressX = (endX * getProgressPercent() / 100f);

        }



        /**
         * startX is half the height and serves as the left inset, knob radius and line thickness.
         * endX is the width minus the height. Example: 758x56 gives startX 28 and endX 702, and
         * 50% places the knob centre at 28 + 351 = 379.
         */
        public void setSize(int w, int h) {

            barHeight = h;

            startX = h / 2;

            endX = w - barHeight;

            trackPaint.setStrokeWidth(startX);

            backgroundPaint.setStrokeWidth(startX);

        }



        @Override

        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);



            // autoUpdate stays false during a drag, so the playback position does not pull the
            // knob away from the finger.
            if (mediaPlayer.isPlaying() && autoUpdate)

            {

                updateProgress();

            }

            canvas.drawLine(startX, barHeight / 2, endX, barHeight / 2, backgroundPaint);

            canvas.drawLine(startX, barHeight / 2, startX + progressX, barHeight / 2, trackPaint);

            canvas.drawCircle(startX + progressX, barHeight / 2, startX, fillPaint);

            canvas.drawCircle(startX + progressX, barHeight / 2, startX - 2, cursorPaint);

            // invalidate inside onDraw schedules the next frame, so the bar redraws continuously
            // and follows the player without a timer.
            this.invalidate();

        }



        @Override

        public boolean onTouch(View v, MotionEvent event) {

            float progressPercent;

            // A move seeks to the touch x as a percentage of endX. Example: x 351 with endX 702
            // seeks to 50%. seekToPercent has no effect unless the player is playing.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                autoUpdate = false;

                progressX = event.getX();

                progressPercent = (progressX / endX * 100f);

                seekToPercent(progressPercent);

            }

            if (event.getAction() == MotionEvent.ACTION_UP) {

                autoUpdate = true;

            }

            return true;

        }



    }

    /**
     * Reads the ".list" file into lines, then sorts each path into the group whose first entry has
     * the same directory, or starts a new group and folder name. When done, it posts message 1 so
     * the UI thread sets the track name, and on the first load it starts a MediaScanner to refresh
     * the file.
     */
    class PlaylistLoader extends Thread {
        ArrayList<String> lines = new ArrayList<>();

        public void run()
        {
            File list_path = new File(getFilesDir() + "/.list");

            try
            {

                BufferedReader reader = new BufferedReader(new FileReader(list_path));

                while(true)
                {
                    String curr_line = reader.readLine();
                    // Reading stops at end of file or at the first empty line, so anything after a
                    // blank line is not loaded.
                    if(curr_line != null && curr_line.equals("") == false)
                    lines.add(curr_line);
                    else
                    {
                        break;
                    }
                }

                if(reader != null) reader.close();

            }
            catch (Exception ex) {
                // a missing or unreadable list ends up here
            }

            boolean equalFolders = false;
            for(int i=0;i<lines.size();i++)
            {
                String currPath = lines.get(i);
                // The directory keeps its trailing slash. Example: "/storage/a/x.mp3" gives
                // "/storage/a/", which is also the name shown in the folder panel.
                String dirName = currPath.substring(0,currPath.lastIndexOf("/")+1);

                for(int o=0;o<trackGroups.size();o++)
                {
                    // The first entry of each group stands for that group's directory.
                    String trackPath = trackGroups.get(o).get(0);
                    if(trackPath.equals("") == false)
                    {
                        String trackDirName = trackPath.substring(0,trackPath.lastIndexOf("/")+1);
                        if(dirName.equals(trackDirName))
                        {
                            trackGroups.get(o).add(currPath);
                            equalFolders = true;
                            break;
                        }
                        else
                        {
                            equalFolders = false;
                        }
                    }
                }

                // No group matched, so the path starts a new group. folderNames gets the directory
                // at the same index as the new group.
                if(equalFolders == false)
                {
                    ArrayList<String> group1 = new ArrayList<String>();
                    group1.add(currPath);
                    folderNames.add(dirName);
                    trackGroups.add(group1);
                }

            }

            // Sent after grouping, so the UI thread reads the filled lists when it shows the
            // current track name.
            messageHandler.sendEmptyMessage(1);

            if(firstScan)
            {
                MediaScanner mediaScanner = new MediaScanner();

                mediaScanner.start();
            }

            firstScan = false;
        }
    }

    /**
     * Walks every readable top-level directory under "/mnt" and "/storage", collects audio file
     * paths and rewrites the ".list" file with one path per line. On the very first scan, shown by
     * scanDone 0, it then starts a PlaylistLoader and stores ".raz" as 1.
     */
    class MediaScanner extends Thread {
        ArrayList<String> mediaPaths = new ArrayList<String>();

        int count = 0;

        /**
         * Goes into every subdirectory recursively. The extension test uses endsWith, so it is
         * case-sensitive: ".MP3" is not collected.
         */
        private void scanDirectory(File dir) {

            // A folder that can't be listed gives null and is passed over.
            File[] paths = dir.listFiles();
            if (paths == null) return;

            for (int i = 0; i < paths.length; i++)
            {
                try
                {

                    if (paths[i].isDirectory())
                    {
                        scanDirectory(paths[i]);
                    }
                    else
                    {

                        String path = paths[i].getAbsolutePath();
                        if (path.endsWith(".mp3") ||
                                path.endsWith(".wav") ||
                                path.endsWith(".ogg") ||
                                path.endsWith(".aac") ||
                                path.endsWith(".flac") ||
                                path.endsWith(".amr"))
                        {
                            mediaPaths.add(path);

                        }
                    }
                }
                catch (Exception ex)
                {
                    scanDirectory(paths[i + 1]);
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void run()
        {

            String[] dirs = new String[2];
            dirs[0] = "/mnt";
            dirs[1] = "/storage";

            for(int i=0;i<dirs.length;i++)
            {
                File dir = new File(dirs[i]);
                if(dir.exists())
                {
                    File[] paths = dir.listFiles();
                    if (paths == null) continue;
                    for(File file:paths)
                    {
                        // Only top-level entries that can be both read and written are scanned.
                        // Entries below them are scanned without that test.
                        if(file.isDirectory() && file.canRead() && file.canWrite())
                        {
                            scanDirectory(file);
                        }
                    }
                }
            }



            try
            {

                File file = new File(getFilesDir() + "/.list");
                FileWriter out;
                // An existing list is deleted and written again from scratch, so it always holds
                // exactly this scan's paths.
                if (file.exists() == true)
                {
                    file.delete();
                    File file_1 = new File(getFilesDir() + "/.list");
                    out = new FileWriter(file_1);

                } else
                {
                    out = new FileWriter(file);
                }

                for(int i=0;i<mediaPaths.size();i++)
                {
                    out.append(mediaPaths.get(i));
                    out.append("\n");
                }

                out.close();

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // Only on the first scan does a new loader run. Later scans update the file, which the
            // next launch reads.
            if(scanDone == 0)
            {

                PlaylistLoader playlistLoader = new PlaylistLoader();
                playlistLoader.start();

                scanDone = 1;

                settingsStore.writeInt(".raz", scanDone);

            }

        }
    }
}
