/*
 * Shows the user's profile (avatar, nickname, sex) and lets the user change each field. The
 * profile arrives as JSON in the intent. A cached session copy replaces it when one exists, and a
 * session listener keeps it current; the listener is added in bindListeners and removed in
 * onDestroy. An avatar change runs from a gallery pick or a camera capture through
 * onActivityResult, a square JPEG crop, a multipart upload, and then a profile update with the
 * returned URL. A sex change goes straight to the profile update, while nickname editing is handed
 * to EditNicknameActivity. Network results are observed on the main thread and tracked in one
 * CompositeDisposable that is cleared on destroy.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.data.model.vo.UpdateUserRequest;
import com.cyrato.gameskill.http.model.BaseResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import unnamed.ActivityUserProfileBinding;
import unnamed.ApiClient;
import unnamed.BaseActivity;
import unnamed.LayoutIds;
import unnamed.LoginApi;
import unnamed.Navigator;
import unnamed.PermissionUtils;
import unnamed.ResourceIds;
import unnamed.StyleIds;
import unnamed.ToastUtil;
import unnamed.UserSession;
import unnamed.ViewIds;

public class UserProfileActivity extends BaseActivity<ActivityUserProfileBinding> {

    /**
     * Profile being shown and edited. It is set from the intent JSON, then replaced by the session
     * copy or by listener updates. Every update request reads it, so fields not being changed are
     * sent with their current values.
     */
    public UserInfo userInfo;

    /**
     * Holds every network subscription started here; it is cleared in onDestroy so no response
     * callback touches views after the activity is gone.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public final LoginApi api = ApiClient.getInstance().create(LoginApi.class);

    /**
     * Content URI of the file the camera app writes into. It has to outlive the camera round trip,
     * so onSaveInstanceState saves it and initView restores it before onActivityResult reads it
     * for request code 3.
     */
    public Uri cameraImageUri;

    /**
     * Shared by the avatar and sex pickers, so only the most recently shown dialog is tracked and
     * dismissed.
     */
    public androidx.appcompat.app.AlertDialog dialog;
    /** One listener object, so the one added in bindListeners is the one removed in onDestroy. */
    public final UserSession.UserInfoListener userInfoListener = this::onUserInfoChanged;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityUserProfile;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The camera URI is restored first: if the activity was recreated while the camera app was
        // open, the capture result arrives afterwards and needs it.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        }
        // Order matters: renderUserInfo needs userInfo loaded and returns early if loading failed,
        // while listeners are bound either way.
        loadUserInfoFromIntent();
        renderUserInfo();
        bindListeners();
    }

    private void loadUserInfoFromIntent() {
        String userInfoJson = getIntent().getStringExtra("userInfo");
        // For a missing or empty extra the screen shows a toast and closes; userInfo stays null,
        // so renderUserInfo draws nothing.
        if (userInfoJson == null || userInfoJson.isEmpty()) {
            ToastUtil.show("用户信息为空");
            Navigator.getInstance().finishCurrent();
            return;
        }
        userInfo = new Gson().fromJson(userInfoJson, UserInfo.class);
    }

    private void bindListeners() {
        binding.backButton.setOnClickListener(v -> Navigator.getInstance().finishCurrent());
        binding.avatarLayout.setOnClickListener(this::onAvatarClicked);
        binding.nicknameLayout.setOnClickListener(this::onNicknameClicked);
        binding.sexLayout.setOnClickListener(this::onSexClicked);
        UserSession.getInstance().addListener(userInfoListener);
    }

    private void renderUserInfo() {
        if (userInfo == null) {
            return;
        }
        // A session copy, when present, replaces the one passed in the intent before anything is
        // drawn.
        UserInfo cachedUserInfo = UserSession.getInstance().getUserInfo();
        if (cachedUserInfo != null) {
            userInfo = cachedUserInfo;
        }
        // A null or empty avatar shows the default image; otherwise Glide loads the URL with the
        // default as placeholder.
        if (userInfo.getAvatar() != null && !userInfo.getAvatar().isEmpty()) {
            com.bumptech.glide.Glide.with(this)
                    .load(userInfo.getAvatar())
                    .placeholder(ResourceIds.defaultAvatar)
                    .into(binding.avatarImage);
        } else {
            binding.avatarImage.setImageResource(ResourceIds.defaultAvatar);
        }
        if (userInfo.getNickname() != null && !userInfo.getNickname().isEmpty()) {
            binding.nicknameText.setText(userInfo.getNickname());
        } else {
            binding.nicknameText.setText("未设置");
        }
        binding.sexText.setText(getSexLabel(userInfo.getSex()));
    }

    private void onAvatarClicked(View view) {
        showAvatarDialog();
    }

    /**
     * The current profile is passed as JSON under the same key this screen reads. The screen is
     * started with startActivity, so any change reaches this activity only through
     * onUserInfoChanged.
     */
    private void onNicknameClicked(View view) {
        Intent intent =
                new Intent(
                        this,
                        EditNicknameActivity.class);
        intent.putExtra(
                "userInfo",
                new Gson().toJson(userInfo));
        startActivity(intent);
    }

    private void onSexClicked(View view) {
        showSexDialog();
    }

    /**
     * Session callback, ignored once the activity is finishing or destroyed, or when binding or
     * the new info is null.
     */
    private void onUserInfoChanged(
            UserInfo newUserInfo) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (binding == null || newUserInfo == null) {
            return;
        }
        userInfo = newUserInfo;
        // Only a null nickname falls back to the placeholder here; an empty one is shown as empty
        // text. A null or empty avatar leaves the current image unchanged.
        binding.nicknameText.setText(
                userInfo.getNickname() != null
                        ? userInfo.getNickname()
                        : "未设置");
        binding.sexText.setText(getSexLabel(userInfo.getSex()));
        if (userInfo.getAvatar() != null
                && !userInfo.getAvatar().isEmpty()) {
            com.bumptech.glide.Glide.with(this)
                    .load(userInfo.getAvatar())
                    .placeholder(ResourceIds.defaultAvatar)
                    .into(binding.avatarImage);
        }
    }

    /**
     * Creates a JPEG file in the app's external Pictures dir for the camera to write into. The
     * timestamp prefix plus the digits createTempFile adds keep names unique. It returns null on
     * failure, and launchCamera then starts nothing.
     */
    public final File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dismisses and forgets the tracked dialog; a dialog that is not showing stays referenced.
     */
    public final void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The value is cast to int before the switch. 1 and 2 get their own labels, while 0 and any
     * other value such as 7 get the default label. A long like 4294967297 wraps to 1 in the cast.
     */
    public final String getSexLabel(long sex) {
        switch ((int) sex) {
            case 1:
                return "男";
            case 2:
                return "女";
            case 0:
            default:
                return "保密";
        }
    }

    public final void onPickFromGalleryClicked(View v) {
        dismissDialog();
        pickImageFromGallery();
    }

    public final void onTakePhotoClicked(View v) {
        dismissDialog();
        launchCamera();
    }

    public final void onCancelAvatarDialog(View v) {
        dismissDialog();
    }

    /**
     * Each sex choice closes the dialog and sends a request only if the value differs from the
     * current one, so picking the same option again makes no network call.
     */
    public final void onSelectSecret(View v) {
        dismissDialog();
        if (userInfo.getSex() != 0) {
            updateSex(0);
        }
    }

    public final void onSelectMale(View v) {
        dismissDialog();
        if (userInfo.getSex() != 1) {
            updateSex(1);
        }
    }

    public final void onSelectFemale(View v) {
        dismissDialog();
        if (userInfo.getSex() != 2) {
            updateSex(2);
        }
    }

    public final void onCancelSexDialog(View v) {
        dismissDialog();
    }

    /**
     * Positive-button handler of the rationale dialog; the package: URI opens this app's own
     * details page in system settings.
     */
    public final void openAppSettings(
            DialogInterface dialogInterface,
            int which) {
        dialogInterface.dismiss();
        Intent intent =
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(
                Uri.parse(
                        "package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Callback from the permission request made in launchCamera. On a grant it re-enters
     * launchCamera, which now passes the permission check. A permanent denial also offers the
     * settings shortcut, since the system will not prompt again.
     */
    public final void onCameraPermissionResult(
            boolean granted,
            boolean permanentlyDenied) {
        if (granted) {
            launchCamera();
            return;
        }
        ToastUtil.show("请授予相机权限");
        if (permanentlyDenied) {
            showPermissionRationale();
        }
    }

    /**
     * Last step of the avatar flow. On success the new URL is stored locally and pushed to the
     * session; on failure the server message, or a default, is shown.
     */
    public final void onAvatarUploaded(
            String avatarUrl,
            BaseResponse<Boolean> courseResource) {
        if (courseResource.isSuccess()) {
            userInfo.setAvatar(avatarUrl);
            UserSession.getInstance().updateAvatar(avatarUrl);
            ToastUtil.show("头像修改成功");
            return;
        }
        String message = courseResource.getMessage();
        ToastUtil.show(message != null ? message : "头像保存失败");
    }

    /**
     * On success this updates the local copy, the label and the session in that order; the picker
     * dialog was already closed before the request.
     */
    public final void onSexUpdated(
            int sex,
            BaseResponse<Boolean> courseResource) {
        if (courseResource.isSuccess()) {
            userInfo.setSex(sex);
            binding.sexText.setText(getSexLabel(sex));
            UserSession.getInstance().updateSex(sex);
            return;
        }
        ToastUtil.show(courseResource.getMessage());
    }

    /**
     * The upload response data is the hosted image URL. Only a successful, non-blank value goes on
     * to updateNickname, trimmed first, so a value with surrounding spaces is sent without them.
     */
    public final void onAvatarUploadResult(
            BaseResponse<String> courseResource) {
        if (courseResource.isSuccess()
                && courseResource.getData() != null
                && !courseResource.getData().trim().isEmpty()) {
            updateNickname(
                    courseResource.getData().trim());
            return;
        }
        String message = courseResource.getMessage();
        ToastUtil.show(
                message != null
                        ? message
                        : "头像上传失败");
    }

    // Center-crops the picked image to a square and re-encodes it as JPEG in the cache dir.
    public final File cropToSquareJpeg(Uri sourceUri) {
        // Milliseconds in the name keep successive crops from overwriting each other in the cache
        // dir.
        File outputFile = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        // A null stream or an undecodable image returns null, which uploadAvatar reports as an
        // unreadable image.
        try (InputStream inputStream = getContentResolver().openInputStream(sourceUri)) {
            if (inputStream == null) {
                return null;
            }
            Bitmap original = BitmapFactory.decodeStream(inputStream);
            if (original == null) {
                return null;
            }
            // Center crop example: for 1200x800, size is 800, left is (1200-800)/2 = 200 and top
            // is 0, keeping the middle 800x800.
            int size = Math.min(original.getWidth(), original.getHeight());
            int left = (original.getWidth() - size) / 2;
            int top = (original.getHeight() - size) / 2;
            Bitmap cropped = Bitmap.createBitmap(original, left, top, size, size);
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                // The crop is encoded as JPEG at quality 90; a failed compress deletes the partial
                // file and returns null.
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    outputFile.delete();
                    return null;
                }
            } finally {
                // createBitmap can return the source itself when the crop covers the whole image,
                // as with an already square input. So the cropped bitmap is recycled only when it
                // is a separate object.
                if (cropped != original) {
                    cropped.recycle();
                }
                original.recycle();
            }
            return outputFile;
        } catch (Exception exception) {
            outputFile.delete();
            return null;
        }
    }

    public final void pickImageFromGallery() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Request code 2 marks a gallery pick in onActivityResult.
        startActivityForResult(intent, 2);
    }

    public final void showAvatarDialog() {
        View view =
                LayoutInflater.from(this)
                        .inflate(
                                LayoutIds.dialogAvatarPicker,
                                null);
        TextView btnGallery = view.findViewById(ViewIds.tvGallery);
        TextView btnCamera = view.findViewById(ViewIds.tvCamera);
        TextView btnCancel = view.findViewById(ViewIds.tvCancel);
        btnGallery.setOnClickListener(this::onPickFromGalleryClicked);
        btnCamera.setOnClickListener(this::onTakePhotoClicked);
        btnCancel.setOnClickListener(this::onCancelAvatarDialog);
        // Stored in the shared field so the option handlers and onDestroy can dismiss it.
        dialog =
                new androidx.appcompat.app.AlertDialog.Builder(
                        this,
                        StyleIds.bottomDialog)
                        .setView(view)
                        .create();

        dialog.show();
        // Window attributes are changed after show() to make the dialog full-width, content-high
        // and pinned to the bottom; the transparent background leaves only the inflated layout
        // visible.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams
                    params =
                    dialog.getWindow().getAttributes();
            params.width =
                    WindowManager.LayoutParams.MATCH_PARENT;
            params.height =
                    WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Built the same way as the avatar picker, with four options wired to the sex handlers.
     */
    public final void showSexDialog() {
        View view =
                LayoutInflater.from(this)
                        .inflate(
                                LayoutIds.dialogSexPicker,
                                null);
        TextView btnSecret = view.findViewById(ViewIds.tvSecret);
        TextView btnMale = view.findViewById(ViewIds.tvMale);
        TextView btnFemale = view.findViewById(ViewIds.tvFemale);
        TextView btnCancel = view.findViewById(ViewIds.tvCancel);
        btnSecret.setOnClickListener(this::onSelectSecret);
        btnMale.setOnClickListener(this::onSelectMale);
        btnFemale.setOnClickListener(this::onSelectFemale);
        btnCancel.setOnClickListener(this::onCancelSexDialog);
        dialog =
                new androidx.appcompat.app.AlertDialog.Builder(
                        this,
                        StyleIds.bottomDialog)
                        .setView(view)
                        .create();

        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams
                    params =
                    dialog.getWindow().getAttributes();
            params.width =
                    WindowManager.LayoutParams.MATCH_PARENT;
            params.height =
                    WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public final void showPermissionRationale() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("需要相机权限")
                .setMessage("拍照需要相机权限，请前往设置开启")
                .setPositiveButton("去设置", this::openAppSettings)
                .setNegativeButton("取消", null)
                .show();
    }

    public final void launchCamera() {
        // Without permission this asks first and returns; onCameraPermissionResult calls back into
        // this method once permission is granted.
        if (!PermissionUtils.hasCameraPermission(this)) {
            PermissionUtils.requestCameraPermission(this,
                    this::onCameraPermissionResult);
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no camera app can handle the intent or the file cannot be created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = createImageFile();
            if (photoFile != null) {
                // The FileProvider authority is the package name plus .fileprovider; the grant
                // flags let the camera app write to this URI.
                cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Request code 3 marks a camera capture; its image is read from cameraImageUri,
                // not from the result intent.
                startActivityForResult(takePictureIntent, 3);
            }
        }
    }

    /**
     * Saves the uploaded avatar URL to the profile, resending the current nickname and sex
     * unchanged; the response goes to onAvatarUploaded.
     */
    public final void updateNickname(String avatarUrl) {
        Disposable disposable = api.updateUserInfo(new UpdateUserRequest(avatarUrl, userInfo.getNickname(), userInfo.getSex()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(courseResource -> onAvatarUploaded(avatarUrl, courseResource),
                        throwable -> ToastUtil.show("头像保存失败：" + throwable.getMessage()));
        disposables.add(disposable);
    }

    /**
     * Resends the current avatar and nickname with the new sex value; an error from the call
     * itself shows a toast with the throwable message.
     */
    public final void updateSex(int sex) {
        Disposable disposable = api.updateUserInfo(new UpdateUserRequest(userInfo.getAvatar(), userInfo.getNickname(), sex))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(courseResource -> onSexUpdated(sex, courseResource),
                        throwable -> ToastUtil.show("修改失败：" + throwable.getMessage()));
        disposables.add(disposable);
    }

    public final void uploadAvatar(Uri imageUri) {
        // The crop runs on the calling thread, here the main thread from onActivityResult, before
        // the request is built.
        File file = cropToSquareJpeg(imageUri);
        if (file == null) {
            ToastUtil.show("无法读取图片");
            return;
        }
        // The local cropped file is shown at once, before the upload finishes, and stays shown
        // even if the upload fails.
        binding.avatarImage.setImageURI(Uri.fromFile(file));
        RequestBody requestFile = RequestBody.create(file, MediaType.get("image/jpeg"));
        // Sent as the multipart form field named file, carrying the crop's file name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        Disposable disposable = api.uploadAvatar(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAvatarUploadResult,
                        throwable -> ToastUtil.show("头像上传失败：" + throwable.getMessage()));
        disposables.add(disposable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Gallery picks take the URI from the result
        // data; camera captures use the saved cameraImageUri, since the camera wrote there.
        if (resultCode == RESULT_OK) {
            Uri imageUri = null;
            if (requestCode == 2 && data != null) {
                imageUri = data.getData();
            } else if (requestCode == 3) {
                imageUri = cameraImageUri;
            }
            if (imageUri != null) {
                uploadAvatar(imageUri);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output URI across recreation; initView reads it back under the same
        // key.
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed first so its window is not leaked. Removing the listener pairs
        // with bindListeners, and clearing the disposables drops pending callbacks before super
        // tears down.
        dismissDialog();
        UserSession.getInstance().removeListener(userInfoListener);
        disposables.clear();
        super.onDestroy();
    }
}
