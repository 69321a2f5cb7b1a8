/*
 * Orders hire-list entries so residents whose dream job is this floor come first, and each group
 * runs from highest to lowest skill.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.view.menu.HireListItemView.HireListItemInfo;

import java.util.Comparator;

public class HireItemComparator implements Comparator<HireListItemInfo>
{
  @Override
  public int compare(HireListItemInfo lhs, HireListItemInfo rhs)
  {
    // The same reference counts as equal before any field is read.
    if (lhs == rhs)
    {
      return 0;
    }
    else if (lhs.isDreamJobfloor && rhs.isDreamJobfloor)
    {
      // Both are dream-job entries, so the descending skill rule of the last branch applies within
      // that group.
      return rhs.skill - lhs.skill;
    }
    else if (lhs.isDreamJobfloor)
    {
      return -1;
    }
    else if (rhs.isDreamJobfloor)
    {
      return 1;
    }
    else
    {
      return rhs.skill - lhs.skill; // Decreasing order
    }
  }

}
