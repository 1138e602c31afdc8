/*
 * Overlays a video player on the host activity's decor view and reports player events to the page
 * through onResult, under the plugin name "fm.playapi". open inflates the player layout once,
 * saves its rectangle and inserts it. openVideo and playupVideo then load a URL, while hideView,
 * showView, play, pause and close change visibility or playback. An ActivityEvent built in the
 * constructor pauses and resumes playback with the activity, and on rotation it reinserts the same
 * view either full screen or at the saved rectangle. The handlers share videoView,
 * mSuperVideoPlayer, rootLayout, the saved geometry, showFlag and mFileId, so open has to run
 * before any call that touches the player. Most work starts in an async block and posts view
 * changes to the UI thread.
 */
package com.garvalio.fm.plugins.playapi;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.plugins.playapi.layout.MediaController;
import com.garvalio.fm.plugins.playapi.layout.MediaToolbar;
import com.garvalio.fm.plugins.playapi.layout.MoreSettingPanel;
import com.garvalio.fm.plugins.playapi.layout.SuperVideoPlayer;
import com.garvalio.fm.plugins.playapi.tx.TXPlayerAuthParam;
import com.garvalio.fm.plugins.playapi.util.DensityUtil;
import com.garvalio.fm.plugins.playapi.util.VodRspData;
import com.tencent.rtmp.TXPlayerAuthBuilder;

/**
 * The click listener serves the play button and the two dialog buttons. The refresh listener's
 * method does nothing.
 */
public final class VideoApi extends PluginBase implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MainActivity";
    private RelativeLayout rl_background;
    private ImageView mPlayBtnView;
    private RelativeLayout rootLayout;
    private boolean isPlayDefaultVideo = true;                         //是否播放线上地址
    /**
     * Holds the last file-id request so the play button can replay it. URL playback sets it to
     * null, and the play button then does nothing.
     */
    private TXPlayerAuthParam mCurrentFileIDParam;
    /**
     * Non-null from the first open until close, and open inflates a new layout only while it is
     * null.
     */
    private View videoView = null;
    /**
     * Toggled on every orientation change. The insertView and removeView parameters of the same
     * name shadow it.
     */
    private boolean flag = false;
    /**
     * Holds the rectangle requested by the latest open as left, top, right and bottom.
     */
    private Rect size = new Rect();
    private SuperVideoPlayer mSuperVideoPlayer;
    private String videoIdFrom;
    /**
     * The geometry from the first flag-0 insertView. Every later portrait insert reuses it, and
     * the dialog sizes are derived from it.
     */
    private int saveX, saveY, saveWidth, saveHeight;
    /**
     * Counts inserts that captured geometry. It is never reset, so a close followed by a new open
     * with another size still uses the first saved geometry.
     */
    private int time = 0;
    /**
     * The most recent dialog. showDialog dismisses it before it builds a new one.
     */
    private Dialog dialog;
    /**
     * The type of the latest showDialog, echoed back with confirmBtnClick or cancelBtnClick.
     */
    private String type;
    private Display display;
    private boolean showFlag = false;
    /**
     * Static, so it is shared by every instance. It is set by playOver and sent with each playEnd
     * event.
     */
    private static Boolean playOverValue = false;
    private String mFileId;
    private String name;
    /**
     * A start position in the player's time units. It is applied once by the playseek callback and
     * then set to zero.
     */
    private float playtime;
    /**
     * prompt and trySeeTime are handed to the player only when it turns landscape.
     */
    private String prompt;
    private String trySeeTime;


    /**
     * The ActivityEvent subclass ties playback and the log receiver to the host activity's
     * lifecycle callbacks.
     */
    public VideoApi() {
        new ActivityEvent() {
            private BroadcastReceiver logReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (FmLog.ACTION.equals(intent.getAction())) {
                        onResult("logged", getJSONObject(new String[]{"tag", "message"},
                                new Object[]{intent.getStringExtra("tag"), intent.getStringExtra("message")}));
                    }
                }
            };

            @Override
            public void onCreate() {
                super.onCreate();
                // The window flag keeps the screen awake for the activity's lifetime, not only
                // while a video plays.
                VideoApi.this.context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // FmLog lines reach the page as "logged" events.
                VideoApi.this.context.registerReceiver(logReceiver, new IntentFilter(FmLog.ACTION));
            }

            @Override
            public void onResume() {
                super.onResume();
                // A closed or hidden player stays as it is.
                if (mSuperVideoPlayer != null && videoView != null && mSuperVideoPlayer.getVisibility() == View.VISIBLE) {
                    playresume();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
            }

            @Override
            public void onPause() {
                // playPause emits playState "4" only when the player was actually playing, so
                // pausing an idle player sends no event.
                super.onPause();
                if (mSuperVideoPlayer != null) {
                    playPause();
                }
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // Pairs with the registration in onCreate.
                VideoApi.this.context.unregisterReceiver(logReceiver);
                if (mSuperVideoPlayer != null) {
                    mSuperVideoPlayer.onDestroy();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (mSuperVideoPlayer != null) {
                    // Landscape: the window turns full screen, the player is sized to the screen's
                    // pixel width and height, and the root view is reinserted to fill the decor
                    // view.
                    if (VideoApi.this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // 切换为横屏
                        VideoApi.this.context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // Forces the decor view to redraw after the fullscreen flag changes.
                        VideoApi.this.context.getWindow().getDecorView().invalidate();
                        // The player fills the landscape screen.
                        float width = DensityUtil.getWidthInPx(VideoApi.this.context);
                        float height = DensityUtil.getHeightInPx(VideoApi.this.context);

                        mSuperVideoPlayer.getLayoutParams().height = (int) height;
                        mSuperVideoPlayer.getLayoutParams().width = (int) width;

                        // Flag 1 detaches the view without destroying the player, so playback
                        // carries on through the rotation, and videoView, mFileId and showFlag
                        // are kept.
                        removeView(rootLayout, 1);
                        // With flag 1, insertView ignores its size and position arguments and uses
                        // MATCH_PARENT in both directions at 0,0.
                        insertView(rootLayout, 0, 0, 0, 0, 1);
                        flag = !flag;
                        MediaToolbar.updateTitle(name, 1);
                        mSuperVideoPlayer.getSettingPanel().setVisibility(View.INVISIBLE);
                        mSuperVideoPlayer.setText(prompt, trySeeTime);
                    } else if (VideoApi.this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // 切换为竖屏
                        WindowManager.LayoutParams attrs = VideoApi.this.context.getWindow().getAttributes();
                        // Clears only the fullscreen bit of the window flags and keeps the others.
                        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        VideoApi.this.context.getWindow().setAttributes(attrs);
                        VideoApi.this.context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                        float width = DensityUtil.getWidthInPx(VideoApi.this.context);
                        // Portrait: the player matches its parent's height and takes the screen
                        // width, and the root view goes back to the saved rectangle.
                        mSuperVideoPlayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        mSuperVideoPlayer.getLayoutParams().width = (int) width;

                        removeView(rootLayout, 1);
                        // Flag 0 restores the geometry saved by the first open and offsets it
                        // below the status bar.
                        insertView(rootLayout, 0, 0, 0, 0, 0);
                        flag = !flag;
                        MediaToolbar.updateTitle(name, 2);
                        mSuperVideoPlayer.setText("false", "");
                    }
                }
            }
        };
    }

    @Override
    public String name() {
        // The name under which the plugin is looked up.
        return "fm.playapi";
    }

    /**
     * Acts only when landscape was explicitly requested, so a landscape state that came from the
     * sensor alone is left as it is.
     */
    private void resetPageToPortrait() {
        if (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
            mSuperVideoPlayer.getSettingPanel().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets showFlag even when the view already exists. In that case only size changes and the view
     * stays where it is.
     */
    private void open(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                showFlag = true;
                int x = request.getInt("x", 0);
                int y = request.getInt("y", 0);
                // The defaults come from the window's layout attributes and may be a MATCH_PARENT
                // or WRAP_CONTENT constant instead of a pixel count.
                int width = request.getInt("width", VideoApi.this.context.getWindow().getAttributes().width);
                int height = request.getInt("height", VideoApi.this.context.getWindow().getAttributes().height);

                // For x=10, y=20, width=300 and height=200 this gives the rectangle (10, 20, 310,
                // 220).
                size.set(x, y, width + x, height + y);
                if (videoView == null) {
                    videoView = View.inflate(VideoApi.this.context, R.layout.activity_video, null);
                    initView(videoView);
                    // On first inflation a non-positive width or height is kept as is, so width -1
                    // gives right = -1 and not x - 1.
                    size.set(x, y, width > 0 ? width + x : width, height > 0 ? height + y : height);
                    // Only the first flag-0 insert ever records these values. Later opens are
                    // placed at the first geometry.
                    insertView(rootLayout, width, height, x, y, 0);
                }
            }
        });
    }


    /**
     * Both mFileId and name default to null here, and playtime defaults to 0, which means no seek.
     */
    private void openVideo(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                String url = request.getString("url", null);
                mFileId = request.getString("mFileId", null);
                name = request.getString("name", null);
                playtime = request.getFloat("playtime", 0);
                prompt = request.getString("prompt", "");
                trySeeTime = request.getString("trySeeTime", "");
                MediaToolbar.updateTitle(name, 0);
                playVideoUrl(url);
            }
        });

    }

    /**
     * A non-empty appId must parse as an int. Otherwise a toast is shown and nothing is played,
     * while an empty appId is simply not set. The fileId is passed unchanged.
     */
    private void playVideoWithFileId(TXPlayerAuthParam txPlayerAuthParam) {
        TXPlayerAuthBuilder authBuilder = new TXPlayerAuthBuilder();
        try {
            if (!TextUtils.isEmpty(txPlayerAuthParam.appId)) {
                authBuilder.setAppId(Integer.parseInt(txPlayerAuthParam.appId));
            }
            String fileID = txPlayerAuthParam.fileId;
            authBuilder.setFileId(fileID);
            if (mSuperVideoPlayer != null) {
                mSuperVideoPlayer.playFileID(authBuilder);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The load runs on the UI thread because this method is reached from an
                        // async block.
                        mSuperVideoPlayer.loadVideo();
                    }
                });
            }
        } catch (NumberFormatException e) {
            Toast.makeText(context, "请输入正确的AppId和FileId", Toast.LENGTH_SHORT).show();
        }
    }

    private void playVideoWithUrl(String url) {
        if (mSuperVideoPlayer != null) {
            mSuperVideoPlayer.setPlayUrl(url);
            // playState "5" is reported before loading starts, not when frames appear.
            onResult("playState", "5");
            Log.e(TAG, "playVideoWithUrl: "+playtime);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSuperVideoPlayer.loadVideo();
                }
            });
        }
    }

    /**
     * Wires the player's callbacks into onResult events. Pause and resume go through playPause and
     * playresume, so the page gets the same playState events as for its own calls.
     */
    private void initView(View videoView) {
        rootLayout = videoView.findViewById(R.id.rl);
        mSuperVideoPlayer = videoView.findViewById(R.id.video_player_item_1);
        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
        mPlayBtnView = videoView.findViewById(R.id.play_btn);
        rl_background = videoView.findViewById(R.id.rl_background);
        WindowManager m = context.getWindowManager();
        display = m.getDefaultDisplay();
        mPlayBtnView.setOnClickListener(this);
        mSuperVideoPlayer.playOver(new SuperVideoPlayer.playOverListener() {
            @Override
            public void play() {
                onResult("playEnd",playOverValue);
            }

            @Override
            public void pause() {
                playPause();
            }

            @Override
            public void resume() {
                playresume();
            }

            @Override
            public void playseek() {
                // For example, openVideo with playtime 30.5 makes the first playseek jump to 30.5.
                // Zeroing it means later playseek callbacks leave the position alone.
                if(playtime!=0) {
                    mSuperVideoPlayer.setSeek(playtime);
                    playtime=0;
                }
            }
        });
        // Every speed the settings panel picks is forwarded as a "speed" event.
        mSuperVideoPlayer.getSettingPanel().getspeed(new MoreSettingPanel.getspeedListener() {
            @Override
            public void setspeed(String speed) {
                onResult("speed",speed);
            }
        });
    }

    /**
     * Plays by file id. The default branch uses fixed credentials, and the other branch plays only
     * when videoIdFrom is non-empty.
     */
    private void playVideo( ) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                mPlayBtnView.setVisibility(View.GONE);
                mSuperVideoPlayer.setVisibility(View.VISIBLE);
                mSuperVideoPlayer.setAutoHideController(false);
                TXPlayerAuthParam param = new TXPlayerAuthParam();
                if (isPlayDefaultVideo) {                               //播放默认的视频
                    param.appId = "YOUR_DEFAULT_APP_ID";
                    param.fileId = "4564972819220421305";
                    mCurrentFileIDParam = param;
                    mSuperVideoPlayer.addVodInfo(param);
                    playVideoWithFileId(param);
                } else {
                    if (!TextUtils.isEmpty(videoIdFrom)) {             //网络视频，如果为空说明还没有添加过视频，这个时候不去播放
                        param.appId = "YOUR_APP_ID";
                        param.fileId = videoIdFrom;
                        mCurrentFileIDParam = param;
                        mSuperVideoPlayer.addVodInfo(param);
                        playVideoWithFileId(param);
                    }
                }
            }
        });
    }

    /**
     * Clearing mCurrentFileIDParam stops the play button from replaying an older file-id video.
     * The controller is set not to auto-hide.
     */
    private void playVideoUrl(String url) {
        mCurrentFileIDParam = null;
        mPlayBtnView.setVisibility(View.GONE);
        mSuperVideoPlayer.setVisibility(View.VISIBLE);
        mSuperVideoPlayer.setAutoHideController(false);
            playVideoWithUrl(url);
    }
    /**
     * The parameter shadows the videoView field, and callers pass rootLayout.
     */
    private void insertView(View videoView, int width, int height, int x, int y, int flag) {
        if (videoView != null) {
            if (flag == 0) {
                // The first flag-0 call stores its arguments. For example, a first call with (300,
                // 200, 10, 20) saves a 300 by 200 view at x=10, and the later
                // insertView(rootLayout,0,0,0,0,0) from rotation restores exactly that.
                if (time == 0) {
                    saveX = x;
                    saveY = y;
                    saveWidth = width;
                    saveHeight = height;
                    time++;
                }
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(saveWidth, saveHeight);
                videoView.setLayoutParams(linearParams); //使控件固定在某个位置
                videoView.setX(saveX);
                // The Y position is shifted down by getStatusBarHeight().
                videoView.setY(saveY + getStatusBarHeight());
                ((ViewGroup) context.getWindow().getDecorView()).addView(videoView);

            } else {
                // -1 is MATCH_PARENT for both width and height.
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(-1, -1);
                videoView.setLayoutParams(linearParams); //使控件固定在某个位置
                videoView.setX(x);
                videoView.setY(y);
                ((ViewGroup) context.getWindow().getDecorView()).addView(videoView);
            }
        }
    }

    /**
     * Flag 0 closes the player, as used by close: it destroys it and clears videoView, mFileId and
     * showFlag. Flag 1 keeps all of them, as used on rotation.
     */
    private void removeView(View videoView, int flag) {
        // The parameter is the view taken off the decor view, while this.videoView is the field
        // that is cleared.
        if (videoView != null) {
            if(flag==0){
                this.videoView=null;
                this.mFileId="";
                this.showFlag=false;
                mSuperVideoPlayer.onDestroy();
            }
            ((ViewGroup) context.getWindow().getDecorView()).removeView(videoView);
        }
    }

    private void close() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                // rootLayout is null only before the first open, and it stays set after close.
                if (rootLayout != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeView(rootLayout, 0);
                            // Close reports playState "4" whether or not the video was playing.
                            onResult("playState", "4");
                        }
                    });
                }
            }
        });
    }

    private void hideView() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (rootLayout != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pausing first means the hidden player stops and reports playState
                            // "4" only if it was running.
                            if(mSuperVideoPlayer.isPlaying()){
                                playPause();
                            }
                            rootLayout.setVisibility(View.INVISIBLE);
                            mSuperVideoPlayer.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
    }

    private void showView() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (rootLayout != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Showing always resumes, even a video that was paused before hiding,
                            // and it emits playState "5" if the player was not playing.
                            playresume();
                            rootLayout.setVisibility(View.VISIBLE);
                            mSuperVideoPlayer.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns "1" for landscape, "2" for portrait and null for any other orientation.
     */
    private String judgeBack() {
        return getscrnState();
    }

    private void closeScrn() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing unless landscape was requested earlier.
                        resetPageToPortrait();
                    }
                });
            }
        });
    }

    private void playupVideo(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike openVideo, an absent url or mFileId defaults to "" here, and the
                        // title reuses the name from the last openVideo.
                        String url=request.getString("url","");
                        mFileId = request.getString("mFileId", "");
                        MediaToolbar.updateTitle(name, 0);
                        // An empty URL only updates mFileId and the title. Otherwise the current
                        // player is destroyed before the new URL is played.
                        if(!url.equals("")){
                            mSuperVideoPlayer.onDestroy();
                            playVideoUrl(url);
                        }
                    }
                });

            }
        });
    }

 private void showDialog(final PluginRequest request){
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dialogs appear only while showFlag is true, which means after open and
                        // before close.
                        if(showFlag){
                        String title = request.getString("alertContent", "");
                        String submit = request.getString("confirmText", "");
                        String cancel = request.getString("cancelText", "");
                        type=request.getString("type","");
                        rl_background.setVisibility(View.VISIBLE);
                            final View logview = View.inflate(context,R.layout.dialog,null);
                            TextView tv_confirm = logview.findViewById(R.id.tv_confirm);
                            TextView tv_cancel = logview.findViewById(R.id.tv_cancel);
                            TextView tv_title = logview.findViewById(R.id.tv_title);
                            RelativeLayout rl_button = logview.findViewById(R.id.rl_button);
                            // All dialog sizes derive from the saved player rectangle. For
                            // example, saveWidth=1000, saveHeight=600 and saveY=100 give a dialog
                            // 800 wide and 450 high at y=175, a title width of 680 and a button
                            // area of 360.
                            tv_title.setWidth((int) (saveWidth * 0.8 * 0.85));
                            ViewGroup.LayoutParams params = rl_button.getLayoutParams();
                            params.width = (int) (saveWidth * 0.8 * 0.45);
                            rl_button.setLayoutParams(params);
                            //设置宽度为字数*屏幕宽度字数
                            tv_confirm.setWidth((int) (saveWidth * 0.15) / 2 * submit.length());
                            tv_confirm.setOnClickListener(VideoApi.this);
                            tv_cancel.setOnClickListener(VideoApi.this);
                            // The old dialog is dismissed before the field points at the new one.
                            if (dialog != null && dialog.isShowing()){
                            closeDialog();
                        }
                            dialog = new Dialog(context, R.style.BottomDialog);
                            dialog.setContentView(logview);

                            Window dialogWindow = dialog.getWindow();
                            dialogWindow.setGravity(Gravity.TOP);
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.height = (int) (saveHeight * 0.75);
                        lp.width = (int) (saveWidth * 0.8);
                        lp.y = (int) (saveY+ (saveHeight*0.25)/2);
                        dialogWindow.setAttributes(lp);
                        tv_title.setText(title);
                        tv_confirm.setText(submit);
                        // With no cancel text the button area shrinks to the confirm width, which
                        // is 150 for saveWidth=1000 and "OK". Otherwise it becomes 400 and
                        // replaces the 360 set earlier.
                        if (cancel.equals("")) {
                            tv_cancel.setVisibility(View.INVISIBLE);
                            //设置宽度为字数*屏幕宽度字数
                            params.width = (int) ((saveWidth * 0.15) / 2 * submit.length());
                            rl_button.setLayoutParams(params);
                        } else {
                            tv_cancel.setVisibility(View.VISIBLE);
                            params.width = (int) ((saveWidth * 0.8) * 0.5);
                            rl_button.setLayoutParams(params);
                            tv_cancel.setText(cancel);
                        }
                        // Touching outside dismisses the dialog, and the dismiss listener then
                        // hides the dimmed background.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // A dialog replaced by a newer one leaves the background to it.
                                    if (dialog == VideoApi.this.dialog) {
                                        rl_background.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                            // These two steps run whether or not a dialog was shown, so showDialog
                            // before open or after close still hides the bottom bar and pauses.
                            mSuperVideoPlayer.getBottomBar().setVisibility(View.INVISIBLE);
                            playPause();
                    }
                });
            }
        });
 }
/**
 * If mFileId is still null because openVideo got no mFileId, equals returns false and the result
 * is "true".
 */
private String judgeId(PluginRequest request){
        String currentId= request.getString("currentId", null);
        // Returns "true" when currentId differs from the current file id. After close,
        // mFileId is "", so any non-empty id counts as different.
        return String.valueOf(!currentId.equals(mFileId));
}
    /**
     * The confirm and cancel buttons hide the dimmed background and report the type, but do not
     * dismiss the dialog themselves.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play_btn) {
            if (mCurrentFileIDParam != null) {
                playVideoWithFileId(mCurrentFileIDParam);
            }
        } else if (id == R.id.tv_confirm) {
            onResult("confirmBtnClick",type);
            rl_background.setVisibility(View.INVISIBLE);
        }else if (id == R.id.tv_cancel) {
            onResult("cancelBtnClick",type);
            rl_background.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Resumes only a player that is not playing, and emits playState "5" when it does.
     */
    private void play() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (mSuperVideoPlayer != null) {
                    playresume();
                }
            }
        });
    }
    private void pause() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (mSuperVideoPlayer != null) {
                    playPause();
                    // The update timer is stopped even when the player was already paused.
                    mSuperVideoPlayer.stopUpdateTimer();
                }
            }
        });
    }
    /**
     * Receives the player's own control events, as opposed to the page's requests.
     */
    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback =
            new SuperVideoPlayer.VideoPlayCallbackImpl() {
                @Override
                public void onCloseVideo() {
                    // Destroys the player and brings back the play button. A replay then needs the
                    // play button and a stored file-id parameter.
                    mSuperVideoPlayer.onDestroy();
                    mPlayBtnView.setVisibility(View.VISIBLE);
                    mSuperVideoPlayer.setVisibility(View.GONE);
                    resetPageToPortrait();
                }

                @Override
                public void onSwitchPageType() {
                    // Changing the requested orientation leads to onConfigurationChanged, which
                    // resizes and reinserts the view.
                    if (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
                    } else {
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        mSuperVideoPlayer.setPageType(MediaController.PageType.EXPAND);
                    }
                }

                @Override
                public void onPlayFinish() {
                    mPlayBtnView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBack() {
                    // Back in landscape returns to portrait, and back in portrait finishes the
                    // host activity.
                    if (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
                    } else {
                        context.finish();
                    }
                }

                @Override
                public void onLoadVideoInfo(VodRspData vodRspData) {

                }
            };
    /**
     * Dismissal triggers the dialog's listener, which hides the background only if this is still
     * the current dialog.
     */
    private void closeDialog() {
        if (dialog != null) {
           dialog.dismiss();
        }
    }
    /**
     * Hides the dimmed background without dismissing any open dialog.
     */
    private void closeColor() {
        if (rl_background != null) {
           rl_background.setVisibility(View.INVISIBLE);
        }
    }
    private String getscrnState() {
        String state = null;
        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向

        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.print("横屏");
            state = "1";
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            System.out.print("竖屏");
            state = "2";
        }
        return state;
    }
    /**
     * A null value is ignored and the previous value kept. The value is static, so it affects
     * every instance's next playEnd event.
     */
    public static void playOver(Boolean value) {
        if(value!=null) {
            playOverValue = value;
        }
    }
    /**
     * The event is sent before the player is paused, and only when it is playing, so repeated
     * calls emit "4" once.
     */
    private void playPause() {
        if (mSuperVideoPlayer != null) {
           if(mSuperVideoPlayer.isPlaying()){
               onResult("playState", "4");
               mSuperVideoPlayer.onPause();
           }
        }
    }
    /**
     * Mirrors playPause: "5" is sent once, before resuming a player that is not playing.
     */
    private void playresume() {
        if (mSuperVideoPlayer != null) {
            if(!mSuperVideoPlayer.isPlaying()){
                onResult("playState", "5");
                mSuperVideoPlayer.onResume();
            }
        }
    }
    /**
     * Both getters read mSuperVideoPlayer without a null check, so they depend on open having run.
     */
    private float getpayTime() {
        return mSuperVideoPlayer.getTime();
    }

    private float getallTime() {
        return mSuperVideoPlayer.allTime();
    }
    /**
     * Sends the current position and the total length together as one "playtime" event with two
     * keys.
     */
    private void getPlayTime(){
        onResult("playtime",getJSONObject(new String[]{"playtime", "alltime"},
                new Object[]{getpayTime(), getallTime()}));
    }

    private String getviewFlag(){
// Returns "true" only while a video view is inserted, meaning after open and before
// close.
return String.valueOf(videoView!=null);
    }

}
