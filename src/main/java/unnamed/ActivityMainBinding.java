/*
 * Gathers the main screen's views into fields. Top-level views are found directly under the root.
 * Three sections (chat panel, drawer and voice controls) are each found by id and wrapped in a
 * holder that finds its own children inside that section. Code reaches a section child through its
 * holder, for example drawerSection.rtcSwitch, not through a top-level field. No data is bound, so
 * the binding never reports a pending pass.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cyrato.gameskill.R;

/**
 * Binding of activity_main: the home page (banner, installed-game grid, chat), the game list page,
 * the bottom tabs, the voice-mode layer and the sliding drawer. The chat panel, the drawer and the
 * voice controls are sections of the same layout, each bound by its own holder.
 */
public class ActivityMainBinding extends ViewDataBinding {
    public final View contentBackground;
    public final View topBar;
    public final View micButton;
    public final View firstTabPage;
    public final View secondTabPage;
    public final ViewPager2 bannerPager;
    public final LinearLayout pageIndicatorRow;
    public final View gameGridSection;
    public final RecyclerView gameGridRecycler;
    public final View historySection;
    public final RecyclerView gameListRecycler;
    public final View voiceModeLayer;
    public final View bottomBar;
    public final LinearLayout tabOne;
    public final LinearLayout tabTwo;
    public final View drawerScrim;
    public final HomeSection homeSection;
    public final DrawerSection drawerSection;
    public final VoiceControls voiceControls;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // findViewById searches the whole tree under root, including inside the sections. A
        // missing id leaves a null field, and a view whose class differs from the field type
        // throws a ClassCastException during construction.
        contentBackground = root.findViewById(R.id.contentBackground);
        topBar = root.findViewById(R.id.topBar);
        micButton = root.findViewById(R.id.micButton);
        firstTabPage = root.findViewById(R.id.firstTabPage);
        secondTabPage = root.findViewById(R.id.secondTabPage);
        bannerPager = root.findViewById(R.id.bannerPager);
        pageIndicatorRow = root.findViewById(R.id.pageIndicatorRow);
        gameGridSection = root.findViewById(R.id.gameGridSection);
        gameGridRecycler = root.findViewById(R.id.gameGridRecycler);
        historySection = root.findViewById(R.id.historySection);
        gameListRecycler = root.findViewById(R.id.gameListRecycler);
        voiceModeLayer = root.findViewById(R.id.voiceModeLayer);
        bottomBar = root.findViewById(R.id.bottomBar);
        tabOne = root.findViewById(R.id.tabOne);
        tabTwo = root.findViewById(R.id.tabTwo);
        drawerScrim = root.findViewById(R.id.drawerScrim);
        // Each holder constructor calls findViewById on the view it receives. A layout without
        // homeSection, drawerSection or voiceControls therefore makes construction fail with a
        // NullPointerException rather than leaving a null holder.
        homeSection = new HomeSection(root.findViewById(R.id.homeSection));
        drawerSection = new DrawerSection(root.findViewById(R.id.drawerSection));
        voiceControls = new VoiceControls(root.findViewById(R.id.voiceControls));
        // setRootTag stores this binding on the root, so a later lookup from that view returns
        // this instance.
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing is bound from data, so no bind pass is ever pending.
        return false;
    }

    @Override
    public void executeBindings() {
    }

    /** The chat panel: history list, text input, and the voice panel that replaces the list. */
    public static final class HomeSection {
        /**
         * This is the section view that every child below is searched under, and getRoot returns
         * it.
         */
        public final View root;
        public final RecyclerView chatList;
        public final View chatInputBar;
        public final EditText chatInput;
        public final View voiceOverlayButton;
        public final View voicePanel;
        public final ImageView voiceAvatar;
        public final TextView statusTitle;
        public final TextView statusSubtitle;
        public final View waveContainer;
        public final View waveBar1;
        public final View waveBar2;
        public final View waveBar3;
        public final View waveBar4;
        public final View waveBar5;
        public final ImageView micToggleButton;

        public HomeSection(View root) {
            this.root = root;
            chatList = root.findViewById(R.id.chatList);
            // The field names differ from the ids: chatInputBar is input_panel and chatInput is
            // input_edit. The search covers only this section's subtree, so a view with the same
            // id elsewhere in the layout is not picked up here.
            chatInputBar = root.findViewById(R.id.input_panel);
            chatInput = root.findViewById(R.id.input_edit);
            voiceOverlayButton = root.findViewById(R.id.voiceOverlayButton);
            voicePanel = root.findViewById(R.id.voicePanel);
            voiceAvatar = root.findViewById(R.id.voiceAvatar);
            statusTitle = root.findViewById(R.id.statusTitle);
            statusSubtitle = root.findViewById(R.id.statusSubtitle);
            waveContainer = root.findViewById(R.id.waveContainer);
            // The five wave bars are separate fields, each found by its own lookup. Adding a bar
            // needs a new id, a new field and a new lookup.
            waveBar1 = root.findViewById(R.id.waveBar1);
            waveBar2 = root.findViewById(R.id.waveBar2);
            waveBar3 = root.findViewById(R.id.waveBar3);
            waveBar4 = root.findViewById(R.id.waveBar4);
            waveBar5 = root.findViewById(R.id.waveBar5);
            micToggleButton = root.findViewById(R.id.micToggleButton);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The sliding drawer: user block, settings rows and switches. */
    public static final class DrawerSection {
        public final View root;
        public final View profileRow;
        public final ImageView avatarImage;
        public final View nameRow;
        public final TextView nicknameText;
        public final View accountAgeRow;
        public final TextView accountAgeText;
        public final View mobileBindRow;
        public final TextView mobileText;
        public final View deviceNote;
        public final TextView gameCountText;
        public final View permissionRow;
        public final View storageRow;
        public final View settingsRow;
        public final View termsRow;
        /**
         * The five switches are typed CompoundButton, so the layout may use any checkable subclass
         * such as a Switch or a CheckBox; a class outside that family fails the cast.
         */
        public final CompoundButton rtcSwitch;
        public final CompoundButton llmSwitch;
        public final CompoundButton lockedSwitch;
        public final CompoundButton ocrSwitch;
        public final CompoundButton perfLogSwitch;
        public final View logoutButton;

        public DrawerSection(View root) {
            this.root = root;
            // All drawer lookups are scoped to the drawer section's subtree, so these ids must sit
            // under drawerSection in the layout.
            profileRow = root.findViewById(R.id.profileRow);
            avatarImage = root.findViewById(R.id.avatarImage);
            nameRow = root.findViewById(R.id.nameRow);
            nicknameText = root.findViewById(R.id.nicknameText);
            accountAgeRow = root.findViewById(R.id.accountAgeRow);
            accountAgeText = root.findViewById(R.id.accountAgeText);
            mobileBindRow = root.findViewById(R.id.mobileBindRow);
            mobileText = root.findViewById(R.id.mobileText);
            deviceNote = root.findViewById(R.id.deviceNote);
            gameCountText = root.findViewById(R.id.gameCountText);
            permissionRow = root.findViewById(R.id.permissionRow);
            storageRow = root.findViewById(R.id.storageRow);
            settingsRow = root.findViewById(R.id.settingsRow);
            termsRow = root.findViewById(R.id.termsRow);
            rtcSwitch = root.findViewById(R.id.rtcSwitch);
            llmSwitch = root.findViewById(R.id.llmSwitch);
            lockedSwitch = root.findViewById(R.id.lockedSwitch);
            ocrSwitch = root.findViewById(R.id.ocrSwitch);
            perfLogSwitch = root.findViewById(R.id.perfLogSwitch);
            logoutButton = root.findViewById(R.id.logoutButton);
        }

        public View getRoot() {
            return root;
        }
    }

    /** The buttons of the voice-mode layer. */
    public static final class VoiceControls {
        public final View root;
        public final View exitButton;
        public final View listeningButton;
        public final View voiceToggleButton;

        public VoiceControls(View root) {
            this.root = root;
            // These lookups search only within the voiceControls section, so the three button ids
            // must sit under it.
            exitButton = root.findViewById(R.id.exitButton);
            listeningButton = root.findViewById(R.id.listeningButton);
            voiceToggleButton = root.findViewById(R.id.voiceToggleButton);
        }

        public View getRoot() {
            return root;
        }
    }
}
