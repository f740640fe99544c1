/*
 * Tests the profile screen opened from main's drawer. Its labels follow UserSession; the sex
 * picker writes to the server only when the value changes; the nickname editor trims input,
 * refuses blank, unchanged and over-long names, and returns the updated UserInfo. openProfile
 * creates the server user kept in user, which each test checks the saved values against.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.EditNicknameActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.UserProfileActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import backend.Accounts;
import unnamed.FormViewBinding;
import unnamed.UserSession;
import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AccountsTestBase {

    /**
     * Server-side user of the current test, set by openProfile.
     */
    private Accounts.User user;

    /** Signed in, from the app's start to the drawer's profile row. */
    private UserProfileActivity openProfile() {
        user = server.accounts.createUser();
        user.mobile = "13411112222";
        user.nickname = "Ann";
        // Sex 2 is shown with the label checked in the first test; tvMale picks 1.
        user.sex = 2;
        storeLogin(user);
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        MainActivity main = (MainActivity) open(MainActivity.class);
        // Waiting for the drawer's nickname ensures user info has loaded before the profile opens.
        assertTrue(waitUntil(() -> "Ann".equals(main.binding.drawerSection.nicknameText.getText().toString())));
        main.binding.drawerSection.profileRow.performClick();
        return (UserProfileActivity) open(UserProfileActivity.class);
    }

    @Test
    public void profileShowsUserAndFollowsSession() {
        UserProfileActivity profile = openProfile();
        assertEquals("Ann", profile.binding.nicknameText.getText().toString());
        // Sex 2 displays as 女.
        assertEquals("女", profile.binding.sexText.getText().toString());

        // Changing the nickname in UserSession must update the open screen without reopening it.
        UserSession.getInstance().updateNickname("Bea");
        assertEquals("Bea", profile.binding.nicknameText.getText().toString());
    }

    @Test
    public void sexChangeUpdatesServerAndLabelAndSkipsUnchanged() {
        UserProfileActivity profile = openProfile();
        profile.binding.sexLayout.performClick();
        profile.dialog.findViewById(ViewIds.tvMale).performClick();
        // The label changes once the server call returns, so the test waits for it.
        assertTrue(waitUntil(() -> "男".equals(profile.binding.sexText.getText().toString())));
        assertEquals(1, user.sex);
        assertEquals(1, UserSession.getInstance().getUserInfo().getSex());

        // Picking the same again sends nothing: the server's value stays as it is.
        user.sex = 0;
        // The app still holds 1 while the server holds 0, so any request sending 1 would show on
        // the server.
        profile.binding.sexLayout.performClick();
        profile.dialog.findViewById(ViewIds.tvMale).performClick();
        // The condition never holds, so the full wait runs out, giving any request time to land
        // before the check.
        waitUntil(() -> false);
        assertEquals(0, user.sex);
    }

    @Test
    public void nicknameEditSavesAndReturnsUser() {
        UserProfileActivity profile = openProfile();
        profile.binding.nicknameLayout.performClick();
        EditNicknameActivity edit = (EditNicknameActivity) open(EditNicknameActivity.class);
        FormViewBinding binding = (FormViewBinding) edit.binding;
        // The counter shows the current name's length against the 10-character limit: 3 for Ann.
        assertEquals("3/10", binding.tvStatus.getText().toString());

        // Blank, unchanged and eleven-character names are each refused and the server keeps Ann;
        // only the over-long one's toast is checked.
        binding.etId.setText("  ");
        binding.tvTitle.performClick();
        binding.etId.setText("Ann");
        binding.tvTitle.performClick();
        binding.etId.setText("ElevenChars");
        binding.tvTitle.performClick();
        assertToast("昵称不能超过10个字符");
        assertEquals("Ann", user.nickname);

        binding.etId.setText(" Cleo ");
        // The counter counts the untrimmed text, 6 for " Cleo ", while the saved name is trimmed
        // to the 4 characters of Cleo.
        assertEquals("6/10", binding.tvStatus.getText().toString());
        binding.tvTitle.performClick();
        assertTrue(waitUntil(edit::isFinishing));
        assertEquals("Cleo", user.nickname);
        assertEquals("Cleo", profile.binding.nicknameText.getText().toString());
        // The editor returns RESULT_OK with the user info as Gson JSON under "userInfo".
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Cleo", new Gson().fromJson(result.getStringExtra("userInfo"), UserInfo.class).getNickname());
    }
}
