/*
 * Audio playback bar that builds a row of tinted image buttons, taken from the "audioplayer"
 * button set in the session config or else from a built-in default list. Taps go to
 * MediaPlaybackController or to the module ActionHandler. On attach the view registers itself as
 * the active instance, builds the buttons, wires listeners and refreshes them. The static
 * updateButtons and refreshButtons then reach that instance through a weak reference. Each button
 * carries its action, type, image names and colours as view tags, which refreshes read to restyle
 * it from playback state. The bar slides in, and while playback is stopped it slides out of its
 * animation container.
 */
package com.evrorex.ui.playbackBar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.mediaplayer.MediaPlaybackController;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaybackBarController extends LinearLayout {
    /**
     * Set in onAttachedToWindow. The static methods and addButtons act on this instance rather
     * than on the caller, and do nothing while it is unset or cleared.
     */
    private static WeakReference<PlaybackBarController> activeInstance;
    /**
     * Keys under which createButton stores each button's settings as view tags; the listeners and
     * updateButtons read them back.
     */
    private static final int TOGGLED_KEY = "toggled".hashCode();
    private static final int TOGGLE_IMAGE_KEY = "toggle_image".hashCode();
    private static final int TOGGLE_IMAGE_COLOR_KEY = "toggle_image_color".hashCode();
    private static final int TOGGLE_HIGHLIGHT_COLOR_KEY = "toggle_highlight_color".hashCode();
    private static final int BASE_IMAGE_KEY = "base_image".hashCode();
    private static final int BASE_HIGHLIGHT_KEY = "base_highlight".hashCode();
    private static final int ACTION_TYPE_KEY = "action_type".hashCode();
    private static final int ACTION_KEY = "action".hashCode();
    /**
     * Buttons made by the latest addButtons call. Being static, the list is shared across
     * instances and is cleared and refilled on every rebuild.
     */
    private static ArrayList<WeakReference<ImageButton>> buttons = new ArrayList<>();
    /**
     * Fallback set used when no "audioplayer" button set is loaded: exit, previous, play, pause,
     * next and speed, in that order, all white.
     */
    private static List<ButtonInfo> defaultButtons;
    static {
        defaultButtons = new ArrayList<>();
        defaultButtons.add(createButtonInfo("evrorex://audioexit"));
        defaultButtons.add(createButtonInfo("evrorex://audioprev"));
        defaultButtons.add(createButtonInfo("evrorex://audioplay"));
        defaultButtons.add(createButtonInfo("evrorex://audiopause"));
        defaultButtons.add(createButtonInfo("evrorex://audionext"));
        defaultButtons.add(createButtonInfo("evrorex://audiofast"));
    }

    /**
     * Tints the icon on touch: on press with the highlight colour, on release with the toggled
     * colour when the TOGGLED tag is set and with the base colour otherwise. Other events leave
     * the tint alone. It returns false so the click listener still fires.
     */
    @SuppressLint("ClickableViewAccessibility")
    final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ImageButton ib = (ImageButton) view;
            String colorStr = null;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    colorStr = (String) view.getTag(TOGGLE_HIGHLIGHT_COLOR_KEY);
                    break;
                case MotionEvent.ACTION_UP:
                    // Example: before any click TOGGLED is null, so release restores the
                    // BASE_HIGHLIGHT colour.
                    int colorKey = view.getTag(TOGGLED_KEY) == null ? BASE_HIGHLIGHT_KEY : TOGGLE_IMAGE_COLOR_KEY;
                    colorStr = (String) view.getTag(colorKey);
                    break;
                default:
                    break;
            }

            if (colorStr != null) {
                ib.getDrawable().setColorFilter(ConvertHelper.hexToDecimal(colorStr), PorterDuff.Mode.SRC_IN);
            }

            return false;
        }
    };

    /**
     * Dispatches on the ButtonType tag. PLAY and PLAY_PAUSE both toggle play/pause, and UNKNOWN
     * passes the raw action string to ActionHandler with the main activity and the current module.
     */
    final View.OnClickListener clickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch ((ButtonType) view.getTag(ACTION_TYPE_KEY)) {
                case PREVIOUS:
                    MediaPlaybackController.playPrevious();
                    break;
                case NEXT:
                    MediaPlaybackController.playNext();
                    break;
                case PLAY:
                case PLAY_PAUSE:
                    MediaPlaybackController.togglePlayPause(null);
                    break;
                case FASTER:
                    MediaPlaybackController.toggleSpeed();
                    break;
                case EXIT:
                    MediaPlaybackController.stopPlayback();
                    break;
                case PAUSE:
                    MediaPlaybackController.pause();
                    break;
                case UNKNOWN:
                    ActionHandler.getInstance().handleAction((BaseActivity) ABApplication.getMainActivity(), Session.getInstance().getCurrentModule(), (String) view.getTag(ACTION_KEY));
                    break;
                default:
                    break;
            }
            // Flips TOGGLED between true and null on every click, whatever the type. Only
            // touchListener's release colour and the default branch of updateButtons read it.
            view.setTag(TOGGLED_KEY, view.getTag(TOGGLED_KEY) == null ? true : null);
        }
    };

    public PlaybackBarController(Context context) {
        super(context);
    }

    public PlaybackBarController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaybackBarController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Maps action strings to built-in controls; any string that matches no key is treated as a
     * custom action.
     */
    public enum ButtonType {
        EXIT("evrorex://audioexit"),
        PLAY("evrorex://audioplay"),
        PAUSE("evrorex://audiopause"),
        PLAY_PAUSE("evrorex://audioplaypause"),
        PREVIOUS("evrorex://audioprev"),
        NEXT("evrorex://audionext"),
        FASTER("evrorex://audiofast"),
        UNKNOWN("na");

        private String key;

        ButtonType(String key) {
            this.key = key;
        }

        public static ButtonType cast(String key) {
            for (ButtonType value : values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Platform fallback icon for each type. PLAY_PAUSE picks pause while playing and play
     * otherwise, so it must be recomputed whenever the media state changes.
     */
    private Drawable getIconForType(ButtonType type) {
        int abDrawable;
        switch (type) {
            case PREVIOUS:
                abDrawable = android.R.drawable.ic_media_previous;
                break;
            case NEXT:
                abDrawable = android.R.drawable.ic_media_next;
                break;
            case PLAY:
                abDrawable = android.R.drawable.ic_media_play;
                break;
            case PLAY_PAUSE:
                abDrawable = MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.PLAYING ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
                break;
            case FASTER:
                abDrawable = android.R.drawable.ic_media_ff;
                break;
            case PAUSE:
                abDrawable = android.R.drawable.ic_media_pause;
                break;
            case EXIT:
                abDrawable = android.R.drawable.ic_menu_close_clear_cancel;
                break;
            case UNKNOWN:
                abDrawable = android.R.drawable.btn_plus;
                break;
            default:
                abDrawable = android.R.drawable.btn_default;
                break;
        }

        //noinspection deprecation
        return getResources().getDrawable(abDrawable);
    }

    /**
     * Uses the named image when ImageStatic returns a bitmap, otherwise the type's platform icon.
     * Both are tinted with color through SRC_IN, which replaces the icon's colours and keeps its
     * alpha.
     */
    private Drawable createButtonDrawable(String imageName, ButtonType type, String color) {
        Bitmap b = null;
        if (imageName != null) {
            b = ImageStatic.getInstance().getImage(imageName, (BaseActivity) ABApplication.getMainActivity());
        }
        if (b != null) {
            int dp = 30;
            int px30 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            // Height becomes 30 dp and width scales by the same factor. For example, a 60x40
            // bitmap with px30 = 90 becomes 135x90, since 90*60/40 = 135. Math.max(1, height)
            // avoids dividing by zero.
            BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, px30 * b.getWidth() / Math.max(1, b.getHeight()), px30, true));
            drawable.setColorFilter(ConvertHelper.hexToDecimal(color), PorterDuff.Mode.SRC_IN);
            return drawable;
        }
        Drawable drawable = getIconForType(type);
        drawable.setColorFilter(ConvertHelper.hexToDecimal(color), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Stores the button's configuration as tags. A missing normal colour becomes white, and
     * missing toggled and highlight colours fall back to that base colour.
     */
    private ImageButton createButton(ButtonInfo buttonInfo) {
        ImageButton button = new ImageButton(getContext());
        // ACTION_KEY keeps the raw string for UNKNOWN dispatch, and ACTION_TYPE_KEY holds the
        // parsed type that the listeners and refreshes switch on.
        button.setTag(ACTION_KEY, buttonInfo.getAction());
        button.setTag(ACTION_TYPE_KEY, ButtonType.cast(buttonInfo.getAction()));
        button.setTag(BASE_IMAGE_KEY, buttonInfo.getNormalImageName());
        button.setTag(BASE_HIGHLIGHT_KEY, buttonInfo.getNormalImageColor() != null ? buttonInfo.getNormalImageColor() : "#ffffff");
        button.setTag(TOGGLE_IMAGE_KEY, buttonInfo.getToggledImageName());
        button.setTag(TOGGLE_IMAGE_COLOR_KEY, buttonInfo.getToggledImageColor() != null ? buttonInfo.getToggledImageColor() : button.getTag(BASE_HIGHLIGHT_KEY));
        button.setTag(TOGGLE_HIGHLIGHT_COLOR_KEY, buttonInfo.getHighlightedImageColor() != null ? buttonInfo.getHighlightedImageColor() : button.getTag(BASE_HIGHLIGHT_KEY));

        button.setImageDrawable(createButtonDrawable(buttonInfo.getNormalImageName(), (ButtonType) button.getTag(ACTION_TYPE_KEY), buttonInfo.getNormalImageColor()));
        button.setBackgroundColor(Color.TRANSPARENT);

        return button;
    }

    /**
     * Default entries carry only an action and white normal and highlight colours, with no image
     * names, so they draw platform icons.
     */
    private static ButtonInfo createButtonInfo(String action) {
        ButtonInfo ret = new ButtonInfo();
        ret.setAction(action);
        ret.setHighlightedImageColor("#ffffff");
        ret.setNormalImageColor("#ffffff");
        return ret;
    }

    /**
     * Rebuilds the row inside the active instance, which need not be this view. It tints the bar
     * from the logo bar colour, drops the old buttons and places each configured button in an
     * equal-width cell, aligned left, right or centre.
     */
    @SuppressLint("RtlHardcoded")
    private void addButtons(Collection<ButtonInfo> buttonConfiguration) {

        PlaybackBarController ths = null;
        if (activeInstance != null) {
            ths= activeInstance.get();
        }

        if (ths == null) {
            return;
        }

        LinearLayout buttonContainer = (LinearLayout)ths.findViewById(R.id.playback_button_container);
        LinearLayout buttonColorContainer = (LinearLayout)ths.findViewById(R.id.playback_button_container_color);
        if (buttonContainer == null || buttonColorContainer == null) {
            return;
        }

        // The bar is 20% darker than the logo bar colour and the colour strip 10% darker. For
        // example, RGB 0xFF8040 gives 0xCC6633 and 0xE57339, since the fractions are truncated.
        int appBarColor = ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getLogoBarColor());
        ths.setBackgroundColor(adjustColor(appBarColor, 0.2f));
        buttonColorContainer.setBackgroundColor(adjustColor(appBarColor, 0.1f));

        // Cleared first because updateButtons and attachListeners walk this list, and buttons from
        // an earlier build would otherwise stay in it.
        buttons.clear();
        buttonContainer.removeAllViews();
        // Width 0 with weight 1 gives each cell an equal share of the row; the same params object
        // is shared by every cell.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

        for (ButtonInfo buttonInfo : buttonConfiguration) {
            // The speed button is skipped below API 23
            if (Build.VERSION.SDK_INT < 23 && "evrorex://audiofast".equals(buttonInfo.getAction())) {
                continue;
            }

            ImageButton createdButton = createButton(buttonInfo);

            int alignment = Gravity.CENTER;
            // Any other align value, including null, keeps the button centred.
            if ("left".equals(buttonInfo.getAlign())) {
                alignment = Gravity.LEFT;
            }

            if ("right".equals(buttonInfo.getAlign())) {
                alignment = Gravity.RIGHT;
            }

            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setGravity(alignment);
            layout.setLayoutParams(params);
            layout.addView(createdButton);

            buttonContainer.addView(layout);
            buttons.add(new WeakReference<>(createdButton));
        }
    }

    /**
     * Restyles every live button from playback state on the main thread, then hides the bar if
     * playback is STOPPED and shows it otherwise. It does nothing without an active instance.
     * hasPlaylist is read on the calling thread before posting, but media and speed state are read
     * when the runnable runs.
     */
    public static void updateButtons(final boolean instant) {
        PlaybackBarController c = null;
        if (activeInstance != null) {
            c = activeInstance.get();
        }

        if (c == null) {
            return;
        }

        final boolean playlistActive = MediaPlaybackController.hasPlaylist();

        final PlaybackBarController ths = c;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<ImageButton> buttonRef : buttons) {
                    ImageButton button = buttonRef.get();
                    if (button == null) {
                        continue;
                    }

                    boolean active;
                    String imageName;
                    int colorKey;
                    switch ((ButtonType)button.getTag(ACTION_TYPE_KEY)) {
                        case PREVIOUS:
                        case NEXT:
                            // Previous and next only show while a playlist exists and keep their
                            // current drawable, so the tinting below is skipped for them.
                            button.setVisibility(playlistActive ? View.VISIBLE : View.GONE);
                            continue;
                        case PLAY:
                        case PLAY_PAUSE:
                            // While playing, play and play-pause use the toggled image and colour
                            // when those tags are set, and the base ones otherwise.
                            active = MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.PLAYING;
                            imageName = (String) button.getTag(active && button.getTag(TOGGLE_IMAGE_KEY) != null ? TOGGLE_IMAGE_KEY : BASE_IMAGE_KEY);
                            colorKey = active && button.getTag(TOGGLE_IMAGE_COLOR_KEY) != null ? TOGGLE_IMAGE_COLOR_KEY : BASE_HIGHLIGHT_KEY;
                            break;
                        case FASTER:
                            // Speed counts as toggled whenever the speed is not NORMAL, so a
                            // changed speed switches to the toggled image.
                            active = MediaPlaybackController.getSpeedState() == MediaPlaybackController.SpeedState.NORMAL;
                            imageName = (String) button.getTag(!active && button.getTag(TOGGLE_IMAGE_KEY) != null ? TOGGLE_IMAGE_KEY : BASE_IMAGE_KEY);
                            colorKey = !active && button.getTag(TOGGLE_IMAGE_COLOR_KEY) != null ? TOGGLE_IMAGE_COLOR_KEY : BASE_HIGHLIGHT_KEY;
                            break;
                        default:
                            // For EXIT, PAUSE and UNKNOWN the toggled look applies while TOGGLED
                            // is null, that is, before the first click and after every second
                            // click.
                            active = button.getTag(TOGGLED_KEY) != null;
                            imageName = (String) button.getTag(!active && button.getTag(TOGGLE_IMAGE_KEY) != null ? TOGGLE_IMAGE_KEY : BASE_IMAGE_KEY);
                            colorKey = !active && button.getTag(TOGGLE_IMAGE_COLOR_KEY) != null ? TOGGLE_IMAGE_COLOR_KEY : BASE_HIGHLIGHT_KEY;
                            break;
                    }


                    String colorStr = (String)button.getTag(colorKey);
                    // A null imageName falls back to the type's platform icon in
                    // createButtonDrawable.
                    button.setImageDrawable(ths.createButtonDrawable(imageName, (ButtonType) button.getTag(ACTION_TYPE_KEY), colorStr));
                }
                // Any state other than STOPPED shows the bar; instant makes the slide take 0 ms.
                if (MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.STOPPED) {
                    ths.hide(instant);
                } else {
                    ths.show(instant);
                }
            }
        });
    }

    /**
     * Returns the first button set named "audioplayer" once the config is loaded, and null before
     * loading or when no set has that name.
     */
    private static ButtonSet getButtonConfig() {
        if (Session.getInstance().isConfigAlreadyLoaded()) {
            for (ButtonSet set : Session.getInstance().getConfig().getSettings().getButtonSettings().values()) {
                if (set.getName().equals("audioplayer")) {
                    return set;
                }
            }
        }
        return null;
    }

    /**
     * A configured list is sorted in place by ascending position, which reorders the config's own
     * list. The defaults keep their declared order.
     */
    private void loadButtons() {
        ButtonSet buttonSet = getButtonConfig();
        List<ButtonInfo> configuration = defaultButtons;
        if (buttonSet != null) {
            configuration = buttonSet.getButtonConfiguration();
            Collections.sort(configuration, new Comparator<ButtonInfo>() {
                @Override
                public int compare(ButtonInfo lhs, ButtonInfo rhs) {
                    return (lhs.getPosition() - rhs.getPosition());
                }
            });
        }
        addButtons(configuration);
    }

    /**
     * Must run after loadButtons, since it only reaches buttons already in the static list. The
     * listeners are this instance's fields.
     */
    private void attachListeners() {
        for (WeakReference<ImageButton> buttonRef : buttons) {
            ImageButton button = buttonRef.get();
            if (button == null) {
                continue;
            }

            button.setOnClickListener(clickListener);

            //noinspection AndroidLintClickableViewAccessibility
            button.setOnTouchListener(touchListener);
        }
    }

    /**
     * Scales the colour's red, green and blue toward black by the given fraction (0.2 = 20 %
     * darker), keeping its alpha.
     */
    private static int adjustColor(int color, float amount) {
        float factor = 1f - amount;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor), (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /**
     * Same as updateButtons(false), so visibility changes animate.
     */
    public static void refreshButtons() {
        updateButtons(false);
    }

    /**
     * visible starts true and stops repeated hide or show calls. hideAnimator lets show cancel a
     * slide-out that is still running.
     */
    private boolean visible = true;
    private ValueAnimator hideAnimator;

    /**
     * Slides the animation container down by this bar's height, then sets the bar GONE and resets
     * the container's offset. It returns early if either container is missing or the bar is
     * already hidden. When fast is set the slide takes 0 ms.
     */
    public void hide(boolean fast) {
        final LinearLayout view = (LinearLayout)getRootView().findViewById(R.id.animationContainer);
        LinearLayout contentContainer = (LinearLayout)getRootView().findViewById(R.id.content_container);

        if (view == null || contentContainer == null) {
            return;
        }

        if (!visible) {
            return;
        }

        visible = false;

        ValueAnimator animator = ObjectAnimator.ofFloat(view, "translationY", getHeight());
        hideAnimator = animator;
        animator.setDuration(fast ? 0 : 500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When show cancels this animator, the animator still reports an end; checking
                // visible stops that end from hiding the bar that show has just revealed.
                if (visible) {
                    return;
                }
                setVisibility(View.GONE);
                view.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Makes the bar visible, moves the container down by one bar height and animates it back to 0.
     * It does nothing if the bar is already visible or the container is missing.
     */
    public void show(boolean instant) {
        LinearLayout view = (LinearLayout)getRootView().findViewById(R.id.animationContainer);
        if (view == null) {
            return;
        }
        if (visible) {
            return;
        }
        visible = true;
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }

        setVisibility(View.VISIBLE);
        view.setTranslationY(getHeight());
        // animate() returns the same ViewPropertyAnimator on each call, so the target, duration
        // and start below all apply to one animation.
        view.animate().translationY(0);
        view.animate().setDuration(instant ? 0 : 500);
        view.animate().start();
    }

    /**
     * Order matters here. The instance is registered before loadButtons so that addButtons finds
     * it, listeners attach to the freshly built list, and updateButtons(true) sets icons and
     * visibility without animating.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        activeInstance =  new WeakReference<PlaybackBarController>(this);

        loadButtons();
        attachListeners();

        updateButtons(true);
    }
}
