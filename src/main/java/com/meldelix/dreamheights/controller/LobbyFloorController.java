/*
 * Manages the lobby floor's player avatar, built from the saved skin, gender and name; when no
 * skin is stored, a random avatar with a localized default name is created and saved. A click
 * opens the avatar editor menu, which calls back with avatar changes, text-box requests and its
 * closing. A shake while the menu exists randomizes the avatar. Name edits are checked and held in
 * mPlayerName, which is written to the model and saved when the menu closes. For new players,
 * closing the menu also starts the first landmark reveal. A non-null mAvatarEditorMenu marks the
 * menu as open.
 */
package com.meldelix.dreamheights.controller;

import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.AvatarSkinIDGenerator;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.BannedTextConfig;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.ui.TextInputView;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.LobbyView;
import com.meldelix.dreamheights.view.menu.AvatarEditorMenu;

import java.util.Random;

public class LobbyFloorController extends FloorController
    implements AvatarEditorMenu.IAvatarEditorDelegate,
               TextInputView.ITextInputViewDelegate,
               DreamheightsActivity.IShakeListener
{
    LobbyView mLobbyView;
    CharacterView mAvatarCharacterView;
    AvatarEditorMenu mAvatarEditorMenu;
    private String mPlayerName;

    public LobbyFloorController(FloorModel floorModel, LobbyView lobbyView) {
        super(floorModel);

        mLobbyView = lobbyView;

        String playerSkinid = DreamheightsApplication.getController().getPlayerSkinid();
        // The saved gender is an ordinal into Gender.values().
        AvatarSkinIDParser.Gender gender = AvatarSkinIDParser.Gender.values()[DreamheightsApplication.getController().getPlayerGender()];
        mPlayerName = DreamheightsApplication.getController().getPlayerName();
        // A null or empty skin id means there is no avatar yet: a gender is drawn from the first
        // two Gender values, and the generated avatar is saved at once.
        if (playerSkinid == null || playerSkinid.length() <= 0) {
            Random r = new Random();
            gender = AvatarSkinIDParser.Gender.values()[r.nextInt(2)];
            playerSkinid = AvatarSkinIDGenerator.instance().generateAvatarSkinID(gender);
            mPlayerName = LocalizationManager.getInstance().translate("Main", "Anonymity");
            DreamheightsApplication.getController().setPlayerAvatarInfo(playerSkinid, gender, mPlayerName);
        }

        mAvatarCharacterView = new CharacterView(playerSkinid, gender, mPlayerName, false, false, false);
    }

    public CharacterView getPlayerView() {
        return mAvatarCharacterView;
    }



    // IAvatarEditorDelegate

    @Override
    public void onAvatarChanged(String skinid, AvatarSkinIDParser.Gender gender, String name) {
        // The name argument is not stored; the saved name is mPlayerName, which only onEditInput
        // changes.
        DreamheightsApplication.getController().setPlayerAvatarInfo(skinid, gender, mPlayerName);
        if (mLobbyView != null) {
            mLobbyView.onAvatarChanged(skinid, gender);
        }
    }

    @Override
    public void onMenuClosed() {
        DreamheightsController controller = DreamheightsApplication.getController();
        // A new player's first menu close clears the flag and starts the first landmark reveal, so
        // this happens once.
        if (controller.getModel().mPlayer.isNew) {
            controller.getModel().mPlayer.isNew = false;
            controller.getLandmarkController().showFirstLandmark(TowerView.instance()
                                                                 .getTotalFloorNum());
        }

        DreamheightsApplication.getController().getModel().mPlayer.n = mPlayerName;
        controller.saveGameData();
        // The shake listener was registered when the menu was created. Dropping the menu makes the
        // next showAvatarEditor build a new one and makes isMenuClosed return true.
        DreamheightsActivity.getInstance().unregisterShakeListener();
        mAvatarEditorMenu = null;
    }

    @Override
    public void onClick(MotionEvent e) {
        showAvatarEditor();
    }

    public void showAvatarEditor() {
        // An existing menu is reused with its delegate rebound. The shake listener is registered
        // only for a new menu, matching the single unregister in onMenuClosed.
        if (mAvatarEditorMenu == null) {
            mAvatarEditorMenu = new AvatarEditorMenu(mAvatarCharacterView.skinID(),
                                                     mAvatarCharacterView.gender(),
                                                     mAvatarCharacterView.name(), this);
            float offSet = 150.0f;
            // The vertical offset follows the view height: with a height of 800 it is 150 + 800 -
            // 720 = 230.
            float offsetY = offSet + TowerView.instance().getViewHeight() - 720.0f;
            mAvatarEditorMenu.setPosition(0.0f, offsetY);
            mAvatarEditorMenu.setName(mPlayerName);
            DreamheightsActivity.getInstance().registerShakeListner(this);
        } else {
            mAvatarEditorMenu.setDelegate(this);
        }
        TowerView.instance().showAvatarEditor(mAvatarEditorMenu);
        DreamheightsStatsManager.getInstance().t_count("avatar", "avatar_editor", "view", "", "", "", "1");
    }

    @Override
    public void showEditBox(final float x, final float y, final float width,
                            final float height, final String name) {
        // The text input is an Android view, so it is built on the UI thread; its result arrives
        // in onEditInput.
        DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    final TextInputView editText = new TextInputView(
                        DreamheightsActivity.getInstance(), x, y, width, height, 10); // 10 is max text length
                    editText.setDelegate(LobbyFloorController.this);
                    editText.setText(name);
                    editText.show(false);
                }
            });
    }

    @Override
    public void onEditInput(String text) {
        // Empty or banned text keeps the old name and writes it back into the menu, undoing the
        // edit.
        if (text == null || text.length() == 0) {
            if (mAvatarEditorMenu != null) {
                mAvatarEditorMenu.setName(mPlayerName);
            }
            return;
        }
        if (!BannedTextConfig.getInstance().isStringValid(text)) {
            if (mAvatarEditorMenu != null) {
                mAvatarEditorMenu.setName(mPlayerName);
            }
            return;
        }
        mPlayerName = text;
        DreamheightsStatsManager.getInstance().t_count("avatar", "avatar_editor", "changename", "", "", "", "1");
        // The extra tutorial stat is counted only when showFtue returns true for this key.
        if (DreamheightsApplication.getController().showFtue("FtueShowGoodsSelling")) {
            DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "01_avatar_editor", "name", "", "", "1");
        }
        if (mAvatarEditorMenu != null) {
            mAvatarEditorMenu.setName(mPlayerName);
        }
    }

    @Override
    public void onShake() {DreamheightsStatsManager.getInstance().t_count("avatar", "avatar_editor", "randomavator", "shake", "", "", "1");
        if (DreamheightsApplication.getController().showFtue("FtueShowGoodsSelling")) {
            DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "01_avatar_editor", "shake", "", "", "1");
        }
        // Randomizing runs on the engine update thread; the menu is checked there because it may
        // have closed since the shake.
        DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {
                public void run() {
                    if (mAvatarEditorMenu != null) {
                        mAvatarEditorMenu.randomAvatar();
                    }
                }
            });
    }

    public boolean isMenuClosed() {
        return mAvatarEditorMenu == null;
    }
}
