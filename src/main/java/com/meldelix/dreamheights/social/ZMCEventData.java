/*
 * Public-field holder for a user's profile data carried by an event: numeric uid and zid plus a
 * Facebook id string, names, several picture fields, sex, birthday, last login, locale, and a gift
 * id.
 */
package com.meldelix.dreamheights.social;

public class ZMCEventData
{
    public long uid;
    public String name;
    public String firstName;
    public String lastName;

    public String pic;

    public String picSquare;

    public String picSmall;

    public String picNormal;

    public String picBig;

    public String sex;

    public String fbId;

    public long zid;

    /**
     * 1979-01-01 00:00:00
     */
    public String birthdayDate;

    /**
     * format : yyyy-mm-dd HH:ii:ss
     */
    public String lastLogin;

    /**
     * {"language":"en","country":"US"}
     */
    public String locale;

    // special for gifts
    public int giftId;
}
