/*
 * Plays one video file in a full-screen activity, with play/pause and home buttons and a seek bar;
 * the file's path arrives as the "video_path" intent extra. onCreate picks a layout, wires the
 * controls, registers for surface callbacks and then prepares a looping MediaPlayer synchronously.
 * The player's video output is attached only once the surface exists, while a Timer thread copies
 * the playback position into the seek bar. The timer task and onDestroy share the activity
 * object's monitor, so releasing the player does not overlap a position read.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {
    /**
     * Static, so it must be set before this activity is created; onCreate reads it once to choose
     * between the two layouts.
     */
    public static boolean iskexue=false;
    /**
     * Has a void return type, so this is an ordinary method, not a constructor; it only stores the
     * path in video_path.
     */
    public void VideoPlayer(String path){
        video_path=path;
    }
    String video_path;
    MediaPlayer player = null;
    SurfaceView surface;
    ImageButton play_bt,home;


    SurfaceHolder surfaceHolder;
    //Seek bar
    SeekBar seek_bar;
    Timer timer;
    TimerTask timeTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(iskexue){
            setContentView(R.layout.video_player_kexue);
        }else{
        setContentView(R.layout.video_player);
            }
        surface = findViewById(R.id.surfaceView);
        play_bt = findViewById(R.id.playBt);
        home =findViewById(R.id.imageButton);
        seek_bar=findViewById(R.id.seekBar);
        seek_bar.setProgress(0);               //滚动条归零
        seek_bar.setOnSeekBarChangeListener(new SeekBarChangeListener());  //进度改变触发事件

        play_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback and swaps the button image so it shows the action the next tap
                // will take.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        play_bt.setBackgroundResource(R.drawable.ui_bof);
                    }else{
                        player.start();
                        play_bt.setBackgroundResource(R.drawable.ui_zanti);
                    }
                }
            }
        });
        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        surfaceHolder = surface.getHolder();
        // Registered before the player is built; the surface is created later, and surfaceCreated
        // then hands it to the player.
        surfaceHolder.addCallback(this);

        initVideo(getIntent().getStringExtra("video_path"));
    }


    //设置播放加载
    private void initVideo(String video_path) {
        // prepare is synchronous, so this call waits until the file is ready; any exception is
        // only printed, and if it comes before setMax the seek bar keeps its layout maximum and
        // the timer never starts.
        player = new MediaPlayer();
        try {
            player.setDataSource(video_path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            player.setLooping(true);
            player.seekTo(0);
            player.setScreenOnWhilePlaying(true);
            player.setOnCompletionListener(this);
            // Max and progress are both in milliseconds, so a bar position maps straight to a seek
            // target.
            seek_bar.setMax(player.getDuration());
            seekBarAutoFlag = true;
            startTimer();                                       //开始计时器，更新滚动条
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //在划动滚动条同时播放的视频也同步了
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores progress set by the timer, whose setProgress calls report fromUser as false,
            // so only dragging seeks.
            if(progress >= 0 && fromUser) {
                player.seekTo(progress);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            player.pause();
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            player.start();
        }
    }
    boolean seekBarAutoFlag = false;

    //定时器
    private void startTimer() {
        timer = new Timer();
        timeTask = new TimerTask() {
            @Override
            public void run() {
                // Uses the same lock as the synchronized onDestroy, so the player cannot be
                // released and nulled between the null check and the position read.
                synchronized (VideoPlayer.this) {
                    if (player != null) {
                        Log.e("时间",player.getCurrentPosition()+"aaa");
                        seek_bar.setProgress(player.getCurrentPosition());
                    }
                }
                }
        };
        timer.schedule(timeTask, 0, 50);                             //每隔50毫秒执行一次run方法
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // Video frames have nowhere to go until this runs, while audio can start earlier.
            player.setDisplay(holder);
        }
        Log.d("视频", "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("视频", "surfaceDestroyed");
    }

    public String getFilePath() {
        // Drops the last path segment and keeps a trailing slash: for
        // "/storage/emulated/0/Download" the split gives "", "storage", "emulated", "0",
        // "Download", and the loop yields "/storage/emulated/0/".
        String temp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        String source[] = temp.split("/");
        String file_path = "";
        for (int i = 0; i < source.length - 1; i++) {
            file_path += source[i] + "/";
        }
        return file_path;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume does not restart playback, so after returning the user must tap play again.
        if (player!=null){
            player.pause();
            play_bt.setBackgroundResource(R.drawable.ui_bof);
        }
        Log.d("应用", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("应用", "onResume");
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the player is released, because its task keeps reading the
        // player's position; a run already under way is waited for.
        if (timer != null) {
            timer.cancel();//计时器结束
        }
        if (player != null) {
            player.release();//释放mediaplayer
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }
}
