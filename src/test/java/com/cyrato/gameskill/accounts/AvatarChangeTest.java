/*
 * Tests changing the avatar from the profile screen against the local backend server. A logged-in
 * user opens the profile from the main screen's drawer and picks a gallery image. The tests check
 * the upload, and what happens when the server is down.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import backend.Accounts;
import unnamed.UserSession;
import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class AvatarChangeTest extends AccountsTestBase {

    private Accounts.User user;

    private UserProfileActivity openProfile() {
        // A new backend user with a phone number and nickname, stored as the app's login, so the
        // launcher goes to the main screen instead of the login screen.
        user = server.accounts.createUser();
        user.mobile = "13411112222";
        user.nickname = "Ann";
        storeLogin(user);
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        MainActivity main = (MainActivity) open(MainActivity.class);
        // The nickname is filled in asynchronously, so the test waits for "Ann" before opening the
        // profile.
        assertTrue(waitUntil(() -> "Ann".equals(main.binding.drawerSection.nicknameText.getText().toString())));
        main.binding.drawerSection.profileRow.performClick();
        return (UserProfileActivity) open(UserProfileActivity.class);
    }

    /** Picks a 1200x800 image in the gallery, as the gallery app answers: a media URI in the result. */
    private void pickFromGallery(UserProfileActivity profile) throws Exception {
        profile.binding.avatarLayout.performClick();
        profile.dialog.findViewById(ViewIds.tvGallery).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result names a MediaStore image URI whose content is a blank 1200x800 PNG registered
        // with the shadow content resolver.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivering the result runs the activity's result handling, as the gallery app's answer
        // would.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The cropped square is previewed at once.
        assertEquals(800, profile.binding.avatarImage.getDrawable().getIntrinsicWidth());
        assertEquals(800, profile.binding.avatarImage.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void galleryPickUploadsSquareJpegAndSavesAvatar() throws Exception {
        UserProfileActivity profile = openProfile();
        pickFromGallery(profile);
        assertToast("头像修改成功");
        // The saved avatar is a URL on the test server, and the session's user info now carries
        // it.
        assertTrue(user.avatar.startsWith(server.url()));
        assertEquals(user.avatar, UserSession.getInstance().getUserInfo().getAvatar());
        try (InputStream in = new URL(user.avatar).openStream()) {
            byte[] bytes = in.readAllBytes();
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the upload was re-encoded as JPEG;
            // the 1200x800 image was cropped to 800x800, the length of its shorter side.
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
            BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(bytes));
            assertEquals(800, uploaded.getWidth());
            assertEquals(800, uploaded.getHeight());
        }
    }

    @Test
    public void uploadFailureShowsToastAndKeepsAvatar() throws Exception {
        UserProfileActivity profile = openProfile();
        // Stopping the server before the pick makes the upload fail.
        server.stop();
        pickFromGallery(profile);
        assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("头像上传失败")));
        // The backend user's avatar stays unset after the failure.
        assertNull(user.avatar);
    }
}
