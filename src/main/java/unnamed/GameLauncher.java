/*
 * Routes a chosen game to a launch path. Unsupported games get a toast. Packages that TftPlugin
 * supports go through launchWithPackage, which launches directly or first shows a mode picker that
 * saves the choice under "tft_active_mode". Other games go straight to the two-step sequence. That
 * sequence tries ModelPreparationActivity first, then falls back to RecognitionLauncher. The
 * welcome message is queued on RtcManager only when the projection launch returns true.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.ui.activity.ModelPreparationActivity;
import com.cyrato.gameskill.ui.activity.PanelsActivity;
import com.cyrato.gameskill.ui.activity.RtcTestActivity;

import java.util.List;

public abstract class GameLauncher {

  /**
   * Plain entry point; it never forces wear mode.
   */
  public static void start(Activity activity, GameInfo gameInfo) {
    launch(activity, gameInfo, false);
  }

  public static void launch(Activity activity, GameInfo gameInfo, boolean forceWear) {
    // A null activity or game is silently ignored and nothing launches.
    if (activity == null || gameInfo == null) {
      return;
    }
    // The game name in the toast is localized by the same isEnglish check used for the welcome
    // message below.
    if (!gameInfo.isSupportStatus()) {
      ToastUtil.show(activity.getString(StringRes.game_not_supported, gameInfo.getLocalizedGameName(DeviceCapabilities.isEnglish(activity))));
      return;
    } else if ("".equals(gameInfo.getGameName())) {
      Navigator.getInstance().open(activity, PanelsActivity.class);
      return;
    }
    else if ("".equals(gameInfo.getGameName())) {
      Navigator.getInstance().open(activity, RtcTestActivity.class);
      return;
    }
    
    // Computed once before branching, so every launch path below receives the same text.
    String welcomeMessage = getWelcomeMessage(gameInfo, DeviceCapabilities.isEnglish(activity));
    // These packages go through the mode-picker route, which chooses a build id; the fallback
    // below passes null instead.
    if (TftPlugin.isSupportedPackage(gameInfo.getPackageName())) {
      launchWithPackage(activity, gameInfo.getPackageName(), gameInfo.isSupportPanel(), welcomeMessage, forceWear);
      return;
    }
    // A true result means the preparation activity took over the launch, with the welcome message
    // handed to it directly.
    if (ModelPreparationActivity.launchWithOptions(activity, false, true, gameInfo.getPackageName(), null, gameInfo.isSupportPanel(), forceWear, welcomeMessage)) {
      return;
    }
    // A false result means projection did not start, so the welcome text is not queued.
    if (!RecognitionLauncher.launchProjectionWithFlags(activity, false, true, gameInfo.getPackageName(), null, gameInfo.isSupportPanel(), forceWear)) {
      return;
    }
    // Runs only after a successful projection launch, leaving the text for RtcManager to pick up.
    RtcManager.setPendingText(welcomeMessage);
  }

  public static void launchWithPackage(Activity activity, String packageName, boolean isPanel, String welcomeMessage, boolean forceWear) {
    // TFT packages and watches skip the dialog and launch with an empty build id.
    if (TftPlugin.isTftPackage(packageName) || DeviceCapabilities.isWatch(activity)) {
      launchModel(activity, packageName, isPanel, welcomeMessage, "", forceWear);
      return;
    } 
    showTftModePicker(activity, packageName, isPanel, welcomeMessage, forceWear);
  }

  public static void showTftModePicker(Activity activity, String packageName, boolean isPanel, String welcomeMessage, boolean forceWear) {
    // With no modes available, a toast is shown and no dialog opens.
    List<BuildInfo> buildInfoList = ModelPathResolver.getModes();

    if (buildInfoList.isEmpty()) {
      ToastUtil.show("\u8d5b\u5b63\u914d\u7f6e\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
      return;
    } 
    // The saved id selects the initial row. With ids [a, b, c] and "b" saved, startingBuild is 1;
    // with no match it stays 0.
    String activeBuildId = AppCache.getInstance(activity).getString("tft_active_mode", "");
    String[] allBuildNames = new String[buildInfoList.size()];
    String[] allBuildIds = new String[buildInfoList.size()];
    int startingBuild = 0;
    for (int i = 0; i < buildInfoList.size(); i++) {
      BuildInfo buildInfo = buildInfoList.get(i);
      allBuildNames[i] = buildInfo.name;
      allBuildIds[i] = buildInfo.mode;
      if (allBuildIds[i].equals(activeBuildId)) {
        startingBuild = i;
      } 
    } 

    // A one-element array lets the selection lambda update a value that the confirm lambda reads
    // later.
    final int[] selectedBuild = { startingBuild };
    new AlertDialog.Builder(activity)
      .setTitle(StringRes.tft_mode_title)
      .setSingleChoiceItems(allBuildNames, startingBuild, (dialog, which) -> selectedBuild[0] = which)
      .setPositiveButton(StringRes.confirm, (dialog, which) -> {
          // Names and ids were filled at the same indices, so the chosen row maps straight to its
          // id.
          String selectedId = allBuildIds[selectedBuild[0]];

          // Remember the chosen mode for the next launch
          AppCache.getInstance(activity).putString("tft_active_mode", selectedId);

          AppLogger.info("GameLauncher", "TFT mode selected: " + selectedId);

          // The choice is persisted before launching, so the next picker preselects it.
          launchModel(activity, packageName, isPanel, welcomeMessage, selectedId, forceWear);
        })
      .setNegativeButton(StringRes.cancel, null)
      .show();
  }

  /**
   * A null game yields null rather than throwing.
   */
  public static String getWelcomeMessage(GameInfo gameInfo, boolean englishUi) {
    if (gameInfo == null)
      return null; 
    return gameInfo.getLocalizedWelcomeMessage(englishUi);
  }

  /**
   * Same preparation-then-projection fallback as launch, but with the build id picked by the
   * caller or the picker.
   */
  public static void launchModel(Activity activity, String packageName, boolean isPanel, String welcomeMessage, String buildId, boolean forceWear) {
    if (ModelPreparationActivity.launchWithOptions(activity, false, true, packageName, buildId, isPanel, forceWear, welcomeMessage))
      return; 
    if (!RecognitionLauncher.launchProjectionWithFlags(activity, false, true, packageName, buildId, isPanel, forceWear))
      return; 
    RtcManager.setPendingText(welcomeMessage);
  }
}
