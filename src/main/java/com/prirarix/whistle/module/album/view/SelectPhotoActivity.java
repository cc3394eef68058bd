/*
 * Shows the videos and images of one album in a three-column grid and lets the user pick items.
 * The selection lives in a MediaPickerManager taken from the application, so other picker
 * activities see the same state. onCreate reads the intent extras, wires the preview and finish
 * buttons, registers an album listener and starts an async album load; each load or album change
 * refills imageList with videos and then images, and calls refreshGrid. PhotoGridAdapter binds the
 * cells, with an optional take-photo cell first. The Finish, Back and Cancel actions hand off to
 * the manager. addActivity in onCreate and the removals in onDestroy keep this activity within
 * reach of finishActivities only while it exists.
 */
package com.prirarix.whistle.module.album.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.AlbumInfo;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.AdapterHelper;
import com.prirarix.whistle.common.widget.ViewHolderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the manager in onCreate, so a finish or a single-pick tap from any picker screen
 * can close it.
 */
public class SelectPhotoActivity extends IphoneTitleBarActivity {

    private static final String TAG = SelectPhotoActivity.class.getSimpleName();
    /**
     * These two request codes tell the album chooser's result apart from the preview's in
     * onActivityResult.
     */
    private final int albumRequestCode = 10000;
    private final int previewRequestCode = 10001;

    private GridView photoGrid;
    private TextView previewButton;
    private TextView finishButton;
    /**
     * Index into the album list the manager supplies. It starts from the "position" extra (default
     * 0) and is replaced by the album chooser's result; the listener and both load callbacks read
     * it.
     */
    private int albumPosition;
    private PhotoGridAdapter photoAdapter;
    private MediaPickerManager imageManager;
    private WhistleLoadingView loadingView;
    /**
     * Only the value 111 is tested. It hides the button panel and the selection indicators and
     * turns a tap into a direct path delivery; any other value, including the default 222, uses
     * multi-select toggling.
     */
    private int selectMode;
    private int completeTextId = R.string.ok;
    /**
     * Formatted with two arguments: the current selected count and maxCountText.
     */
    private int finishCountTextId = R.string.finish_count;
    private boolean canRechoose;
    private boolean needTakePhoto;
    /**
     * The adapter holds this same list instance, so every change must be made in place
     * (clear/addAll/add) and followed by refreshGrid; it is never reassigned.
     */
    private List<LocalImageInfo> imageList = new ArrayList<LocalImageInfo>();
    /**
     * The adapter compares this against "recent_list" to decide whether cell 0 is the take-photo
     * cell.
     */
    private String currentAlbumId = "recent_list";
    /**
     * Read once in onCreate, so a later change to maxCount is not shown in the button text.
     */
    private String maxCountText;
    /**
     * Added as an observer in onCreate and removed from observers in onDestroy, so it only fires
     * while the activity exists.
     */
    private final MediaPickerManager.AlbumsChangedListener albumListener = new MediaPickerManager.AlbumsChangedListener() {
        
        @Override
        public void onAlbumsChanged(List<AlbumInfo> newList) {
            imageList.clear();
            // albumPosition indexes into the new album list; if albums were removed so the list is
            // shorter, the grid is shown empty.
            if (albumPosition >= newList.size()) {
                refreshGrid();
                updateButtons();
                return;
            }
            final AlbumInfo album = newList.get(albumPosition);
            currentAlbumId = album.id;
            // Videos are added before images, so in the grid all videos come before any image.
            imageList.addAll(album.videoList);
            imageList.addAll(album.imageList);
            refreshGrid();
            updateButtons();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        setIphoneTitle(R.string.photo);
        // A single manager shared through the application carries the selection, callbacks and
        // registered activities across screens.
        imageManager = application.appStateManagerRef;
        maxCountText = String.valueOf(imageManager.maxCount);
        imageManager.addObserver(albumListener);
        albumPosition = getIntent().getIntExtra("position", 0);
        selectMode = getIntent().getIntExtra("select_mode", 222);
        canRechoose = getIntent().getBooleanExtra("can_rechoose", false);
        needTakePhoto = getIntent().getBooleanExtra("need_take_phone", true);
        // When present, the array must hold at least two ids: index 0 is the idle finish label and
        // index 1 is the count format.
        int[] btnTextId = getIntent().getIntArrayExtra("completeBtnTextId");
        if (null != btnTextId) {
            completeTextId = btnTextId[0];
            finishCountTextId = btnTextId[1];
        }
        // The panel holding the preview and finish buttons is hidden here because in this mode a
        // tap delivers the item at once.
        if (selectMode == 111) {
            findViewById(R.id.button_panel).setVisibility(View.GONE);
        }
        previewButton = (TextView)findViewById(R.id.preview_selected);
        previewButton.setText(getString(R.string.preview));
        previewButton.setEnabled(false);
        previewButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectPhotoActivity.this, AlbumPreviewActivity.class);
                intent.putExtra("previewType", AlbumPreviewActivity.PreviewType.LOCALALBUM.getValue());
                // Started for a result so that an OK return refreshes the grid and shows any
                // selection changes made in the preview.
                startActivityForResult(intent, previewRequestCode);
            }
        });
        
        finishButton = (TextView)findViewById(R.id.finish_select);
        finishButton.setText(getString(completeTextId));
        finishButton.setEnabled(false);
        finishButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MediaPickerManager manager = imageManager;
                // Applies the selection first, then gives the manager's selectedImages to
                // imageCallback, and finally finishActivities closes the registered screens, this
                // one included.
                manager.applySelection(true, false);
                if (manager.imageCallback != null) {
                    manager.imageCallback.onImagesSelected(false, manager.selectedImages);
                }
                manager.finishActivities();
            }
        });
        photoGrid = (GridView)findViewById(R.id.select_photo_gridview);
        photoGrid.setSelector(new ColorDrawable(0)); // easy way to disable android' default selection.
        int deviceWidth = DisplayUtils.getScreenSize(this).x;
        int margin = DisplayUtils.getHorizontalSpacing(photoGrid);
        // Three equal square cells across the width after subtracting two spacings; for example,
        // width 1080 and spacing 12 give (1080 - 24) / 3 = 352 pixels per side.
        int size = (int) ((deviceWidth - 2 * margin) / 3f);

        // Built before any album has loaded, so currentAlbumId is still "recent_list" here and the
        // take-photo cell is decided from that initial value.
        photoAdapter = new PhotoGridAdapter(this, imageList, size, needTakePhoto);
        photoGrid.setAdapter(photoAdapter);
        loadingView = getAnanLoadingView();
        loadingView.setEmptyTitle(R.string.image_is_null);
        loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
        // Shows loading state 0 while the list is empty and hides the view otherwise; refreshGrid
        // repeats this check after every load.
        if(imageList.isEmpty()){
            loadingView.setState(0);
        }else{
            loadingView.hide();
        }

        // Image loading pauses during any scroll or fling and resumes only once the grid is idle.
        photoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    ImageLoaderUtils.resume();
                } else {
                    ImageLoaderUtils.pause();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        // The callback indexes imageBuckets with albumPosition and replaces imageList with that
        // album's contents.
        imageManager.loadAlbumsAsync(true, new MediaPickerManager.AlbumsLoadedCallback() {

            @Override
            public void onAlbumsLoaded(List<AlbumInfo> imageBuckets) {
                AppLogger.debug(TAG,"on create get image bucket list");
                imageList.clear();
                final AlbumInfo album = imageBuckets.get(albumPosition);
                currentAlbumId = album.id;
                imageList.addAll(album.videoList);
                imageList.addAll(album.imageList);
                refreshGrid();
            }
        });
        // Lets manager.finishActivities close this screen; onDestroy undoes it.
        imageManager.addActivity(this);
    }

    @Override
    protected int getAnimType() {
        return 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selection may have changed in the preview or in another picker screen while this one
        // was paused, so the labels are recomputed from the manager's current count.
        updateButtons();
    }

    /**
     * Both labels and enabled states follow the size of selectedImages; with 3 selected and a max
     * of 9, the finish text is the count format filled with "3" and "9".
     */
    private void updateButtons() {
        if(imageManager.selectedImages.size() == 0){
            previewButton.setText(getString(R.string.preview));
            finishButton.setText(getString(completeTextId));
            previewButton.setEnabled(false);
            finishButton.setEnabled(false);
        } else {
            previewButton.setText(getString(R.string.preview_count));
            finishButton.setText(getString(finishCountTextId, "" + imageManager.selectedImages.size(), maxCountText));
            previewButton.setEnabled(true);
            finishButton.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate: the listener is taken out of the manager's
        // observers list directly, and the activity is unregistered.
        if (null != imageManager) {
            imageManager.observers.remove(albumListener);
            imageManager.removeActivity(this);
        }
    }

    /**
     * Every change to imageList goes through here, so the empty view and the grid stay in step.
     */
    private void refreshGrid() {
        AppLogger.debug(TAG,"notify data set changed");
        if(imageList.isEmpty()){
            loadingView.setState(0);
        }else{
            loadingView.hide();
        }
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each grid cell; it reads and mutates the activity's fields and the shared manager, so
     * selection taps take effect immediately without a rebind.
     */
    private final class PhotoGridAdapter extends ViewHolderAdapter<LocalImageInfo> {
        private int itemSize;
        private boolean showCamera;
        private boolean showTakePhotoItem;

        public PhotoGridAdapter(Context context, List<LocalImageInfo> data, int itemSize, boolean showCamera) {
            super(context, data, R.layout.image_grid_item);
            this.itemSize = itemSize;
            this.showCamera = showCamera;
            // Recomputed in notifyDataSetChanged because switching albums changes currentAlbumId.
            showTakePhotoItem = showCamera && "recent_list".equals(currentAlbumId);
        }

        @Override
        public int getCount() {
            // One extra cell for the camera; for example, 20 items give 21 cells.
            return showTakePhotoItem ? dataList.size() + 1 : dataList.size();
        }

        @Override
        public void notifyDataSetChanged() {
            showTakePhotoItem = showCamera && "recent_list".equals(currentAlbumId);
            super.notifyDataSetChanged();
        }

        @Override
        public void bindView(int position, final View view, AdapterHelper.ItemViewHolder viewHolder) {
            ImageView imageView = (ImageView)viewHolder.getView(R.id.image_grid_item_image);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            ImageView selectIndicator = (ImageView)viewHolder.getView(R.id.image_grid_item_isselected);
            final View container = viewHolder.getView(R.id.image_grid_item_bg);
            final TextView videoTime = (TextView)viewHolder.getView(R.id.video_time);
            // Position 0 is reserved for the camera cell only when showTakePhotoItem is set;
            // otherwise position 0 is the first data item.
            if(position == 0 && showTakePhotoItem){
                selectIndicator.setVisibility(View.GONE);
                container.setBackgroundResource(R.drawable.btn_album_take_photo_sel);
                container.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // At or above maxCount the camera does not open; the manager's limit tip
                        // is shown instead.
                        if (imageManager.selectedImages.size() >= imageManager.maxCount) {
                            imageManager.showLimitTip();
                        } else {
                            imageManager.takePhoto(SelectPhotoActivity.this, new MediaPickerManager.PhotoTakenCallback() {

                                @Override
                                public void onPhotoTaken(boolean cancel, String photoPath) {
                                    if (!cancel) {
                                        final File file = new File(photoPath);
                                        LocalImageInfo imageInfo = new LocalImageInfo();
                                        imageInfo.isSelected = true;
                                        // If the file is missing, the current time is used as the
                                        // date, the id and name are empty, and the size is 0.
                                        imageInfo.dateModified = file.exists() ? String.valueOf(file.lastModified()) : String.valueOf(System.currentTimeMillis());
                                        imageInfo.imageId = file.exists() ? file.getName() : "";
                                        imageInfo.name = file.exists() ? file.getName() : "";
                                        imageInfo.imagePath = photoPath;
                                        imageInfo.size = file.exists() ? file.length() : 0;
                                        // The new photo joins the selection, then goes to the top
                                        // of the grid unless imageList already contains an equal
                                        // item.
                                        imageManager.addSelectedImage(imageInfo);
                                        if (!imageList.contains(imageInfo)) {
                                            imageList.add(0, imageInfo);
                                        }
                                        refreshGrid();
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // The camera cell shifts data indices down by one; with it shown, position 5 maps
                // to item 4.
                final LocalImageInfo item = (LocalImageInfo) getItem(showTakePhotoItem ? position-1 : position);
                // The path is wrapped with the file scheme so the image loader reads it from local
                // storage.
                ImageLoaderUtils.displayImage(imageView, ImageDownloader.Scheme.FILE.wrap(item.imagePath));

                container.setBackgroundResource(R.drawable.album_photo_select_sel);
                selectIndicator.setImageResource(item.isSelected ? R.drawable.selected_photo : R.drawable.unselected_photo);
                selectIndicator.setVisibility(selectMode == 111 ? View.GONE : View.VISIBLE);
                container.setSelected(item.isSelected);
                // Items with fileType 2 show a duration computed from videoTime divided by 1000;
                // for example, 65000 gives "65" to formatDuration.
                if(item.fileType == 2){
                    videoTime.setText(CommonUtils.formatDuration(String.valueOf(item.videoTime / 1000L)));
                    videoTime.setVisibility(View.VISIBLE);
                } else {
                    videoTime.setVisibility(View.GONE);
                }
                container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With canRechoose, the tap only reports the path and leaves every screen
                        // open. Otherwise the selection is applied, the path is reported, and the
                        // registered activities are finished.
                        if (selectMode == 111) {
                            if (canRechoose) {
                                MediaPickerManager manager = imageManager;
                                if (manager.photoCallback != null) {
                                    manager.photoCallback.onPhotoTaken(false, item.imagePath);
                                }
                            } else {
                                MediaPickerManager manager = imageManager;
                                manager.applySelection(true, false);
                                if (manager.photoCallback != null) {
                                    manager.photoCallback.onPhotoTaken(false, item.imagePath);
                                }
                                manager.finishActivities();
                            }
                        } else {
                            if (!item.isSelected) {
                                // If the manager refuses the item, the cell, the buttons and the
                                // item's flag are all left unchanged.
                                boolean addRet = imageManager.addSelectedImage(item);
                                if (!addRet) {
                                    return;
                                }
                                container.setSelected(true);
                                previewButton.setEnabled(true);
                                finishButton.setEnabled(true);
                                previewButton.setText(getString(R.string.preview_count));
                                finishButton.setText(getString(finishCountTextId, "" + imageManager.selectedImages.size(), maxCountText));
                            } else {
                                container.setSelected(false);
                                // Deselected items are recorded in pendingSelections as well as
                                // being dropped from the selection, so a cancel toggles them back.
                                imageManager.selectedImages.remove(item);
                                imageManager.pendingSelections.add(item);
                                int count = imageManager.selectedImages.size();
                                if (count == 0) {
                                    previewButton.setText(R.string.preview);
                                    finishButton.setText(completeTextId);
                                    previewButton.setEnabled(false);
                                    finishButton.setEnabled(false);
                                } else {
                                    previewButton.setText(getString(R.string.preview_count));
                                    finishButton.setText(getString(finishCountTextId, String.valueOf(count), maxCountText));
                                    previewButton.setEnabled(true);
                                    finishButton.setEnabled(true);
                                }
                            }
                            // The flag is flipped only after both branches have read its old
                            // value; the indicator is then updated in place.
                            item.isSelected = !item.isSelected;
                            selectIndicator.setImageResource(item.isSelected ? R.drawable.selected_photo : R.drawable.unselected_photo);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The selection is confirmed before the activity finishes, so leaving with Back keeps the
        // current picks.
        application.appStateManagerRef.confirmSelection();
        super.onBackPressed();
    }

    @Override
    protected View createRightView() {
        View view = generateTextLeftView(R.string.add_activity_albumSelect);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectPhotoActivity.this, AlbumListActivity.class);
                // The chooser's "position" extra selects the album to show on return.
                startActivityForResult(intent, albumRequestCode);
            }
        });
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == albumRequestCode && resultCode == RESULT_OK){
            albumPosition = data.getIntExtra("position", 0);
            // The list is emptied at once, and the grid is redrawn only when the reload callback
            // calls refreshGrid.
            imageList.clear();
            imageManager.loadAlbumsAsync(false, new MediaPickerManager.AlbumsLoadedCallback() {
                @Override
                public void onAlbumsLoaded(List<AlbumInfo> imageBuckets) {
                    final AlbumInfo album = imageBuckets.get(albumPosition);
                    currentAlbumId = album.id;
                    imageList.addAll(album.videoList);
                    imageList.addAll(album.imageList);
                    refreshGrid();
                    AppLogger.debug(TAG,"on activity result, notify data set changed");
                }
            });
        }

        // Redraws so that selection marks changed in the preview are shown.
        if (requestCode == previewRequestCode && resultCode == RESULT_OK) {
            refreshGrid();
        }
    }

    @Override
    protected View createLeftView() {
        View view = generateTextLeftView(R.string.cancel);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With canRechoose the manager's cancelSelection runs, otherwise confirmSelection;
                // this handler itself does not finish the activity.
                if (canRechoose) {
                    imageManager.cancelSelection();
                } else {
                    imageManager.confirmSelection();
                }
            }
        });
        return view;
    }
}
