/*
 * Drives the profile screens under Robolectric against a local backend, acting as a user would and
 * then checking both what the screens show and what the backend stored. setUp starts the backend
 * and installs the album before each test, and tearDown stops the program after it. Tests put
 * photos in the album with the photo helper, reach screens through login and taps, and replay
 * started intents into activities built with buildActivity. Results from those activities are
 * handed back by hand with receiveResult. Many steps are asynchronous, so most checks first poll
 * with Program.waitUntil.
 */
package com.fenvolix.school;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.prirarix.baselib.util.LogPaths;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.widget.ContactInputView;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.module.album.view.AlbumListActivity;
import com.prirarix.whistle.module.album.view.AlbumPreviewActivity;
import com.prirarix.whistle.module.album.view.SelectPhotoActivity;
import com.prirarix.whistle.module.browser.sdk.BrowserProxy;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.myinfo.view.EditContactActivity;
import com.prirarix.whistle.module.myinfo.view.UserInfoEditActivity;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;
import com.prirarix.whistle.module.preview.view.HeadPhotoActivity;
import com.prirarix.whistle.module.preview.view.HeadPreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My info: the personal page from the "mine" tab, editing the contact details, changing the head
 * photo through the album picker and the crop screen, and the picker and image pager themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Handle returned by Program.start; tests read stored user fields, the server state and its
     * base URL through it.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
        // Runs before every test, ahead of any photo helper adding paths to Album.photos.
        Album.install();
    }

    @After
    public void tearDown() throws Exception {
        Program.stop();
    }

    /** Puts a photo of one colour in the album. */
    private static String photo(String name, int rgb) throws Exception {
        // The file goes under DCIM of the emulated external storage; mkdirs creates the folder on
        // first use.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        // A 300x200 image set pixel by pixel to one RGB value, so any pixel checked later, such as
        // the centre of a cropped upload, carries that colour.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", file);
        // The tests expect the picker grid to hold one cell per registered path plus one more at
        // position 0, so six photos give a count of 7.
        Album.photos.add(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /** The picker grid's cell at the position, as the user sees it. */
    private static View cell(SelectPhotoActivity picker, final int position, final int count) throws Exception {
        // The grid fills asynchronously, so this waits until the adapter holds exactly count items
        // before building a cell.
        final GridView grid = (GridView) picker.findViewById(R.id.select_photo_gridview);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == count;
            }
        });
        // getView with a null convertView inflates a fresh row bound to that position; its
        // background view is the part that takes the tap.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.image_grid_item_bg);
    }

    /** The "mine" tab's 个人资料 entry, as a user taps it. */
    private UserInfoEditActivity openMyInfo() throws Exception {
        // Logs in as user 20230001, whose number the personal page test expects to see.
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        main.findViewById(R.id.tab_mine).performClick();
        final ListView mine = (ListView) main.findViewById(R.id.lv_mine);
        // The mine list fills after the tab switch, so the scan below waits for at least one
        // laid-out row.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mine.getChildCount() > 0;
            }
        });
        // Clicks each visible row whose texts contain the entry label, passing its index as both
        // position and id; the loop does not stop at the first match.
        for (int i = 0; i < mine.getChildCount(); i++) {
            if (StartProgram.texts(mine.getChildAt(i)).contains("个人资料")) {
                mine.performItemClick(mine.getChildAt(i), i, i);
            }
        }
        // Returns the activity that the click started, as a UserInfoEditActivity.
        return Program.next(UserInfoEditActivity.class);
    }

    @Test
    public void personalPageShowsTheUser() throws Exception {
        // Collects every text under the content view; the list is used as the failure message so a
        // miss shows what was on screen.
        List<String> texts = StartProgram.texts(openMyInfo().findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.contains("张老师"));
        assertTrue(texts.toString(), texts.contains("20230001"));
    }

    @Test
    public void editedContactDetailsAreCheckedAndSaved() throws Exception {
        UserInfoEditActivity info = openMyInfo();
        info.findViewById(R.id.btn_edit_contact).performClick();
        // The edit button starts the editor for a result; its recorded intent is replayed into a
        // real activity, and setup takes it through create, start and resume.
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        final EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
        ContactInputView email = (ContactInputView) editor.findViewById(R.id.civ_email);

        // An address without the usual form is refused with a toast and the editor stays open.
        email.setInputText("not-an-address");
        editor.rightView.performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        email.setInputText("teacher@demo.example");
        editor.rightView.performClick();
        // Saving is asynchronous; the editor finishing marks the end, after which the stored email
        // is read from the backend.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        assertEquals("teacher@demo.example", backend.user("20230001").get("email").getAsString());
    }

    @Test
    public void aHeadPhotoFromTheAlbumIsCroppedUploadedAndShown() throws Exception {
        // With one photo the picker count is 2 and the photo sits at position 1.
        photo("head.png", 0x3366cc);
        final UserInfoEditActivity info = openMyInfo();
        info.findViewById(R.id.head_panel).performClick();
        // The head panel opens a popup; its choose-from-album row starts the picker.
        Program.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "从相册选择")
                .performClick();
        SelectPhotoActivity picker = Program.next(SelectPhotoActivity.class);
        cell(picker, 1, 2).performClick();
        // A head photo is a single pick, so the picker closes on the first tap.
        assertTrue(picker.isFinishing());

        // The personal page then starts the crop screen for a result.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        final HeadPhotoActivity cropper = Robolectric.buildActivity(HeadPhotoActivity.class, crop).setup().get();
        final View confirm = cropper.findViewById(R.id.btn_photo_preview_right);
        // The confirm button gets its listener only once the crop screen is ready, so the click
        // waits for it.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return confirm.hasOnClickListeners();
            }
        });
        // the user looks at the photo in the frame a moment before confirming
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        confirm.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The two activities were built separately, so the crop result is passed to the personal
        // page by hand.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The success toast marks that the upload has finished.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "头像修改成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String head = backend.user("20230001").get("head").getAsString();
        // The stored head must be a URL under the backend's files path ending in _header.png.
        assertTrue(head, head.startsWith(backend.url() + "/files/") && head.endsWith("_header.png"));
        try (InputStream in = new URL(head).openStream()) {
            BufferedImage uploaded = ImageIO.read(in);
            // The crop is square; masking with 0xffffff drops the alpha so the centre pixel
            // compares to 0x3366cc, the album photo's colour.
            assertEquals(uploaded.getWidth(), uploaded.getHeight());
            assertEquals(0x3366cc, uploaded.getRGB(uploaded.getWidth() / 2, uploaded.getHeight() / 2) & 0xffffff);
        }
        // The app's cached current user must hold the same URL.
        assertEquals(head, WhistleApplication.getInstance2().getCurrentUser().getHead());
        final CustomHeadView shown = (CustomHeadView) info.findViewById(R.id.user_head);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test treats an empty name text on the head view as the sign that the picture
                // has replaced the text.
                return shown.nameText.getText().length() == 0;
            }
        });
        assertEquals(View.GONE, info.findViewById(R.id.mask_layer).getVisibility());
    }

    @Test
    public void aHeadPhotoFromTheCameraCanBeRetakenAndNothingIsUploaded() throws Exception {
        // The camera permission is granted beforehand so the take-photo option goes on to the
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        UserInfoEditActivity info = openMyInfo();
        info.findViewById(R.id.head_panel).performClick();
        Program.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "拍照")
                .performClick();
        // Runs posted main-looper work so the capture intent is started.
        shadowOf(Looper.getMainLooper()).idle();

        // the camera app writes the photo where it was asked to
        Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes a blank 120x90 JPEG where EXTRA_OUTPUT points, using its last path segment under
        // DCIM/Camera, as a camera app would.
        File shot = new File(LogPaths.getStorageRoot() + "/DCIM/Camera",
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // No result data is passed, as the photo comes through the file.
        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        // The crop screen receives the file path under the key BITMATSRC.
        assertEquals(shot.getPath(), crop.getStringExtra("BITMATSRC"));
        HeadPhotoActivity cropper = Robolectric.buildActivity(HeadPhotoActivity.class, crop).setup().get();
        TextView retake = (TextView) cropper.findViewById(R.id.btn_photo_preview_left);
        // In camera mode the left button reads 重拍, offering another shot.
        assertEquals("重拍", retake.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        retake.performClick();
        // Whatever result the crop screen set after the retake tap is delivered back.
        shadowOf(info).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        assertEquals(View.GONE, info.findViewById(R.id.mask_layer).getVisibility());
        // The head field stays an empty string, so nothing was uploaded.
        assertEquals("", backend.user("20230001").get("head").getAsString());
    }

    /** The publish screen's picture button, as a user reaches it from the home page's "more" popup. */
    private static SelectPhotoActivity pickerOfThePublishScreen(NoticePublishActivity[] publish) throws Exception {
        // Returns the picker and hands back the publish screen through the one-element array,
        // which the caller later inspects for the added images.
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        main.findViewById(R.id.main_title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_send_notice).performClick();
        publish[0] = Program.next(NoticePublishActivity.class);
        publish[0].findViewById(R.id.tool_btn_select_images).performClick();
        return Program.next(SelectPhotoActivity.class);
    }

    @Test
    public void thePickerStopsAtItsLimitAndShowsAnotherAlbum() throws Exception {
        for (int i = 0; i < 6; i++) {
            // Six photos with colours 0x101010 up to 0x606060, a different one for each i.
            photo("p" + i + ".png", 0x101010 * (i + 1));
        }
        NoticePublishActivity[] publish = new NoticePublishActivity[1];
        SelectPhotoActivity picker = pickerOfThePublishScreen(publish);
        TextView finish = (TextView) picker.findViewById(R.id.finish_select);
        // Positions 1 to 5 are the first five photos; the count of 7 includes the extra cell at
        // position 0.
        for (int i = 1; i <= 5; i++) {
            cell(picker, i, 7).performClick();
        }
        // The finish label shows selected over limit, here 5 of 5.
        assertEquals("完成(5/5)", finish.getText().toString());
        cell(picker, 6, 7).performClick();
        // A sixth pick is refused with a toast and the shared selection stays at five.
        assertEquals("最多只能选择5张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(5, WhistleApplication.getInstance2().appStateManagerRef.selectedImages.size());
        // Tapping a selected cell unticks it, so the label drops to 4 of 5.
        cell(picker, 5, 7).performClick();
        assertEquals("完成(4/5)", finish.getText().toString());

        // 相册 lists the folders; the one chosen fills the grid without the camera cell
        picker.rightView.performClick();
        Intent albums = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Records how many observers the shared state holds before the folder list adds its own.
        List<?> observers = WhistleApplication.getInstance2().appStateManagerRef.observers;
        int watching = observers.size();
        ActivityController<AlbumListActivity> listScreen = Robolectric.buildActivity(AlbumListActivity.class, albums).setup();
        AlbumListActivity list = listScreen.get();
        final ListView folders = (ListView) list.findViewById(R.id.album_list_listview);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows are expected: all photos and the Camera folder, each counting six.
                return folders.getChildCount() == 2;
            }
        });
        assertEquals(Arrays.asList("所有照片", "6张照片"), StartProgram.texts(folders.getChildAt(0)));
        assertEquals(Arrays.asList("Camera", "6张照片"), StartProgram.texts(folders.getChildAt(1)));
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        // The folder choice is delivered back to the picker by hand.
        shadowOf(picker).receiveResult(albums, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // the closed folder list no longer hears of album changes
        listScreen.pause().stop().destroy();
        // After destroy the observer count is back to the earlier number.
        assertEquals(watching, observers.size());
        // A folder's grid has no extra cell, so six photos give a count of 6; the call only waits
        // for the grid to refill.
        cell(picker, 5, 6);

        finish.performClick();
        assertTrue(picker.isFinishing());
        // The four picks made before switching folders reach the publish screen as four image
        // views.
        assertEquals(4, ((ViewGroup) publish[0].findViewById(R.id.notice_images)).getChildCount());
    }

    @Test
    public void thePagerShowsThePickedPhotosAndUntickingOneDropsIt() throws Exception {
        photo("a.png", 0xcc0000);
        photo("b.png", 0x00cc00);
        NoticePublishActivity[] publish = new NoticePublishActivity[1];
        SelectPhotoActivity picker = pickerOfThePublishScreen(publish);
        // Two photos give a count of 3; positions 1 and 2 pick both.
        cell(picker, 1, 3).performClick();
        cell(picker, 2, 3).performClick();

        picker.findViewById(R.id.preview_selected).performClick();
        Intent preview = shadowOf(picker).getNextStartedActivityForResult().intent;
        AlbumPreviewActivity pager = Robolectric.buildActivity(AlbumPreviewActivity.class, preview).setup().get();
        TextView position = (TextView) pager.findViewById(R.id.album_preview_text_position);
        // The pager opens on the first picked photo, shown as 1/2.
        assertEquals("1/2", position.getText().toString());
        ((ViewPager) pager.findViewById(R.id.album_preview_pager)).setCurrentItem(1);
        assertEquals("2/2", position.getText().toString());
        // The right button unticks the photo on screen, the second one, so only one pick reaches
        // the publish screen.
        pager.rightView.performClick();
        pager.onBackPressed();
        shadowOf(picker).receiveResult(preview, shadowOf(pager).getResultCode(), null);

        picker.findViewById(R.id.finish_select).performClick();
        assertEquals(1, ((ViewGroup) publish[0].findViewById(R.id.notice_images)).getChildCount());
    }

    /** Waits until the screen shows the text, then taps the row holding it. */
    private static void tap(final View screen, final String text) throws Exception {
        try {
            Program.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Program.find(screen, text) != null;
                }
            });
        } catch (AssertionError e) {
            // waitUntil signals a timeout with an AssertionError; it is replaced by one listing
            // the texts on screen.
            throw new AssertionError(text + " not in " + StartProgram.texts(screen));
        }
        View row = Program.find(screen, text);
        // The matched view is often not itself clickable, so the loop climbs to the nearest
        // clickable ancestor.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    @Test
    public void aColleaguesHeadGrowsToTheScreenAsALetterAvatarAndShrinksAwayOnATap() throws Exception {
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        main.findViewById(R.id.main_title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_start_contacts).performClick();
        View contacts = Program.next(ContactsActivity.class).findViewById(android.R.id.content);
        // Opens the department group first, then the colleague inside it.
        tap(contacts, "教务处");
        tap(contacts, "王老师");
        UserDetailInfoActivity card = Program.next(UserDetailInfoActivity.class);
        card.findViewById(R.id.card_personal_head).performClick();

        HeadPreviewActivity preview = Program.next(HeadPreviewActivity.class);
        ImageView head = (ImageView) preview.findViewById(R.id.tiv_head_preview);
        // One second of idle lets the grow animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int screenWidth = preview.getResources().getDisplayMetrics().widthPixels;
        // The head grows to the full screen width, and its bitmap is drawn at that width too.
        assertEquals(screenWidth, head.getLayoutParams().width);
        Bitmap avatar = ((BitmapDrawable) head.getDrawable()).getBitmap();
        assertEquals(screenWidth, avatar.getWidth());
        // Compares the full ARGB value that getPixel returns at (1,1) with the expected avatar
        // colour.
        assertEquals(0xfff27398, avatar.getPixel(1, 1));

        head.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tap shrinks the head to zero width and then closes the screen.
        assertEquals(0, head.getLayoutParams().width);
        assertTrue(preview.isFinishing());
    }

    /** A picture put on the stand-in as the app uploads one; its URL. */
    private String uploaded(String name) throws Exception {
        // Posts a multipart body with boundary part and a single file field, as the app's upload
        // does.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/upload").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The part content is a blank 80x60 PNG written straight into the request stream.
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", out);
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The JSON reply gives the stored picture's URL in file_url.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .get("file_url").getAsString();
        }
    }

    /** A finger on the view for the time given, then lifted. */
    private static void touch(View view, long millis) {
        // Down and up share one downTime at (20,20); the idle between them sets the press length,
        // so 1000 ms acts as a long press and 50 ms as a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
        // A further second lets work posted after the touch, such as a popup or finish, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aWebPagesPicturesOpenInThePagerWhereALongPressOffersSavingAndATapCloses() throws Exception {
        String first = uploaded("a.png");
        String second = uploaded("b.png");
        // The second app entry is pointed at the first uploaded picture, so tapping it opens the
        // in-app browser on that URL.
        backend.state().getAsJsonArray("apps").get(1).getAsJsonObject().addProperty("url", first);
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        tap(main.findViewById(R.id.lv_main), "成绩查询");
        InnerBrowser browser = Program.next(InnerBrowser.class);
        ((BrowserProxy) shadowOf((WebView) browser.findViewById(R.id.webview_player))
                .getJavascriptInterface("__nativeWhistleProxy")).issueCommand("1", "previewImage",
                "{\"current\": \"" + second + "\", \"urls\": [\"" + first + "\", \"" + second + "\"]}");

        // A previewImage command with current set to the second URL opens the pager at index 1,
        // shown as 2/2.
        AlbumPreviewActivity pager = Program.next(AlbumPreviewActivity.class);
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.album_preview_text_position)).getText().toString());
        final ViewPager pages = (ViewPager) pager.findViewById(R.id.album_preview_pager);
        assertEquals(1, pages.getCurrentItem());
        final ImageView[] shown = new ImageView[1];
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pages.getChildCount(); i++) {
                    ImageView page = (ImageView) pages.getChildAt(i);
                    // The page on screen is the child whose left edge equals the pager's scroll
                    // offset; a BitmapDrawable shows its picture has loaded.
                    if (page.getLeft() == pages.getScrollX() && page.getDrawable() instanceof BitmapDrawable) {
                        shown[0] = page;
                    }
                }
                return shown[0] != null;
            }
        });

        // A long press offers saving the picture; cancel closes that popup.
        touch(shown[0], 1000);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(StartProgram.texts(popup).toString(), StartProgram.texts(popup).contains("保存图片"));
        Program.find(popup, "取消").performClick();

        // A short tap closes the pager.
        touch(shown[0], 50);
        assertTrue(pager.isFinishing());
    }
}
