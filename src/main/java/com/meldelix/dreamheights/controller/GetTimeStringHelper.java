/*
 * Formats a second count as zero-padded HH:MM:SS with hours capped at 99, so 3725 gives 01:02:05
 * and 400000 gives 99:06:40.
 */
package com.meldelix.dreamheights.controller;

public class GetTimeStringHelper
{
  public static String getTimeString(long timeIntervalInSeconds)
  {    
    int hours = (int)(timeIntervalInSeconds/3600);
    int minutes = (int)(timeIntervalInSeconds/60%60);
    int seconds = (int)(timeIntervalInSeconds%60);
    
    if(hours > 99)
    {
      hours = 99;
    }
    
    return String.format("%02d:%02d:%02d", hours, minutes,seconds);
  }
}
