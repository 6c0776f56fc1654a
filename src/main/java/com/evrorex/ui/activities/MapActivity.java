/*
 * Shows a zoomable tiled map for the module carried in the intent's RequestInfo, under a title bar
 * whose close button acts as back. onCreate reads map size, tile directory, tile extension and
 * tile size from module settings, and sets up a TileView whose tiles TileBitmapProvider loads from
 * BitmapCache. It then starts a MapFeedTask with a weak reference to the activity and the id of
 * the booth to select. The public showMapOverlay adds a booth overlay and tappable hot spots, and
 * can zoom to a selected booth. A per-booth menu dispatches actions that update BookmarkStore, the
 * Booth flags and the drawn tiles, or open the detail view.
 */
package com.evrorex.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.iCamViewer.R;
import com.evrorex.maps.booths.Booth;
import com.evrorex.maps.booths.BoothOverlayView;
import com.evrorex.maps.booths.MapFeedTask;
import com.evrorex.maps.booths.MapLayer;
import com.evrorex.maps.booths.ModuleSettings;
import com.evrorex.maps.menu.BoothMenuAdapter;
import com.evrorex.maps.menu.BoothMenuItem;
import com.evrorex.service.config.transfer.CachePolicy;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLAudioType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.mediaplayer.MediaPlayerManager;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.BookmarkStore;
import com.evrorex.service.util.BitmapCache;
import com.evrorex.service.util.ThemedAlertDialogBuilder;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Navigator;
import com.evrorex.ui.framework.AppContext;
import com.evrorex.ui.framework.NavigationListener;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.DialogWindowHelper;
import com.evrorex.ui.helpers.MessageUtils;
import com.qozix.tileview.TileView;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapActivity extends BaseActivity implements NavigationListener {
    /**
     * Taken from the RequestInfo in onCreate; when it stays null the activity finishes before any
     * view is built.
     */
    private Module activeModule;
    /**
     * Created in onCreate, so showMapOverlay must not run before then; refreshTiles checks it for
     * null itself.
     */
    private TileView tileView;
    /**
     * Holds the single booth menu on screen, so a new menu can dismiss the old one first.
     */
    private AlertDialog activeDialog;

    /**
     * Builds a bottom-anchored single-choice menu for a booth and returns without showing anything
     * for a null booth, such as a tap that found no booth. Information is always first and Cancel
     * always last, and the two middle items flip with the stored state. For example, a booth that
     * is bookmarked but not visited gets codes 2, 4, 5 and 1 in that order.
     */
    private void showBoothMenu(final Booth booth) {
        if (booth == null) {
            return;
        }
        final List<BoothMenuItem> items = new ArrayList<>();

        // action codes: 1 cancel, 2 info, 3 bookmark, 4 un-bookmark, 5 visited, 6 un-visit
        items.add(new BoothMenuItem(this, booth, ConfigHelper.localize("button_information_message"),
                2));
        // The choice comes from BookmarkStore, not from the Booth's own flags, so the menu follows
        // what is persisted.
        if (!BookmarkStore.isBookmarked(booth.getStory(), booth.getModule(), BookmarkType.bookmark)) {
            items.add(new BoothMenuItem(this, booth, ConfigHelper.localize("button_bookmark_message") +
                    " (★)", 3));
        } else {
            items.add(new BoothMenuItem(this, booth, ConfigHelper.localize("button_un_bookmark_message"),
                    4));
        }
        if (!BookmarkStore.isBookmarked(booth.getStory(), booth.getModule(), BookmarkType.booth_visited)) {
            items.add(new BoothMenuItem(this, booth, ConfigHelper.localize("visited_message") +
                    " (✓)", 5));
        } else {
            items.add(new BoothMenuItem(this, booth, ConfigHelper.localize("button_un_visit_message"),
                    6));
        }
        items.add(new BoothMenuItem(this, booth, ConfigHelper.localize("button_cancel_message"),
                1));
        // Tapping a second booth while a menu is open replaces that menu instead of stacking a
        // second dialog.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        final AlertDialog.Builder builder = new ThemedAlertDialogBuilder(this);
        View customTitleView = LayoutInflater.from(this).inflate(R.layout.ab_dialog_title,
                null, false);
        AppCompatTextView titleTextView = (AppCompatTextView) customTitleView.findViewById(R.id.titleTextView);
        titleTextView.setText(booth.getTitle());
        builder.setCustomTitle(customTitleView);
        builder.setTitle(booth.getTitle());
        // -1 leaves no row preselected; the index the listener receives matches items because the
        // adapter is built from that same list.
        builder.setSingleChoiceItems(
                new BoothMenuAdapter(this, android.R.layout.select_dialog_item, items), -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemSelected) {
                        BoothMenuItem item = items.get(itemSelected);
                        // The dialog is dismissed before the handler runs, so it is gone before
                        // openBoothDetail finishes the activity.
                        dialog.dismiss();
                        onMenuItemChosen(item);
                    }
                });
        activeDialog = builder.create();
        // Anchors the dialog at the bottom center of the screen, below the map content.
        activeDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (activeDialog.getWindow() != null) {
            DialogWindowHelper.attach(activeDialog.getWindow());
            DialogWindowHelper.apply();
        }
        activeDialog.show();
    }

    /**
     * Maps the action codes set in showBoothMenu to handlers; Cancel (1) and any unknown code fall
     * through and do nothing beyond the dismiss already done.
     */
    private void onMenuItemChosen(BoothMenuItem itemChosen) {
        switch (itemChosen.getAction()) {
            case 2:
                openBoothDetail(itemChosen.getBooth());
                break;
            case 3:
                addBookmark(itemChosen.getBooth());
                break;
            case 4:
                removeBookmark(itemChosen.getBooth());
                break;
            case 5:
                markVisited(itemChosen.getBooth());
                break;
            case 6:
                unmarkVisited(itemChosen.getBooth());
                break;
            default:
                break;
        }
    }

    /**
     * Persists the bookmark and copies the new state onto the in-memory Booth. refreshTiles then
     * redraws the map, so the change appears without reloading the feed.
     */
    private void addBookmark(Booth booth) {
        BookmarkStore.addBookmark(booth.getStory(), booth.getModule(),
                BookmarkType.bookmark);
        MessageUtils.showMessage("Favorite added...");
        booth.setBookmarked(true);
        refreshTiles();
    }

    /**
     * Stores the booth's feed and story as the current story and sets the module route to
     * "mapdetails" before finishing. Navigation to the detail location is posted 1000 ms later
     * through the handler. It uses the application instance as context, which does not depend on
     * this finishing activity.
     */
    private void openBoothDetail(final Booth booth) {
        AppContext.getInstance().setCurrentStory(booth.getFeed(),booth.getStory());
        booth.getModule().setRouteId("mapdetails");
        finish();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Navigator.navigate(ABApplication.getInstance(),new RequestInfo(booth.getModule(),SLNavigationLocation.detail));
            }
        },1000);
    }

    /**
     * Counterpart of addBookmark: removes the stored bookmark, clears the Booth flag and redraws.
     */
    private void removeBookmark(Booth booth) {
        BookmarkStore.removeBookmark(booth.getStory(), booth.getModule(),
                BookmarkType.bookmark);
        MessageUtils.showMessage("Favorite removed...");
        booth.setBookmarked(false);
        refreshTiles();
    }

    /**
     * Removes the visited record, clears the Booth's visited flag, then redraws so the change
     * shows at once.
     */
    private void unmarkVisited(Booth booth) {
        BookmarkStore.removeBookmark(booth.getStory(), booth.getModule(),
                BookmarkType.booth_visited);
        MessageUtils.showMessage("No longer marked as visited...");
        booth.setVisited(false);
        refreshTiles();
    }

    /**
     * Stores a visited record, sets the Booth flag and redraws, mirroring addBookmark with the
     * visited type.
     */
    private void markVisited(Booth booth) {
        BookmarkStore.addBookmark(booth.getStory(), booth.getModule(),
                BookmarkType.booth_visited);
        MessageUtils.showMessage("Marked as visited...");
        booth.setVisited(true);
        refreshTiles();
    }

    /**
     * Forces a redraw of the scaling layout and each of its children over their full bounds. It
     * does nothing before onCreate has created tileView.
     */
    private void refreshTiles() {
        if (tileView != null && tileView.getScalingLayout() != null) {
            // Reapplies the current scale, so the zoom level stays where it is.
            tileView.getScalingLayout().setScale(tileView.getScalingLayout().getScale());
            if (tileView.getScalingLayout().getChildCount() > 0) {
                for (int i = 0; i < tileView.getScalingLayout().getChildCount(); i++) {
                    View tileChild = tileView.getScalingLayout().getChildAt(i);
                    tileChild.invalidate(0, 0, tileChild.getWidth(), tileChild.getHeight());
                }
            }
        }
    }

    /**
     * Creates the header view of the map.
     */
    public LinearLayout createTitleBar(Context activity, String titleText) {
        Resources r = activity.getResources();
        // 20 dp converted to pixels, e.g. 40 px at density 2.0. Buttons and title use it as top
        // and side padding and half of it at the bottom.
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, r.getDisplayMetrics());

        LinearLayout navLayout;
        ImageView xButton;
        ImageView hamburgerButton;

        TextView titleTextView = new TextView(activity);
        // Zero width with weight 1 lets the title take all space left between the two buttons.
        titleTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setPadding(0, buttonSize, 0, buttonSize / 2);
        titleTextView.setText(titleText);
        titleTextView.setTag("titleText");
        titleTextView.setTextColor(activity.getResources().getColor(R.color.u_blue_darker));
        // Enlarges the default text size by 20 percent, e.g. 14 px becomes 16.8 px.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextView.getTextSize() * 1.2f);

        xButton = new ImageView(activity);
        xButton.setTag("cancel");
        xButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        xButton.setPadding(buttonSize,buttonSize,buttonSize,buttonSize / 2);
        xButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.custom_x));
        xButton.setColorFilter(activity.getResources().getColor(R.color.u_blue_darker));
        xButton.setScaleX(0.75f);
        xButton.setScaleY(0.75f);
        xButton.setBackground(null);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onBackPressed, so it behaves the same as the system back
                // key.
                onBackPressed();
            }
        });
        // invisible twin of the close button that keeps the title centered
        hamburgerButton = new ImageView(activity);

        hamburgerButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        hamburgerButton.setPadding(buttonSize,buttonSize,buttonSize,buttonSize / 2);
        hamburgerButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.custom_x));
        hamburgerButton.setScaleX(0.75f);
        hamburgerButton.setScaleY(0.75f);
        // INVISIBLE rather than GONE, so the view still takes up its width in the row.
        hamburgerButton.setVisibility(View.INVISIBLE);

        navLayout = new LinearLayout(activity);
        navLayout.addView(xButton);
        navLayout.addView(titleTextView);
        navLayout.addView(hamburgerButton);
        navLayout.setGravity(Gravity.CENTER);

        return navLayout;
    }

    /**
     * Needs tileView from onCreate and a non-null mapLayer. Overlay and hot spots are added only
     * when the layer has booths, but a selected booth is still handled when it has none.
     */
    public void showMapOverlay(Module module, MapLayer mapLayer, Booth selectedBooth) {
        if (mapLayer.getBooths() != null && mapLayer.getBooths().size() > 0) {
            BoothOverlayView mapOverlayView = new BoothOverlayView(this, mapLayer, 1);
            // Starts the overlay at the current zoom; the zoom-pan listener set in onCreate
            // updates it with each later scale it receives.
            mapOverlayView.setMapScale(tileView.getScale());
            tileView.a(mapOverlayView);

            int mapWidth = ModuleSettings.getInt(module, "mapW", 0);
            int mapHeight = ModuleSettings.getInt(module, "mapH", 0);
            // Map bounds from settings; both default to 0, which makes this an empty region.
            Region mapRegion = new Region(0, 0, mapWidth, mapHeight);

            // One hot spot per booth, yet each tap handler looks up the booth at the tapped point
            // rather than using currentBooth.
            for (Booth currentBooth : mapLayer.getBooths()) {
                HotSpot tileHotSpot = new HotSpot();
                tileHotSpot.a(this);
                // The booth outline is clipped to the map bounds to form the tappable area.
                tileHotSpot.setPath(currentBooth.getPath(), mapRegion);
                tileHotSpot.a(new HotSpot.a_2() {
                    @Override
                    public void a(HotSpot hotSpot, int x, int y) {
                        if(MediaPlayerManager.isActive()) {
                            MediaPlayerManager.getInstance().playSound(SLAudioType.SLAudioFor_GenericButtonSelect);
                        }
                        // Tap coordinates are divided by the current scale to get map coordinates,
                        // e.g. a tap at x 300 at scale 1.5 gives 200.
                        int translatedX = Math.round(x / tileView.getScale());
                        int translatedY = Math.round(y / tileView.getScale());
                        Booth boothAtPoint =
                                mapLayer.findBoothAt(translatedX, translatedY);
                        showBoothMenu(boothAtPoint);
                    }
                });
                tileView.a(tileHotSpot);
            }
        }
        if (selectedBooth != null) {
            // Booth size in map units is compared with fractions of the view size in pixels to
            // pick a zoom. For a 1080 by 1920 view, the limits are 540x960 for half, 810x1440 for
            // three quarters, and 270x480 for a third of that.
            int boothWidth = selectedBooth.getRight() - selectedBooth.getLeft();
            int boothHeight = selectedBooth.getBottom() - selectedBooth.getTop();

            float centerX = (float) (selectedBooth.getLeft() + selectedBooth.getRight()) / 2;
            float centerY = (float) (selectedBooth.getTop() + selectedBooth.getBottom()) / 2;
            int maxWidth = (tileView.getWidth() / 2);
            int maxHeight = (tileView.getHeight() / 2);
            int maxWidthZoomed = (int) (tileView.getWidth() * 0.75);
            int maxHeightZoomed = (int) (tileView.getHeight() * 0.75);
            int maxWidthHighZoom = maxWidthZoomed / 3;
            int maxHeightHighZoom = maxHeightZoomed / 3;

            // A center with a negative coordinate skips zooming, centering and the marker, but the
            // menu below is still shown.
            if (!(centerX < 0) && !(centerY < 0)) {
                // With the 1080x1920 example: a 200x100 booth gets scale 2, a 400x300 booth 1.5, a
                // 600x500 booth 1.0, and a booth 900 wide 0.5.
                if (boothWidth < maxWidthZoomed && boothHeight < maxHeightZoomed) {
                    if (boothWidth <= maxWidth && boothHeight <= maxHeight) {
                        if (boothWidth <= maxWidthHighZoom && boothHeight <= maxHeightHighZoom) {
                            tileView.setScale(2f);
                        } else {
                            tileView.setScale(1.5f);
                        }
                    } else {
                        tileView.setScale(1.0f);
                    }
                } else {
                    tileView.setScale(0.5f);
                }
                tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
                tileView.a((double) centerX, (double) centerY);
                View marker = new View(this);
                // API 21 and lower use setBackgroundDrawable with Resources.getDrawable; newer
                // versions use setBackground with Context.getDrawable.
                if (Build.VERSION.SDK_INT <= 21) {
                    marker.setBackgroundDrawable(AppContext.getInstance().getContext().getResources().
                            getDrawable(R.drawable.map_marker_512));

                } else {
                    marker.setBackground(AppContext.getInstance().getContext().getDrawable(R.drawable.map_marker_512));
                }
                // The marker is a fixed 100 by 100 pixel view.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        100, 100);
                marker.setLayoutParams(layoutParams);
                tileView.a(marker, (double) centerX, (double) centerY, -0.5f, -1.0f);
            }
            // Opens the selected booth's menu straight away, even when the centering above was
            // skipped.
            showBoothMenu(selectedBooth);
        }
        tileView.invalidate();
        refreshTiles();
    }

    @Override
    public void finish() {
        // overridePendingTransition must follow finish directly. Because it is in this override,
        // every finish path slides out to the bottom, including the early exit in onCreate and
        // openBoothDetail.
        super.finish();

        // on finish, animate the transition out of view
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before any content view is set, or Android rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // grab the request info.
        // this can return NULL which is really bad for us.
        // if NULL we have no access to the module we need to show.
        RequestInfo reqInfo = new RequestInfo();
        // reqInfo starts as an empty RequestInfo and is replaced only when the extras hold the
        // key; the stored value itself may be null.
        if (this.getIntent().getExtras() != null) {
            if (this.getIntent().getExtras().containsKey("requestInfo")) {
                reqInfo = (RequestInfo) this.getIntent().getExtras().get("requestInfo");
            }
        }

        if (reqInfo != null) {
            activeModule = reqInfo.getModule();
        }
        if (activeModule == null) {
            finish();
            return;
        }
        int mapWidth = ModuleSettings.getInt(activeModule, "mapW", 0);
        int mapHeight = ModuleSettings.getInt(activeModule, "mapH", 0);
        String mapDirectory = ModuleSettings.getString(activeModule, "mapDirectory");
        // Strips one leading slash, e.g. "/maps" becomes "maps", while "/" alone is kept.
        if (mapDirectory.startsWith("/") && mapDirectory.length() > 1) {
            mapDirectory = mapDirectory.substring(1);
        }
        String mapTileExtension = (String) activeModule.getGenericDictionary().get("tileExtension");
        // A missing or blank tileExtension setting falls back to "png".
        if (mapTileExtension == null || mapTileExtension.trim().length() == 0) {
            mapTileExtension = "png";
        }
        int tileSize = ModuleSettings.getInt(activeModule, "tileSize", 256);
        tileView = new TileView(this);
        tileView.b(mapWidth, mapHeight);
        // The three patterns embed 125, 250 or 500 and two %d slots, the form TileBitmapProvider
        // fills with String.format, e.g. map_250_%d_%d.png.
        tileView.a(.125f, mapDirectory + "\\map_125_%d_%d." + mapTileExtension, tileSize, tileSize);
        tileView.a(.25f, mapDirectory + "\\map_250_%d_%d." + mapTileExtension, tileSize, tileSize);
        tileView.a(.5f, mapDirectory + "\\map_500_%d_%d." + mapTileExtension, tileSize, tileSize);
        tileView.setBitmapProvider(new TileBitmapProvider());
        tileView.setShouldScaleToFit(true);
        tileView.a(mapWidth / 2, mapHeight / 2);
        // Opens at scale 0.125, the smallest of the three tile sets.
        tileView.setScale(0.125f);
        tileView.b(0f, 3f);

        // Of the six callbacks, only b(float, Origination) has a body. It passes the scale to
        // every BoothOverlayView child so booth drawing keeps up with the zoom.
        tileView.a(new ZoomPanLayout.ZoomPanListener() {
            @Override
            public void a(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {

            }

            @Override
            public void b(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {
                if (tileView != null && tileView.getScalingLayout() != null &&
                        tileView.getScalingLayout().getChildCount() > 0) {
                    for (int i = 0; i < tileView.getScalingLayout().getChildCount(); i++) {
                        View tileChild = tileView.getScalingLayout().getChildAt(i);
                        if (tileChild instanceof BoothOverlayView) {
                            ((BoothOverlayView) tileChild).setMapScale(scale);
                        }
                    }
                }
            }

            @Override
            public void c(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {

            }

            @Override
            public void a(int distanceX, int distanceY, ZoomPanLayout.ZoomPanListener.Origination origin) {
            }

            @Override
            public void b(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) {

            }

            @Override
            public void c(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) {

            }
        });
        // A vertical column with the title bar on top and the map filling the rest.
        LinearLayout mmrLayout = new LinearLayout(this);
        mmrLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout = createTitleBar(this, ModuleSettings.getString(
                activeModule, "navBarTitle"));
        mmrLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tileView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mmrLayout.addView(layout);
        mmrLayout.addView(tileView);
        setContentView(mmrLayout);

        // The booth extra names the booth to select; the value is an empty string when there is no
        // RequestInfo.
        String selectedObjectId = reqInfo != null ? (String) reqInfo.getExtras().get("booth") : "";

        // load the booth data for this map in the background
       new MapFeedTask(
                new WeakReference<>(this),
                activeModule,
                activeModule.getFeedUrl(),
                activeModule.getFeedFormat(),
                new CachePolicy(activeModule.getCacheId(), activeModule.getCacheTime()),
                selectedObjectId).execute();
    }

    /**
     * Supplies tile bitmaps by file name from BitmapCache.
     */
    private class TileBitmapProvider implements com.qozix.tileview.b.a_2 {
        private final BitmapFactory.Options decodeOptions;

        TileBitmapProvider() {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        /**
         * Returns null unless tile.d() is a String. Otherwise that string is the format, filled
         * with tile.c() and tile.i() under Locale.US so digits stay ASCII. For example,
         * "maps\map_250_%d_%d.png" with 3 and 7 gives "maps\map_250_3_7.png".
         */
        @Override
        public Bitmap a(Tile tile, Context context) {
            if (!(tile.d() instanceof String)) return null;
            String data = (String) tile.d();
            String fileName = String.format(Locale.US, data, tile.c(), tile.i());
            return BitmapCache.getInstance().getBitmap(fileName);
        }
    }
}
