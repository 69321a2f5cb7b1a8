/*
 * Builds one fixed-height row of a hire list from a HireListItemInfo: an avatar at three-quarter
 * size, the name, a master icon chosen by isDreamJobfloor, the dream job text, a skill board with
 * the skill level and skill name, and a separator line along the bottom. All layout happens in the
 * constructor from scaled offsets, and the row writes the avatar it creates back into the info. A
 * single tap on the row hands that same info to the observer, if one is set.
 */
package com.meldelix.dreamheights.view.menu;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerStaticCharacterView;
import com.meldelix.dreamheights.view.widget.GestureListener;
import com.meldelix.dreamheights.view.widget.ListItemRectangle;

import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class HireListItemView extends ListItemRectangle {

    /**
     * Input record for one row; avatar is filled in by the row's constructor rather than by the
     * caller.
     */
    public static class HireListItemInfo {
        public String id;
        public TowerStaticCharacterView avatar;
        public boolean isDreamJobfloor;
        public String name;
        public String dreamJob;
        public String skillName;
        public int skillType;
        public int skill;
        public Color skillColor;
        public Color dreamJobColor;

        public String skinID;
        public AvatarSkinIDParser.Gender gender;
    }

    public interface IHireListItemObserver {
        void onHireListItemClick(HireListItemInfo info);
    }

    private HireListItemInfo mInfo;
    private ItemGestureListener mGestureListener;
    private IHireListItemObserver mObserver;

    private static String SKILL_BOARD_IMAGE_FORMAT = "skillboard%d.png";
    /**
     * Used both for the avatar scale and for the 72-unit width cap on the skill name.
     */
    private static float SCALE_FACTOR = 0.75f;
    /**
     * Computed once when the class loads, so ContentScale must already hold its scale factor by
     * then; every row has this height.
     */
    private static float DEFAULT_HEIGHT = 50.0f * ContentScale.instance().getScaleFactor();
    private static Color sNameColor = new Color(0.30980393f, 0.22745098f, 0.06666667f);

    public HireListItemView(float pX, float pY, float pWidth, HireListItemInfo info) {
        super(pX, pY, pWidth, DEFAULT_HEIGHT);
        mInfo = info;

        float avatar_x_offset = 10.0f * ContentScale.instance().getScaleFactor();
        float avatar_y_offset = 3.0f * ContentScale.instance().getScaleFactor();
        TowerStaticCharacterView avatar = new TowerStaticCharacterView(info.skinID, info.gender, false, true);
        // Puts the scaled avatar so its bottom lands 3 scaled units above the row bottom, 10
        // scaled units in from the left.
        avatar.setPosition(avatar_x_offset, DEFAULT_HEIGHT - avatar.getCharacterHeight() * SCALE_FACTOR - avatar_y_offset);
        avatar.setScale(SCALE_FACTOR);
        attachChild(avatar);
        // The passed info now refers to this row's avatar, so callers reading info.avatar get the
        // attached view.
        info.avatar = avatar;

        float name_x_offset = 50.0f * ContentScale.instance().getScaleFactor();
        float name_y_offset = 10.0f * ContentScale.instance().getScaleFactor();
        IFont titleFont = ResourceLocator.instance().getFont("DreamHeights");
        Text floorName = new AlignedText(name_x_offset, name_y_offset, titleFont, info.name, HorizontalAlign.LEFT);
        floorName.setColor(sNameColor);
        attachChild(floorName);

        float master_head_x_offset = 50.0f * ContentScale.instance().getScaleFactor();
        float master_head_y_offset = 25.0f * ContentScale.instance().getScaleFactor();
        TextureRegion masterRegion;
        // A gray master icon marks rows whose isDreamJobfloor is false.
        if (info.isDreamJobfloor) {
            masterRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("master.png");
        } else {
            masterRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("mastergray.png");
        }
        Sprite masterSprite = new TowerSprite(master_head_x_offset, master_head_y_offset, masterRegion);
        attachChild(masterSprite);

        float dj_name_x_offset = 65.0f * ContentScale.instance().getScaleFactor();
        float dj_name_y_offset = 27.0f * ContentScale.instance().getScaleFactor();
        // A null dream job shows as empty text, and the color is left at its default when
        // dreamJobColor is null.
        Text dreamJobName = new AlignedText(dj_name_x_offset, dj_name_y_offset, titleFont, (info.dreamJob == null) ? ""
                : info.dreamJob, HorizontalAlign.LEFT);
        if (info.dreamJobColor != null) {
            dreamJobName.setColor(info.dreamJobColor);
        }
        attachChild(dreamJobName);

        float skillBoard_right_offset = 20.0f * ContentScale.instance().getScaleFactor();
        float skillBoard_y_offset = 5.0f * ContentScale.instance().getScaleFactor();
        // The board image is picked by skill type, e.g. skillType 2 loads skillboard2.png.
        TextureRegion skillBoardRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion(String.format(SKILL_BOARD_IMAGE_FORMAT, info.skillType));
        // Right-aligns the board with a scaled margin: x = pWidth - board width - 20 scaled units.
        Sprite skailBoardSprite = new TowerSprite(pWidth - skillBoardRegion.getWidth() - skillBoard_right_offset,
                skillBoard_y_offset, skillBoardRegion);
        attachChild(skailBoardSprite);

        float skillLevel_x_offset = 5.0f * ContentScale.instance().getScaleFactor();
        float skillLevel_y_offset = 8.0f * ContentScale.instance().getScaleFactor();
        // The level number is left-aligned from 5 scaled units left of the board's center, 8 down
        // from its top.
        Text skillLevel = new AlignedText(skailBoardSprite.getX() + skillBoardRegion.getWidth() / 2.0f - skillLevel_x_offset,
                skailBoardSprite.getY() + skillLevel_y_offset, titleFont, String.valueOf(info.skill), HorizontalAlign.LEFT);
        skillLevel.setColor(Color.WHITE);

        attachChild(skillLevel);

        float skillName_y_offset = 25.0f * ContentScale.instance().getScaleFactor();
        AlignedText skillTypeName = new AlignedText(skailBoardSprite.getX() + skillBoardRegion.getWidth() / 2.0f,
                skailBoardSprite.getY() + skillName_y_offset, titleFont, info.skillName,
                HorizontalAlign.CENTER);
        skillTypeName.setColor(info.skillColor);
        // Skill names wider than 72 units (96 × 0.75) are shrunk to fit, e.g. a 90-unit name gets
        // scale 0.8.
        if (skillTypeName.getWidth() > 96.0f * SCALE_FACTOR)
            skillTypeName.setScale(96.0f * SCALE_FACTOR / skillTypeName.getWidth());
        attachChild(skillTypeName);

        TextureRegion bottomRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("settingline.png");
        // The separator sits flush with the row bottom.
        Sprite bottomSprite = new TowerSprite(0, DEFAULT_HEIGHT - bottomRegion.getHeight(), bottomRegion);
        attachChild(bottomSprite);

        mGestureListener = new ItemGestureListener();
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return mGestureListener;
    }

    public void setObserver(IHireListItemObserver obs) {
        mObserver = obs;
    }

    private class ItemGestureListener extends GestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mObserver != null) {
                mObserver.onHireListItemClick(mInfo);
            }
            return true;
        }
    }
}
