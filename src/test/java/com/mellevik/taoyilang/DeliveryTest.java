/*
 * Exercises the courier's delivery screens: the day's parcel list, a parcel's detail, the success
 * and failure buttons, and the failure report with up to three pictures picked, uploaded and
 * submitted. A @Before step writes three small solid-colour PNG files into the public pictures
 * folder, where the image picker lists them. pick drives that picker and passes its result back to
 * the form. Backend state such as parcels, images and each parcel's status, errorDes and pictures
 * is read by reflection under the backend's monitor, and submit checks that a report reached
 * parcel 3.
 */
package com.mellevik.taoyilang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.mellevik.taoyilang.activity.BigImageActivity;
import com.mellevik.taoyilang.activity.CourierMainActivity;
import com.mellevik.taoyilang.activity.DeliveryFailActivity;
import com.mellevik.taoyilang.activity.DeliveryFailDetailActivity;
import com.mellevik.taoyilang.activity.DeliveryIngDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class DeliveryTest extends AppTest {
    @Before
    public void pictures() throws IOException {
        // Runs before every test and rewrites the files, so a test that emptied them can call it
        // again to restore them.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        int[] colours = {Color.YELLOW, Color.BLUE, Color.GREEN};
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
                // Each picture is an 8 by 8 bitmap filled with one colour, so the three files
                // differ in content.
                Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                picture.eraseColor(colours[i]);
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static <T> T field(Object o, String name) {
        // Reads under the backend's monitor, the same lock some tests hold to keep the backend
        // from answering.
        synchronized (backend) {
            return ReflectionHelpers.getField(o, name);
        }
    }

    private static Object parcel(int id) {
        return ((Map<?, ?>) field(backend, "parcels")).get(id);
    }

    private static Map<?, ?> images() {
        return field(backend, "images");
    }

    private static View row(ListView lv, int position) {
        // Passing no convertView builds a fresh row each time, regardless of which rows the
        // ListView has laid out.
        return lv.getAdapter().getView(position, null, lv);
    }

    /** Today's parcels, newest first: SF (id 3), ZT, YT, then YD (id 4, failed). */
    private static ListView deliveries(CourierMainActivity main) {
        ListView lv = main.getSupportFragmentManager().findFragmentByTag("tag0").getView().findViewById(R.id.lv_delivery);
        waitFor(() -> lv.getAdapter().getCount() == 4);
        return lv;
    }

    private static ListView open(int position, int events) {
        CourierMainActivity main = login(COURIER, CourierMainActivity.class);
        deliveries(main).performItemClick(null, position, position);
        ListView lv = next(main, DeliveryIngDetailActivity.class).findViewById(R.id.lv_delivery_info);
        // The first row is the parcel itself and each following row is one event, hence events + 1
        // rows; the SF parcel at position 0 has 2 events.
        waitFor(() -> lv.getAdapter().getCount() == events + 1);
        return lv;
    }

    private static DeliveryFailDetailActivity failForm() {
        // Opens the SF parcel, id 3, and presses its failure button, so every report in these
        // tests lands on parcel 3.
        ListView lv = open(0, 2);
        row(lv, 0).findViewById(R.id.tv_fail).performClick();
        return next((DeliveryIngDetailActivity) lv.getContext(), DeliveryFailDetailActivity.class);
    }

    /** Opens the picker from the add tile, ticks its first pictures and hands the result back. */
    private static void pick(DeliveryFailDetailActivity form, int count) {
        GridView grid = form.findViewById(R.id.gridView);
        // The grid's last tile is the add tile.
        int tile = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, tile, tile);
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        // Clearing the recorded start lets later checks that no picker opened see null.
        shadowOf(form).clearNextStartedActivities();
        assertEquals(ImageGridActivity.class.getName(), request.getComponent().getClassName());
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, request).setup().get();
        // The picker's views are reached by child index: the root's second child is the picture
        // grid, and the third child of its first child confirms the choice.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView pictures = (GridView) root.getChildAt(1);
        for (int i = 0; i < count; i++) {
            pictures.performItemClick(null, i, i);
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // Hands the picker's result code and intent to the form as if the picker had finished.
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void waitUploaded(DeliveryFailDetailActivity form, int count) {
        // listImageUrl grows by one for each finished upload, so its size counts the pictures the
        // backend accepted.
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(form, "listImageUrl")).size() == count);
    }

    private static String[] submit(DeliveryFailDetailActivity form, String reason) {
        ((TextView) form.findViewById(R.id.et_express)).setText(reason);
        form.findViewById(R.id.tv_issue).performClick();
        waitForToast("提交成功");
        next(form, CourierMainActivity.class);
        // Status 2 and the typed reason on parcel 3 show the report reached the backend. The
        // stored pictures array is returned for the caller's checks.
        assertEquals(2, (int) field(parcel(3), "status"));
        assertEquals(reason, field(parcel(3), "errorDes"));
        return field(parcel(3), "pictures");
    }

    @Test
    public void successMarksTheParcelDelivered() {
        ListView lv = open(0, 2);
        assertEquals("SF3000000003", text(row(lv, 0), R.id.tv_number));
        assertEquals("派件中", text(row(lv, 1), R.id.tv_delivery_info));
        // An ongoing event row keeps its detail link hidden.
        assertNotEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.tv_check_detail).getVisibility());
        row(lv, 0).findViewById(R.id.tv_success).performClick();
        waitForToast("快递派送成功,努力总会有收获!");
        // After success the app returns to the main screen. Parcel 3 then has status 3, and its
        // row, still first, reads 派件成功.
        ListView list = deliveries(next((DeliveryIngDetailActivity) lv.getContext(), CourierMainActivity.class));
        assertEquals(3, (int) field(parcel(3), "status"));
        assertEquals("派件成功", text(row(list, 0), R.id.tv_status));
    }

    @Test
    public void failureReportUploadsEveryPickedPicture() {
        DeliveryFailDetailActivity form = failForm();
        // Counts the images the backend already holds, so the check below sees exactly two new
        // uploads.
        int before = images().size();
        pick(form, 2);
        waitUploaded(form, 2);
        assertEquals(before + 2, images().size());
        GridView grid = form.findViewById(R.id.gridView);
        // Waits until Glide has loaded the second picture into its tile.
        waitFor(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.item_grida_image)).getDrawable() instanceof GlideBitmapDrawable);
        // Submitting with no reason is refused locally and leaves parcel 3 at status 1.
        form.findViewById(R.id.tv_issue).performClick();
        assertEquals("请输入内容，再提交", ShadowToast.getTextOfLatestToast());
        assertEquals(1, (int) field(parcel(3), "status"));
        String[] sent = submit(form, "收件人不在家");
        // Both slots hold keys of stored images and differ from each other. The third slot stays
        // empty because only two pictures were picked.
        assertTrue(images().containsKey(sent[0]) && images().containsKey(sent[1]));
        assertNotEquals(sent[0], sent[1]);
        assertNull(sent[2]);
    }

    @Test
    public void pictureGridStopsAtThreeAndARemovedPictureIsNotSent() throws IOException {
        DeliveryFailDetailActivity form = failForm();
        GridView grid = form.findViewById(R.id.gridView);
        pick(form, 2);
        waitUploaded(form, 2);
        // Two pictures plus the add tile make three tiles.
        assertEquals(3, grid.getAdapter().getCount());
        pick(form, 2);
        // With one slot left, picking two more takes only one and shows the limit toast. The grid
        // then holds three pictures and no add tile.
        assertEquals("最多选择1张", ShadowToast.getTextOfLatestToast());
        waitUploaded(form, 3);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_delete).getVisibility());
        // A click on a picture tile opens no picker.
        grid.performItemClick(null, 2, 2);
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        // Removing the first picture brings the add tile back at position 2, where no delete mark
        // shows.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_delete).performClick();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_delete).getVisibility());
        String[] sent = submit(form, "地址不详");
        for (int i = 0; i < 2; i++) {
            // The grid's items are file paths. The bytes the backend stored for each sent key must
            // match the file in the same position.
            byte[] picked = Files.readAllBytes(Paths.get((String) grid.getAdapter().getItem(i)));
            assertArrayEquals(picked, field(images().get(sent[i]), "bytes"));
        }
        assertNull(sent[2]);
    }

    @Test
    public void aPictureRemovedAfterItsUploadFailedOrBeforeItEndsIsNotSent() throws IOException {
        DeliveryFailDetailActivity form = failForm();
        GridView grid = form.findViewById(R.id.gridView);
        pick(form, 1);
        waitUploaded(form, 1);
        // After the first upload every picture file is emptied, so the next pick uploads an empty
        // file and gets a refusal toast.
        for (File picture : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()) {
            new FileOutputStream(picture).close(); // an empty picture, which the stand-in refuses
        }
        pick(form, 1);
        waitForToast("没有收到图片");
        // The refused picture at position 1 is removed, then pictures() writes the files back.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_delete).performClick();
        pictures();
        int before = images().size();
        synchronized (backend) { // the stand-in takes this upload only once its picture is removed
            // While the lock is held the backend cannot take the new upload, so the picture is
            // removed before its upload ends.
            pick(form, 1);
            grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_delete).performClick();
        }
        // The late upload still lands in images. The one-second pause lets any reaction to its
        // answer run before the grid is checked.
        waitFor(() -> images().size() == before + 1);
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        // One picture plus the add tile remain, and only that picture is sent.
        assertEquals(2, grid.getAdapter().getCount());
        String[] sent = submit(form, "电话无人接听");
        assertTrue(images().containsKey(sent[0]));
        assertNull(sent[1]);
    }

    @Test
    public void failedParcelShowsItsReasonAndPictures() {
        // Position 3 is the failed YD parcel, with three events.
        ListView lv = open(3, 3);
        // A failed parcel shows no success and failure buttons.
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.rl_success_fail).getVisibility());
        row(lv, 1).findViewById(R.id.tv_check_detail).performClick();
        DeliveryFailActivity fail = next((DeliveryIngDetailActivity) lv.getContext(), DeliveryFailActivity.class);
        GridView grid = fail.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("收件人电话无法接通", ((TextView) fail.findViewById(R.id.tv_express)).getText().toString());
        grid.performItemClick(null, 0, 0);
        // Tapping the one picture opens BigImageActivity with the picture's stored path as imgUrl.
        assertEquals("/taoyilang1/fail-4.png", next(fail, BigImageActivity.class).getIntent().getStringExtra("imgUrl"));
    }

    @Test
    public void listBadgesFollowEachRowsStatus() {
        ListView lv = deliveries(login(COURIER, CourierMainActivity.class));
        View row = row(lv, 3);
        TextView badge = row.findViewById(R.id.tv_status);
        assertEquals("派件失败", badge.getText().toString());
        assertEquals(Color.parseColor("#f03131"), badge.getCurrentTextColor());
        // Rebinding the failed row's view to the ongoing parcel at position 0 must overwrite both
        // the text and the red colour, as happens when the ListView recycles rows.
        lv.getAdapter().getView(0, row, lv);
        assertEquals("派件中", badge.getText().toString());
        assertEquals(Color.parseColor("#808080"), badge.getCurrentTextColor());
    }
}
