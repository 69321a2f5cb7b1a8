/*
 * Builds the scrollable hire list for a business floor from the residents in the shared model, and
 * feeds it to the scroll view in batches. generateHireListScrollView turns each resident not
 * already working on that floor into an item record, splits the records into unemployed and
 * employed groups, sorts both with HireItemComparator and adds the first batch. Rows run as an
 * unemployed title, the unemployed rows, an employed title, then the employed rows; an empty group
 * gets no title. When the scroll view reports its threshold, onReachThreshold appends the next
 * batch from the current child count, so the two group lists held in fields are shared state
 * between these calls.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.ResidentModel;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;
import com.meldelix.dreamheights.view.menu.HireListItemView;
import com.meldelix.dreamheights.view.menu.HireListItemView.HireListItemInfo;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle.IListScrollRectangleMoveThresholdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class HireListController  implements IListScrollRectangleMoveThresholdListener
{
  private ArrayList<HireListItemInfo> mUnemployedInfoList = null;
  private ArrayList<HireListItemInfo> mEmployedInfoList = null;
  
  /**
   * Static, so it is read from the application model at class load, and a list passed to
   * setResidentModelList replaces it for every instance.
   */
  private static  List<ResidentModel> sModelList =
    DreamheightsApplication.getController().getModel().mResidents;
  
  /**
   * Starting threshold for the scroll view; onReachThreshold raises it by the batch size after
   * each batch.
   */
  private int sHireListItemThreshold = 7;
  /**
   * Rows appended per batch, title bars included.
   */
  private int sHirelistItemCountAddedEachTime = 10;
  
  private Color titleColor = ResourceLocator.BrownText;
  private BusinessFloorController mBusinessFloorController;
  
  /**
   * Replaces the resident list the hire list is built from.
   */
  public void setResidentModelList(List<ResidentModel> modelList)
  {
    Assert.assertNotNull(modelList);
    // Takes effect on the next generateHireListScrollView call; lists already built are not
    // rebuilt.
    sModelList = modelList;
  }
  
  public ListScrollRectangle generateHireListScrollView(float width, BusinessFloorController businessController)
  {
    float height = 50 *ContentScale.instance().getScaleFactor();
    ListScrollRectangle listScrollRect = new ListScrollRectangle(0, 0, width, height);


    // Fresh lists on each call, so batching always follows the most recently built scroll view.
    mUnemployedInfoList = new ArrayList<HireListItemInfo>();
    mEmployedInfoList = new ArrayList<HireListItemInfo>();
    
    mBusinessFloorController = businessController;
    String type = businessController.getFloorSubType();
    int type_int = businessController.getFloorSubTypeInteger();
    String businessSkillName = 
        FloorViewConfig.instance().getBusinessFloorTypeName(type, true);
    Color businessSkillColor = 
        FloorViewConfig.instance().getFloorColorBySubType(type);
    
    List<ResidentModel> curEmployees = 
        businessController.getResidents();
    
    for (ResidentModel r : sModelList)
    {
      // Residents already on this floor are left out entirely; the check relies on ResidentModel
      // equality.
      boolean alreadyEmployed = curEmployees.contains(r);
      if (alreadyEmployed) continue;
     
      HireListItemInfo info = new HireListItemInfo();
      info.id = r.i;
      info.name = r.getName();
      info.skinID = r.k;
      info.gender = r.getGender();
      info.dreamJob = FloorViewConfig.instance().getFloorName(r.d);
      // The dream job is matched by floor name, and this flag puts the resident first in the
      // comparator's ordering.
      if(info.dreamJob.equals(businessController.getFloorName()))
      {
        info.isDreamJobfloor = true;
      }
      info.dreamJobColor = FloorController.getFloorColor(r.d);
      // The skill shown and sorted on is the resident's value at this floor's subtype index.
      info.skill = r.s.get(type_int);
      info.skillType = type_int;
      info.skillName = businessSkillName;
      info.skillColor = businessSkillColor;
      
      //Categorize residents into two groups: employed and not employed
      if (r.hasNoJob())
      {
        mUnemployedInfoList.add(info);
      } else {
        mEmployedInfoList.add(info);
      }
    }
    
    HireItemComparator itemCompator = new HireItemComparator();
    Collections.sort(mUnemployedInfoList, itemCompator);
    Collections.sort(mEmployedInfoList, itemCompator);

    
    // Only the first batch is built here; later rows arrive through onReachThreshold.
    addItemsIntoScrollList(0, sHirelistItemCountAddedEachTime, listScrollRect);
    
    listScrollRect.setThresholdListener(this);
    listScrollRect.setThreshold(sHireListItemThreshold);
    
    return listScrollRect;
  }
  
  /**
   * Appends up to maxItemToAdd rows, resuming at position countOfItemsInScroll of the combined
   * layout. For example, with 3 unemployed, count 0 and max 10 it adds the unemployed title, U0 to
   * U2, the employed title and E0 to E4; the next call with count 10 skips both titles and starts
   * at E5.
   */
  private void addItemsIntoScrollList(int countOfItemsInScroll, int maxItemToAdd,  
      ListScrollRectangle listScrollRect)
  {
    int countOfAddedItem = 0;
    
    // This holds while the unemployed title or some unemployed row is still missing, because that
    // section fills positions 0 to size.
    if(mUnemployedInfoList.size() > 0  && countOfItemsInScroll < (mUnemployedInfoList.size() + 1))
    {
      if(countOfItemsInScroll == 0)
      {
        LocalizationManager loc = LocalizationManager.getInstance();
        String unemployedMsg = loc.translate("Menu", "ListUnemployed");
        listScrollRect.addToList(createTitleBar(unemployedMsg));
        ++ countOfAddedItem;
      }
      
      if(countOfAddedItem >= maxItemToAdd)
      {
        return;
      }

      // The row at position p holds unemployed item p-1 because the title sits at position 0; a
      // title added in this call means starting at item 0.
      int employedListindex = (countOfAddedItem == 1) ? 0 : (countOfItemsInScroll -1);
      
      for(int i = employedListindex; i < mUnemployedInfoList.size() && countOfAddedItem < maxItemToAdd; ++i, ++countOfAddedItem)
      {
        HireListItemView employeeListItem = new HireListItemView(0, 0, listScrollRect.getWidth(), mUnemployedInfoList.get(i));
        employeeListItem.setObserver(mBusinessFloorController);
        employeeListItem.setVisible(false);
        listScrollRect.addToList(employeeListItem);
      }
      
      if(countOfAddedItem >= maxItemToAdd)
      {
        return;
      }
    }
    
    if(mEmployedInfoList.size() > 0)
    {
      boolean needToAddEmployeeTitle = false;
      
      if(mUnemployedInfoList.size() > 0)
      {
        // The employed title sits at position size+1, so a smaller count here means this call just
        // finished the unemployed section.
        if (countOfItemsInScroll <= (mUnemployedInfoList.size() + 1))
        {
          needToAddEmployeeTitle = true;
        }
      }
      else
      {
        if(countOfItemsInScroll == 0)
        {
          needToAddEmployeeTitle = true;
        }
      }
      
      if(needToAddEmployeeTitle)
      {
        LocalizationManager loc = LocalizationManager.getInstance();
        String employedMsg = loc.translate("Menu", "ListEmployed");
        listScrollRect.addToList(createTitleBar(employedMsg));
        ++ countOfAddedItem;
        
        if(countOfAddedItem >= maxItemToAdd)
        {
          return;
        }
      }


      
      // Subtracts the unemployed title, the unemployed rows and the employed title. The result is
      // negative when that title was added in this call, hence the clamp: 12 unemployed and count
      // 10 give 10-12-2 = -4, which becomes 0.
      int employeeListindex = 
          (mUnemployedInfoList.size() > 0) ? (countOfItemsInScroll - mUnemployedInfoList.size() -2)
                                           : (countOfItemsInScroll -1);
                                           
      if(employeeListindex < 0)
      {
        employeeListindex = 0;
      }

      for(int i = employeeListindex; i < mEmployedInfoList.size() && countOfAddedItem < maxItemToAdd; ++i)
      {
        HireListItemView employeeListItem = new HireListItemView(0, 0, listScrollRect.getWidth(), mEmployedInfoList.get(i));
        employeeListItem.setObserver(mBusinessFloorController);
        employeeListItem.setVisible(false);
        listScrollRect.addToList(employeeListItem);
        ++ countOfAddedItem;
      }
    }
    
    // Fewer rows than requested means both lists are used up. If the last batch fills exactly,
    // this happens on the following call, which adds nothing.
    if(countOfAddedItem < maxItemToAdd)
    {
      //now scroll view has reach end of the list of items;
      //so stop the threshold listener to save the effort.
      listScrollRect.setThresholdListener(null);
    }
    
  }
   

  /**
   * Builds a title row from the hirelisttitlebg.png sprite with left-aligned text inset by scaled
   * 5 and 10, hidden like the item rows.
   */
  private Sprite createTitleBar(String title)
  {
    IFont font = ResourceLocator.instance().getFont("DreamHeights");

    float offsetX = 5 * ContentScale.instance().getScaleFactor();
    float offsetY = 10 * ContentScale.instance().getScaleFactor();

    
    TextureRegion titleRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
        .getRegion("hirelisttitlebg.png");
    
    Sprite titleBg = new TowerSprite(0, 0, titleRegion);
    Text titleText = new AlignedText(offsetX, offsetY,
        font, title, HorizontalAlign.LEFT);
    titleText.setColor(titleColor);
    titleBg.attachChild(titleText);
    
    titleBg.setVisible(false);
    return titleBg;
  }

  @Override
  public void onReachThreshold(ListScrollRectangle scrollRectangle)
  {
    // The child count stands for rows already added, so the scroll view must hold only rows added
    // by this class.
    addItemsIntoScrollList(scrollRectangle.getChildCount(), sHirelistItemCountAddedEachTime, scrollRectangle);
    int currentThreshold = scrollRectangle.getThreshold();
    // The threshold moves by the batch size, for example 7, 17, 27, keeping pace with each new
    // batch.
    scrollRectangle.setThreshold(currentThreshold + sHirelistItemCountAddedEachTime);
  }
}
