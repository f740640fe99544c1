/*
 * Lets the data binding framework turn an inflated layout into its generated binding class. A
 * static table maps each layout resource id to a private case number from 1 to 25. getDataBinder
 * then checks the root view's tag against the one expected "layout/<name>_0" string and builds the
 * matching binding, or passes a mismatch to ErrorReporter. getMappers adds the base adapters
 * mapper from the data binding library as a dependency. A second overload for multi-root layouts
 * handles only the projection, screenshot and video record layouts, which take a View array.
 */
package com.cyrato.gameskill;

import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import unnamed.ActivityAssetPreparationBinding;
import unnamed.ActivityBindMobileBinding;
import unnamed.ActivityEditNicknameBinding;
import unnamed.ActivityEmailLoginBinding;
import unnamed.ActivityGameDetailBinding;
import unnamed.ActivityLanguageSettingsBinding;
import unnamed.ActivityLoginBinding;
import unnamed.ActivityMainBinding;
import unnamed.ActivityPanelsBinding;
import unnamed.ActivityPermissionSettingsBinding;
import unnamed.ActivityRtcTestBinding;
import unnamed.ActivitySmsLoginBinding;
import unnamed.ActivityStorageSettingsBinding;
import unnamed.ActivityUserProfileBinding;
import unnamed.CardLayoutBinding;
import unnamed.ContentLayoutBinding;
import unnamed.DeltaPanelsViewBinding;
import unnamed.ErrorReporter;
import unnamed.FloatingPttBinding;
import unnamed.FragmentMineBinding;
import unnamed.GameStartViewBinding;
import unnamed.ItemLayoutBinding;
import unnamed.ProjectionViewBinding;
import unnamed.LayoutResourceIds;
import unnamed.ScreenshotViewBinding;
import unnamed.TftPanelsViewBinding;
import unnamed.VideoRecordViewBinding;

/**
 * Adding a layout needs all three steps named at the lookup table: a constant, a put and a switch
 * case. Missing any one makes getDataBinder return null for that layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Case numbers start at 1 because SparseIntArray.get returns 0 for a missing key. 0 therefore
   * means "not one of this module's layouts", and getDataBinder checks for greater than 0.
   */
  private static final int LAYOUT_ACTIVITYASSETPREPARATION = 1;

  private static final int LAYOUT_ACTIVITYBINDMOBILE = 2;

  private static final int LAYOUT_ACTIVITYEDITNICKNAME = 3;

  private static final int LAYOUT_ACTIVITYEMAILLOGIN = 4;

  private static final int LAYOUT_ACTIVITYGAMEDETAIL = 5;

  private static final int LAYOUT_ACTIVITYLANGUAGESETTINGS = 6;

  private static final int LAYOUT_ACTIVITYLOGIN = 7;

  private static final int LAYOUT_ACTIVITYMAIN = 8;

  private static final int LAYOUT_ACTIVITYPANELS = 9;

  private static final int LAYOUT_ACTIVITYPERMISSIONSETTINGS = 10;

  private static final int LAYOUT_ACTIVITYRTCTEST = 11;

  private static final int LAYOUT_ACTIVITYSMSLOGIN = 12;

  private static final int LAYOUT_ACTIVITYSTORAGESETTINGS = 13;

  private static final int LAYOUT_ACTIVITYUSERPROFILE = 14;

  private static final int LAYOUT_DIALOGUNSUPPORTEDDEVICE = 15;

  private static final int LAYOUT_FRAGMENTMINE = 16;

  private static final int LAYOUT_FRAGMENTROBOT = 17;

  private static final int LAYOUT_LAYOUTDELTAPANELSVIEW = 18;

  private static final int LAYOUT_LAYOUTGAMESTARTVIEW = 19;

  private static final int LAYOUT_LAYOUTPANELSVIEW = 20;

  private static final int LAYOUT_LAYOUTPROJECTIONVIEW = 21;

  private static final int LAYOUT_LAYOUTSCREENSHOTVIEW = 22;

  private static final int LAYOUT_LAYOUTTFTPANELSVIEW = 23;

  private static final int LAYOUT_LAYOUTVIDEORECORDVIEW = 24;

  /**
   * This layout's key comes from LayoutResourceIds.FLOATING_PUSH_TO_TALK, and its case expects the
   * tag "layout/floating_push_to_talk_0".
   */
  private static final int LAYOUT_FLOATINGPUSHTOTALK = 25;

  /**
   * Capacity 25 equals the number of entries put below. A new layout needs a constant, a put here
   * and a switch case.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(25);

  static {
    // Keys are the app's layout resource ids and values are the case numbers above. If two puts
    // used the same resource id, only the later case number would remain.
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_asset_preparation, LAYOUT_ACTIVITYASSETPREPARATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_bind_mobile, LAYOUT_ACTIVITYBINDMOBILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_edit_nickname, LAYOUT_ACTIVITYEDITNICKNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_email_login, LAYOUT_ACTIVITYEMAILLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_game_detail, LAYOUT_ACTIVITYGAMEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_language_settings, LAYOUT_ACTIVITYLANGUAGESETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_panels, LAYOUT_ACTIVITYPANELS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_permission_settings, LAYOUT_ACTIVITYPERMISSIONSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_rtc_test, LAYOUT_ACTIVITYRTCTEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_sms_login, LAYOUT_ACTIVITYSMSLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_storage_settings, LAYOUT_ACTIVITYSTORAGESETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.activity_user_profile, LAYOUT_ACTIVITYUSERPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.dialog_unsupported_device, LAYOUT_DIALOGUNSUPPORTEDDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.fragment_mine, LAYOUT_FRAGMENTMINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.fragment_robot, LAYOUT_FRAGMENTROBOT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.layout_delta_panels_view, LAYOUT_LAYOUTDELTAPANELSVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.layout_game_start_view, LAYOUT_LAYOUTGAMESTARTVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.layout_panels_view, LAYOUT_LAYOUTPANELSVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.layout_projection_view, LAYOUT_LAYOUTPROJECTIONVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.layout_screenshot_view, LAYOUT_LAYOUTSCREENSHOTVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.layout_tft_panels_view, LAYOUT_LAYOUTTFTPANELSVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.layout_video_record_view, LAYOUT_LAYOUTVIDEORECORDVIEW);
    // This is the 25th put, matching the array's initial capacity and the highest case number.
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutResourceIds.FLOATING_PUSH_TO_TALK, LAYOUT_FLOATINGPUSHTOTALK);
  }

  /**
   * Capacity 1 fits the single dependency mapper added below.
   */
  @Override
  public List<DataBinderMapper> getMappers() {
    // The list holds only the library's base adapters mapper, so that mapper can be consulted for
    // layouts this table does not contain.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // A layout id not in the table gives 0, skips the whole block and falls to the final return
    // null. An example is a layout from a library module.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for layouts this module knows. A known layout whose root has no tag
      // throws a RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Each case accepts exactly one string. The literal's equals is called on the tag, so a
        // tag that is not a String, or a different suffix such as "_1", fails the check.
        case  LAYOUT_ACTIVITYASSETPREPARATION: {
          if ("layout/activity_asset_preparation_0".equals(tag)) {
            return new ActivityAssetPreparationBinding(component, view);
          }
          // A mismatched tag is passed to ErrorReporter with a per-layout message prefix. If that
          // call returns, the break leaves the switch and the method returns null.
          ErrorReporter.reportInvalidTag("The tag for activity_asset_preparation is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYBINDMOBILE: {
          if ("layout/activity_bind_mobile_0".equals(tag)) {
            return new ActivityBindMobileBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_bind_mobile is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYEDITNICKNAME: {
          if ("layout/activity_edit_nickname_0".equals(tag)) {
            return new ActivityEditNicknameBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_edit_nickname is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYEMAILLOGIN: {
          if ("layout/activity_email_login_0".equals(tag)) {
            return new ActivityEmailLoginBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_email_login is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYGAMEDETAIL: {
          if ("layout/activity_game_detail_0".equals(tag)) {
            return new ActivityGameDetailBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_game_detail is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYLANGUAGESETTINGS: {
          if ("layout/activity_language_settings_0".equals(tag)) {
            return new ActivityLanguageSettingsBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_language_settings is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new ActivityLoginBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_login is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_main is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYPANELS: {
          if ("layout/activity_panels_0".equals(tag)) {
            return new ActivityPanelsBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_panels is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYPERMISSIONSETTINGS: {
          if ("layout/activity_permission_settings_0".equals(tag)) {
            return new ActivityPermissionSettingsBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_permission_settings is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYRTCTEST: {
          if ("layout/activity_rtc_test_0".equals(tag)) {
            return new ActivityRtcTestBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_rtc_test is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYSMSLOGIN: {
          if ("layout/activity_sms_login_0".equals(tag)) {
            return new ActivitySmsLoginBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_sms_login is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYSTORAGESETTINGS: {
          if ("layout/activity_storage_settings_0".equals(tag)) {
            return new ActivityStorageSettingsBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_storage_settings is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_ACTIVITYUSERPROFILE: {
          if ("layout/activity_user_profile_0".equals(tag)) {
            return new ActivityUserProfileBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for activity_user_profile is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_DIALOGUNSUPPORTEDDEVICE: {
          if ("layout/dialog_unsupported_device_0".equals(tag)) {
            return new ItemLayoutBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for dialog_unsupported_device is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_FRAGMENTMINE: {
          if ("layout/fragment_mine_0".equals(tag)) {
            return new FragmentMineBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for fragment_mine is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_FRAGMENTROBOT: {
          if ("layout/fragment_robot_0".equals(tag)) {
            return new CardLayoutBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for fragment_robot is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTDELTAPANELSVIEW: {
          if ("layout/layout_delta_panels_view_0".equals(tag)) {
            return new DeltaPanelsViewBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for layout_delta_panels_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTGAMESTARTVIEW: {
          if ("layout/layout_game_start_view_0".equals(tag)) {
            return new GameStartViewBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for layout_game_start_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTPANELSVIEW: {
          if ("layout/layout_panels_view_0".equals(tag)) {
            return new ContentLayoutBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for layout_panels_view is invalid. Received: ", tag);
          break;
        }
        // The projection, screenshot and video record bindings take a View array, so the single
        // root is wrapped in a one-element array. The same three layouts also appear in the array
        // overload below.
        case  LAYOUT_LAYOUTPROJECTIONVIEW: {
          if ("layout/layout_projection_view_0".equals(tag)) {
            return new ProjectionViewBinding(component, new View[]{view});
          }
          ErrorReporter.reportInvalidTag("The tag for layout_projection_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTSCREENSHOTVIEW: {
          if ("layout/layout_screenshot_view_0".equals(tag)) {
            return new ScreenshotViewBinding(component, new View[]{view});
          }
          ErrorReporter.reportInvalidTag("The tag for layout_screenshot_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTTFTPANELSVIEW: {
          if ("layout/layout_tft_panels_view_0".equals(tag)) {
            return new TftPanelsViewBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for layout_tft_panels_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTVIDEORECORDVIEW: {
          if ("layout/layout_video_record_view_0".equals(tag)) {
            return new VideoRecordViewBinding(component, new View[]{view});
          }
          ErrorReporter.reportInvalidTag("The tag for layout_video_record_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_FLOATINGPUSHTOTALK: {
          if ("layout/floating_push_to_talk_0".equals(tag)) {
            return new FloatingPttBinding(component, view);
          }
          ErrorReporter.reportInvalidTag("The tag for floating_push_to_talk is invalid. Received: ", tag);
          break;
        }
      }
    }
    // Reached for an unknown layout id, or for a known layout whose tag did not match.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // This guard comes before views[0] is read, so a null or empty array gives null instead of an
    // exception.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root's tag is checked, and the other roots in the array are passed to the
      // binding without inspection.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only three layouts have cases here. Any other table entry with a non-null tag falls
      // through the switch, and this overload returns null for it.
      switch(localizedLayoutId) {
        case  LAYOUT_LAYOUTPROJECTIONVIEW: {
          if ("layout/layout_projection_view_0".equals(tag)) {
            return new ProjectionViewBinding(component, views);
          }
          ErrorReporter.reportInvalidTag("The tag for layout_projection_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTSCREENSHOTVIEW: {
          if ("layout/layout_screenshot_view_0".equals(tag)) {
            return new ScreenshotViewBinding(component, views);
          }
          ErrorReporter.reportInvalidTag("The tag for layout_screenshot_view is invalid. Received: ", tag);
          break;
        }
        case  LAYOUT_LAYOUTVIDEORECORDVIEW: {
          if ("layout/layout_video_record_view_0".equals(tag)) {
            return new VideoRecordViewBinding(component, views);
          }
          ErrorReporter.reportInvalidTag("The tag for layout_video_record_view is invalid. Received: ", tag);
          break;
        }
      }
    }
    // Reached for an unknown id, a layout without a case here, or a mismatched tag.
    return null;
  }
}
